/*
 * Renders an agent's non-image file attachment: file name, formatted size, date, and a status icon
 * area that reflects the download state. bindViewHolder maps the message's downloadState to four
 * visibility flags and applies them, so the download ring, download icon, progress bar and
 * attached-file icon change as the state moves from not started through downloading to downloaded.
 * The holder caches its views and tints the bubble and the status drawables with the accent color
 * once at creation. Taps on the bubble go to a click listener built from this adapter and the
 * bound message.
 */
package com.helpshift.support.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.conversation.model.messages.AdminGenericAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.support.util.Styles;

final class AttachmentGenericAdapter extends MessageAdapter {

    AttachmentGenericAdapter(Context context) {
        super(context);
    }


    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.hs__msg_attachment_generic, parent, false);
        return new AttachmentGenericHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        AttachmentGenericHolder adaptee = (AttachmentGenericHolder) holder;
        final AdminGenericAttachmentMessage attachmentMessage = (AdminGenericAttachmentMessage) message;

        // The flags start false, but every case of the switch below, the default included, sets
        // all four, so these initial values never reach setVisible.
        boolean showDownloadIcon = false;
        boolean showDownloadRing = false;
        boolean showProgressBar = false;
        boolean showAttachmentIcon = false;

        int state = attachmentMessage.downloadState;
        // Example: DOWNLOADING shows the download icon with the progress bar and hides the ring;
        // DOWNLOADED replaces all of those with the attachment icon alone.
        switch (state) {
            case AdminGenericAttachmentMessage.DownloadState.DOWNLOAD_NOT_STARTED:
                showDownloadIcon = true;
                showProgressBar = false;
                showDownloadRing = true;
                showAttachmentIcon = false;
                break;
            case AdminGenericAttachmentMessage.DownloadState.DOWNLOADING:
                showDownloadIcon = true;
                showProgressBar = true;
                showDownloadRing = false;
                showAttachmentIcon = false;
                break;
            case AdminGenericAttachmentMessage.DownloadState.DOWNLOADED:
                showDownloadIcon = false;
                showProgressBar = false;
                showDownloadRing = false;
                showAttachmentIcon = true;
                break;
            // Any state other than the three named ones shows only the download icon, without ring
            // or progress bar.
            default:
                showDownloadIcon = true;
                showProgressBar = false;
                showDownloadRing = false;
                showAttachmentIcon = false;
                break;
        }
        // Each of the four views is set explicitly to VISIBLE or GONE, because a recycled holder
        // may still show views from the previous message's state.
        setVisible(adaptee.downloadRingView, showDownloadRing);
        setVisible(adaptee.downloadIconView, showDownloadIcon);
        setVisible(adaptee.attachmentIconView, showAttachmentIcon);
        setVisible(adaptee.progressBar, showProgressBar);

        adaptee.dateText.setText(attachmentMessage.getDisplayedDate());
        adaptee.fileNameText.setText(attachmentMessage.fileName);
        adaptee.fileSizeText.setText(attachmentMessage.getFormattedFileSize());
        // The listener is rebuilt on each bind so it carries the message now bound to this holder.
        adaptee.adminMessageView.setOnClickListener(new AttachmentGenericClickListener(this, attachmentMessage));
    }

    /**
     * Caches every view that bind needs, so lookups and tinting happen once per inflated row.
     */
    protected final class AttachmentGenericHolder extends RecyclerView.ViewHolder {
        final TextView fileNameText;
        final TextView fileSizeText;
        final View adminMessageView;
        final View downloadRingView;
        final ImageView downloadIconView;
        final ProgressBar progressBar;
        final ImageView attachmentIconView;
        final TextView dateText;

        AttachmentGenericHolder(View itemView) {
            super(itemView);
            fileNameText = (TextView) itemView.findViewById(R.id.attachment_file_name);
            fileSizeText = (TextView) itemView.findViewById(R.id.attachment_file_size);
            adminMessageView = itemView.findViewById(R.id.admin_message);

            downloadRingView = itemView.findViewById(R.id.download_button_ring);
            downloadIconView = (ImageView) itemView.findViewById(R.id.download_icon);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            attachmentIconView = (ImageView) itemView.findViewById(R.id.attachment_icon);
            dateText = (TextView) itemView.findViewById(R.id.attachment_date);

            Styles.setAdminChatBubbleColor(context, itemView.findViewById(R.id.admin_message).getBackground());
            Styles.setAccentColor(context, downloadIconView.getDrawable());
            Styles.setAccentColor(context, attachmentIconView.getDrawable());
            Styles.setAccentColor(context, progressBar.getIndeterminateDrawable());
            Styles.setAccentColor(context, downloadRingView.getBackground());
        }
    }

}
