/*
 * Renders an agent's request for a screenshot: the request text with clickable links, its date,
 * and an attach button that disappears once the request is answered. createViewHolder inflates the
 * layout into a holder that caches its views and tints the bubble. bindViewHolder casts holder and
 * message to their concrete types and fills them. Link taps come back through onLinkClicked and
 * are handed to the adapter's shared listener.
 */
package com.helpshift.support.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.conversation.model.messages.AdminRequestAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.support.util.Styles;
import com.helpshift.util.HSLinkify;

public final class AdminScreenshotRequestAdapter extends MessageAdapter implements HSLinkify.LinkClickListener {
    public AdminScreenshotRequestAdapter(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.hs__msg_request_screenshot, parent, false);
        return new AdminScreenshotRequestHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        AdminScreenshotRequestHolder adaptee = (AdminScreenshotRequestHolder) holder;
        AdminRequestAttachmentMessage requestMessage = (AdminRequestAttachmentMessage) message;
        adaptee.requestText.setText(formatHtml(requestMessage.body));
        adaptee.dateText.setText(requestMessage.getDisplayedDate());
        // Answered requests hide the button with GONE; the click listener is still attached below,
        // but a gone view receives no taps.
        setVisible(adaptee.screenshotButton, !requestMessage.isAnswered);
        // A new click listener is made on every bind so it refers to the message now shown in this
        // recycled holder, not an earlier one.
        adaptee.screenshotButton.setOnClickListener(new AdminScreenshotRequestClickListener(this, requestMessage));
        // Linkify runs after setText because it works on the text already in the view; this
        // adapter is the link listener, so taps route to onLinkClicked.
        linkify(adaptee.requestText, this);
    }


    @Override
    public final void onLinkClicked(String link) {
        // With no listener set, link taps are ignored.
        if (listener != null) {
            listener.onLinkClicked(link);
        }
    }

    protected final class AdminScreenshotRequestHolder extends RecyclerView.ViewHolder {
        final TextView requestText;
        final Button screenshotButton;
        private final LinearLayout messageContainer;
        final TextView dateText;


        AdminScreenshotRequestHolder(View itemView) {
            super(itemView);
            requestText = (TextView) itemView.findViewById(R.id.admin_attachment_request_text);
            screenshotButton = (Button) itemView.findViewById(R.id.admin_attach_screenshot_button);
            messageContainer = (LinearLayout) itemView.findViewById(R.id.admin_message);
            dateText = (TextView) itemView.findViewById(R.id.admin_date_text);
            Styles.setAdminChatBubbleColor(context, messageContainer.getBackground());
        }
    }
}
