/*
 * Renders a chat row confirming that an app review request was accepted. createViewHolder inflates
 * the accepted-review layout and wraps it in a holder that looks up its text views once and tints
 * the bubble. bindViewHolder then fills those views, so it must receive a holder made by this
 * adapter and an AcceptedAppReviewMessage, or the casts throw ClassCastException.
 */
package com.helpshift.support.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.conversation.model.messages.AcceptedAppReviewMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.support.util.Styles;

public final class AcceptedReviewAdapter extends MessageAdapter {

    public AcceptedReviewAdapter(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.hs__msg_review_accepted, parent, false);
        return new AcceptedReviewHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        AcceptedReviewHolder adaptee = (AcceptedReviewHolder) holder;
        AcceptedAppReviewMessage acceptedMessage = (AcceptedAppReviewMessage) message;
        // The body is a fixed string resource, not the message text, so every accepted-review row
        // reads the same and only the date varies per message.
        adaptee.messageText.setText(R.string.hs__review_accepted_message);
        adaptee.dateText.setText(acceptedMessage.getDisplayedDate());
    }

    protected final class AcceptedReviewHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView dateText;

        AcceptedReviewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.review_accepted_message);
            dateText = (TextView) itemView.findViewById(R.id.review_accepted_date);

            View container = itemView.findViewById(R.id.review_accepted_message_container);
            // The bubble is tinted in the constructor, once per holder, so rebinding a recycled
            // holder does not repeat it.
            Styles.setAdminChatBubbleColor(context, container.getBackground());
        }
    }
}
