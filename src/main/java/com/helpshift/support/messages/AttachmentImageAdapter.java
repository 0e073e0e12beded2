/*
 * Renders an agent's image attachment as a rounded thumbnail or full image, with its size, date
 * and a download overlay. bindViewHolder turns the message's downloadState into display flags and
 * a local image path: the thumbnail path while only the thumbnail exists, the full file path once
 * the image is downloaded, and null before that. Those values decide which of the overlay
 * container, progress bar, download button and image view are visible and which of them react to
 * taps. Every tap is forwarded as onImageAttachmentClicked with the bound message; the adapter
 * itself starts no download.
 */
package com.helpshift.support.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.conversation.model.messages.AdminImageAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.support.util.Styles;
import com.helpshift.support.views.HSRoundedImageView;

final class AttachmentImageAdapter extends MessageAdapter {

    AttachmentImageAdapter(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.hs__msg_attachment_image, parent, false);
        return new AttachmentImageHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        AttachmentImageHolder adaptee = (AttachmentImageHolder) holder;
        final AdminImageAttachmentMessage attachmentMessage = (AdminImageAttachmentMessage) message;

        int state = attachmentMessage.downloadState;
        // These defaults apply only if downloadState matches none of the five cases: spinner
        // overlay, no button, and no path, so the null-path check below hides the image after all.
        boolean showImage = true;
        boolean isImageClickable = true;
        boolean showDownloadButton = false;
        boolean showProgressBar = true;
        boolean showDownloadProgressLayout = true;

        String imagePath = null;

        switch (state) {
            // Not started still sets showImage true, but with a null path the check after the
            // switch hides the image, leaving only the spinner overlay.
            case AdminImageAttachmentMessage.DownloadState.DOWNLOAD_NOT_STARTED:
                showProgressBar = true;
                showDownloadButton = false;
                showImage = true;
                showDownloadProgressLayout = true;
                imagePath = null;
                isImageClickable = true;
                break;
            case AdminImageAttachmentMessage.DownloadState.THUMBNAIL_DOWNLOADING:
                showProgressBar = true;
                showDownloadButton = false;
                showImage = false;
                showDownloadProgressLayout = true;
                imagePath = null;
                isImageClickable = false;
                break;
            // Example: with the thumbnail on disk, the spinner gives way to the download button
            // over the thumbnail, and both the button and the image lead to the same click
            // callback.
            case AdminImageAttachmentMessage.DownloadState.THUMBNAIL_DOWNLOADED:
                showProgressBar = false;
                showDownloadButton = true;
                showImage = true;
                showDownloadProgressLayout = true;
                imagePath = attachmentMessage.getThumbnailPath();
                isImageClickable = true;
                break;
            // While the full image downloads, the thumbnail stays visible under the spinner, but
            // taps on it are ignored because isImageClickable is false.
            case AdminImageAttachmentMessage.DownloadState.IMAGE_DOWNLOADING:
                showProgressBar = true;
                showDownloadButton = false;
                showImage = true;
                showDownloadProgressLayout = true;
                imagePath = attachmentMessage.getThumbnailPath();
                isImageClickable = false;
                break;
            // Once downloaded, the whole overlay container is hidden and the image is loaded from
            // the full file path.
            case AdminImageAttachmentMessage.DownloadState.IMAGE_DOWNLOADED:
                showProgressBar = false;
                showDownloadButton = false;
                showImage = true;
                showDownloadProgressLayout = false;
                imagePath = attachmentMessage.getFilePath();
                isImageClickable = true;
                break;
        }

        // If image path is null then we don't show the image view.
        showImage = showImage && (imagePath != null);

        // Setup download button visibility states
        setVisible(adaptee.downloadProgressContainer, showDownloadProgressLayout);
        setVisible(adaptee.progressBar, showProgressBar);
        setVisible(adaptee.downloadButton, showDownloadButton);
        setVisible(adaptee.imageView, showImage);



        // set image from local path
        adaptee.imageView.loadImage(imagePath);

        adaptee.dateText.setText(attachmentMessage.getDisplayedDate());

        adaptee.fileSizeText.setText(attachmentMessage.getFormattedFileSize());

        // One listener instance serves both the button and the image; it captures the final
        // message, so each bind reports its own message.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageAttachmentClicked(attachmentMessage);
                }
            }
        };

        // Setting the listener to null when the button is hidden stops a recycled holder from
        // keeping a listener from an earlier bind.
        if(showDownloadButton){
            adaptee.downloadButton.setOnClickListener(clickListener);
        } else {
            adaptee.downloadButton.setOnClickListener(null);
        }

        // The image takes taps only when it is both shown and clickable, so a hidden image or one
        // mid-download ignores them.
        if (showImage && isImageClickable) {
            adaptee.imageView.setOnClickListener(clickListener);
        } else {
            adaptee.imageView.setOnClickListener(null);
        }

    }

    protected final class AttachmentImageHolder extends RecyclerView.ViewHolder {
        final HSRoundedImageView imageView;
        final View downloadButton;
        final View downloadProgressContainer;
        final ProgressBar progressBar;
        private final View adminMessageView;
        final TextView fileSizeText;
        final TextView dateText;

        AttachmentImageHolder(View itemView) {
            super(itemView);
            imageView = (HSRoundedImageView) itemView.findViewById(R.id.admin_attachment_imageview);
            downloadButton = itemView.findViewById(R.id.download_button);
            downloadProgressContainer = itemView.findViewById(R.id.download_progressbar_container);
            progressBar = (ProgressBar) itemView.findViewById(R.id.download_attachment_progressbar);
            adminMessageView = itemView.findViewById(R.id.admin_message);
            fileSizeText = (TextView) itemView.findViewById(R.id.attachment_file_size);
            dateText = (TextView) itemView.findViewById(R.id.date);

            Styles.setAdminChatBubbleColor(context, adminMessageView.getBackground());
            Styles.setProgressContainerColor(context, downloadProgressContainer.getBackground());
            Styles.setProgressBarColor(context, progressBar);
        }
    }

}
