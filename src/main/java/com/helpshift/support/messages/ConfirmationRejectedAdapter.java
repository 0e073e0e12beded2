/*
 * Renders a fixed agent-style text row for a ConfirmationRejectedMessage, reusing the agent text
 * layout. createViewHolder inflates that layout into a holder that caches the text and date views
 * and tints the bubble; bindViewHolder sets a constant string resource and the message's date. The
 * holder and message passed to bind must be this adapter's holder and a
 * ConfirmationRejectedMessage, or the casts throw.
 */
package com.helpshift.support.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.conversation.model.messages.ConfirmationRejectedMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.support.util.Styles;

final class ConfirmationRejectedAdapter extends MessageAdapter {

    ConfirmationRejectedAdapter(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.hs__msg_txt_admin, parent, false);
        return new ConfirmationRejectedHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        ConfirmationRejectedHolder adaptee = (ConfirmationRejectedHolder) holder;
        ConfirmationRejectedMessage rejectedMessage = (ConfirmationRejectedMessage) message;
        // The text comes from a resource, not message.body, so every such row shows the same
        // wording; unlike AdminTextAdapter, no HTML formatting, links or context menu are applied.
        adaptee.messageText.setText(R.string.hs__cr_msg);
        adaptee.dateText.setText(rejectedMessage.getDisplayedDate());
    }

    protected final class ConfirmationRejectedHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView dateText;

        ConfirmationRejectedHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.admin_message_text);
            dateText = (TextView) itemView.findViewById(R.id.admin_date_text);

            View container = itemView.findViewById(R.id.admin_message_container);
            Styles.setAdminChatBubbleColor(context, container.getBackground());
        }
    }

}
