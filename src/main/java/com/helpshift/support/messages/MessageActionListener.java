/*
 * Gathers in one interface the six callbacks of MessageAdapter.MessageListener other than
 * onRetryClicked, together with a plain message click and the two FooterAdapter.FooterListener
 * actions, keeping their signatures.
 */
package com.helpshift.support.messages;

import android.view.ContextMenu;
import android.view.View;

import com.helpshift.conversation.model.messages.AdminGenericAttachmentMessage;
import com.helpshift.conversation.model.messages.AdminImageAttachmentMessage;
import com.helpshift.conversation.model.messages.AdminRequestAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.conversation.model.messages.RequestedAppReviewMessage;

public interface MessageActionListener {
    void onMessageClicked(Message message);
    void onMessageContextMenu(ContextMenu menu, View v);
    void onLinkClicked(String link);
    void onAttachmentClicked(AdminGenericAttachmentMessage message);
    void onImageAttachmentClicked(AdminImageAttachmentMessage message);
    void onReviewRequestClicked(RequestedAppReviewMessage message);
    void onScreenshotClicked(AdminRequestAttachmentMessage message);
    /**
     * Same signature as FooterListener.onCsatSubmitted, so a footer event can be relayed
     * unchanged.
     */
    void onCsatSubmitted(int rating, String feedback);
    void onNewConversationClicked();
}
