/*
 * Renders an agent's request that the user review the app: a fixed message, the date and a review
 * button. createViewHolder inflates the layout into a holder that caches its views and tints the
 * bubble; bindViewHolder casts to RequestedAppReviewMessage and sets the button's visibility and
 * click handling from two separate message flags.
 */
package com.helpshift.support.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.conversation.model.messages.RequestedAppReviewMessage;
import com.helpshift.support.util.Styles;

public final class ReviewRequestAdapter extends MessageAdapter {

    public ReviewRequestAdapter(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.hs__msg_review_request, parent, false);
        return new ReviewRequestHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        ReviewRequestHolder adaptee = (ReviewRequestHolder) holder;
        final RequestedAppReviewMessage requestMessage = (RequestedAppReviewMessage) message;
        // The text is a string resource, so only the date differs from one review request row to
        // the next.
        adaptee.messageText.setText(R.string.hs__review_request_message);
        adaptee.dateText.setText(requestMessage.getDisplayedDate());

        // isAnswered controls only visibility and isClickable only the listener, so an unanswered
        // but unclickable request shows a button that does nothing.
        if (requestMessage.isAnswered) {
            adaptee.requestButton.setVisibility(View.GONE);
        } else {
            adaptee.requestButton.setVisibility(View.VISIBLE);
        }
        if (requestMessage.isClickable) {
            // A fresh listener is built on each bind so it carries the message now in this holder;
            // clearing it with null otherwise stops a recycled holder from firing for an old
            // message.
            adaptee.requestButton.setOnClickListener(new ReviewRequestClickListener(this, requestMessage));
        } else {
            adaptee.requestButton.setOnClickListener(null);
        }
    }

    protected final class ReviewRequestHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final Button requestButton;
        final TextView dateText;

        ReviewRequestHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.review_request_message);
            requestButton = (Button) itemView.findViewById(R.id.review_request_button);
            dateText = (TextView) itemView.findViewById(R.id.review_request_date);

            View container = itemView.findViewById(R.id.review_request_message_container);
            Styles.setAdminChatBubbleColor(context, container.getBackground());
        }
    }
}
