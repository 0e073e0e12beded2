/*
 * Base for the per-message-type row renderers: each subclass inflates a holder in createViewHolder
 * and fills it in bindViewHolder, while this class keeps the shared context and listener and
 * offers helpers for visibility, HTML-to-text conversion and link detection. The listener is set
 * after construction through setListener and may stay null, so subclasses check it before each
 * callback.
 */
package com.helpshift.support.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.AdminGenericAttachmentMessage;
import com.helpshift.conversation.model.messages.AdminImageAttachmentMessage;
import com.helpshift.conversation.model.messages.AdminRequestAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.conversation.model.messages.RequestedAppReviewMessage;
import com.helpshift.util.HSLinkify;
import com.helpshift.util.HSPattern;

import java.util.regex.Pattern;

public abstract class MessageAdapter<VH extends RecyclerView.ViewHolder, M extends Message> {
    protected Context context;
    protected MessageListener listener;

    public MessageAdapter(Context context) {
        this.context = context;
    }

    public abstract VH createViewHolder(ViewGroup parent);
    public abstract void bindViewHolder(VH holder, M message);

    /**
     * Hidden views use GONE, not INVISIBLE, so they take no layout space.
     */
    protected static void setVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        }else{
            view.setVisibility(View.GONE);
        }
    }

    protected static void linkify(TextView textView, HSLinkify.LinkClickListener listener) {
        HSLinkify.addLinks(textView, listener);
        // The URL pattern is compiled lazily on first use
        if (HSPattern.urlPattern == null) {
            // The compiled pattern is kept in the shared HSPattern field, so later calls from any
            // adapter reuse it.
            HSPattern.urlPattern = Pattern.compile("[^\\p{Z}\\n\\p{Ps}]+://[^\\p{Z}\\n\\p{Pe}]*");
        }
        HSLinkify.addPatternLinks(textView, HSPattern.urlPattern, listener);
    }

    /**
     * A null string throws NullPointerException on replace. Example: "a\nb" becomes "a<br/>b",
     * which Html.fromHtml turns back into a line break, so the returned plain text keeps the
     * newline.
     */
    protected static String formatHtml(String htmlString) {
        return Html.fromHtml(htmlString.replace("\n", "<br/>")).toString();
    }

    public final void setListener(MessageListener l) {
        listener = l;
    }

    public interface MessageListener {
        void onMessageContextMenu(ContextMenu menu, View v);
        void onLinkClicked(String link);
        void onAttachmentClicked(AdminGenericAttachmentMessage message);
        void onImageAttachmentClicked(AdminImageAttachmentMessage message);
        void onReviewRequestClicked(RequestedAppReviewMessage message);
        void onScreenshotClicked(AdminRequestAttachmentMessage message);
        void onRetryClicked(int adapterPosition);
    }
}
