/*
 * Renders a screenshot the user sent, with an upload status line in place of a plain date.
 * bindViewHolder picks the status text, its color, the image container's opacity, and whether the
 * progress overlay and tap-to-retry are active, from the message's send state and whether a local
 * file path is present. The holder caches its views, tints the bubble and progress overlay once,
 * and itself serves as the retry click listener, forwarding to onRetryClicked on the shared
 * listener.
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
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.conversation.model.messages.UserMessageState;
import com.helpshift.conversation.model.messages.UserScreenshotMessage;
import com.helpshift.support.util.Styles;
import com.helpshift.support.views.HSRoundedImageView;
import com.helpshift.util.ValueUtils;

public final class ScreenshotStatusAdapter extends MessageAdapter {

    public ScreenshotStatusAdapter(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.hs__msg_screenshot_status, parent, false);
        return new ScreenshotStatusHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        ScreenshotStatusHolder adaptee = (ScreenshotStatusHolder) holder;
        UserScreenshotMessage userMessage = (UserScreenshotMessage) message;

        // Defaults hold for any state not in the switch: null status text, secondary text color,
        // image dimmed to 0.56 opacity, no progress overlay and no retry.
        String currentState = null;
        int textViewColor = Styles.getColor(context, android.R.attr.textColorSecondary);
        boolean retryEnabled = false;
        float alpha = 0.56F;
        boolean displayImage = false;
        boolean displayProgressBar = false;
        String imagePath = userMessage.getFilePath();

        // The image is shown whenever a file path exists, whatever the send state.
        if (!ValueUtils.isEmpty(imagePath)) {
            displayImage = true;
        }

        switch (userMessage.state) {
            // Only this state enables retry; the not-retryable failure shows a different message
            // in the same error color but leaves taps off.
            case UserMessageState.UNSENT_RETRYABLE:
                currentState = context.getResources().getString(R.string.hs__sending_fail_msg);
                textViewColor = Styles.getColor(context, R.attr.hs__errorTextColor);
                retryEnabled = true;
                break;
            case UserMessageState.UNSENT_NOT_RETRYABLE:
                currentState = context.getResources().getString(R.string.hs__message_not_sent);
                textViewColor = Styles.getColor(context, R.attr.hs__errorTextColor);
                break;
            case UserMessageState.SENDING:
                currentState = context.getResources().getString(R.string.hs__sending_msg);
                displayProgressBar = true;
                break;
            // Example: a SENT message with no file path shows its date at 0.56 opacity with the
            // progress overlay; with a path, the image shows at full opacity and no overlay.
            case UserMessageState.SENT:
                currentState = userMessage.getDisplayedDate();
                if (ValueUtils.isEmpty(imagePath)) {
                    displayProgressBar = true;
                } else {
                    alpha = 1.0f;
                }
                break;
        }

        adaptee.imageView.loadImage(imagePath);
        setVisible(adaptee.imageView, displayImage);

        // Visibility is set on every bind, as the status line replaces the date in all handled
        // states.
        adaptee.dateText.setVisibility(View.VISIBLE);
        adaptee.dateText.setText(currentState);
        adaptee.dateText.setTextColor(textViewColor);
        adaptee.imageContainer.setAlpha(alpha);

        setVisible(adaptee.progressContainer, displayProgressBar);

        if (retryEnabled) {
            // The holder is the listener, so a tap on the bubble of a retryable message calls its
            // onClick; other states clear it so a recycled row does not retry an old message.
            adaptee.userMessageView.setOnClickListener(adaptee);
        } else {
            adaptee.userMessageView.setOnClickListener(null);
        }
    }

    protected final class ScreenshotStatusHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View imageContainer;
        private final ProgressBar uploadProgressBar;
        final View progressContainer;
        final HSRoundedImageView imageView;
        final TextView dateText;
        final View userMessageView;

        ScreenshotStatusHolder(View itemView) {
            super(itemView);
            imageContainer = itemView.findViewById(R.id.imageview_container);
            uploadProgressBar = (ProgressBar) itemView.findViewById(R.id.upload_attachment_progressbar);
            progressContainer = itemView.findViewById(R.id.progressbar_container);
            imageView = (HSRoundedImageView) itemView.findViewById(R.id.user_attachment_imageview);
            dateText = (TextView) itemView.findViewById(R.id.date);
            userMessageView = itemView.findViewById(R.id.user_message);

            Styles.setUserChatBubbleColor(context, imageContainer.getBackground());
            Styles.setProgressContainerColor(context, progressContainer.getBackground());
            Styles.setProgressBarColor(context, uploadProgressBar);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onRetryClicked(d());
            }
        }
    }
}
