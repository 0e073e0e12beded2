/*
 * Renders a plain agent text message with an HTML-formatted, linkified body and its date, and
 * offers a long-press context menu on the text. Unlike most sibling adapters, the bubble tint is
 * applied in createViewHolder rather than in the holder constructor, and the holder itself is
 * registered as the text view's context-menu listener. Link taps and menu creation are both
 * forwarded to the shared listener when one is set.
 */
package com.helpshift.support.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.support.util.Styles;
import com.helpshift.util.HSLinkify;

final class AdminTextAdapter extends MessageAdapter implements HSLinkify.LinkClickListener {

    AdminTextAdapter(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hs__msg_txt_admin, parent, false);
        View container = view.findViewById(R.id.admin_message_container);
        Styles.setAdminChatBubbleColor(context, container.getBackground());

        AdminTextHolder holder = new AdminTextHolder(view);
        // Registering once per holder here means rebinding a recycled holder needs no new
        // listener; the menu content is built by the outside listener, not by this class.
        holder.messageText.setOnCreateContextMenuListener(holder);
        return holder;
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        AdminTextHolder adaptee = (AdminTextHolder) holder;
        // formatHtml turns newlines into line breaks, parses the body as HTML and keeps only the
        // plain text, so tags are dropped rather than styled before linkify adds links.
        adaptee.messageText.setText(formatHtml(message.body));
        adaptee.dateText.setText(message.getDisplayedDate());

        linkify(adaptee.messageText, this);
    }

    @Override
    public final void onLinkClicked(String link) {
        if (listener != null) {
            listener.onLinkClicked(link);
        }
    }

    protected final class AdminTextHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final TextView messageText;
        final TextView dateText;

        AdminTextHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.admin_message_text);
            dateText = (TextView) itemView.findViewById(R.id.admin_date_text);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (listener != null) {
                listener.onMessageContextMenu(menu, v);
            }
        }
    }

}
