/*
 * Callback that opens a link. ConversationView forwards handleLinkClick URLs to it.
 */
package com.helpshift.support.conversation;

import com.helpshift.support.messages.MessageActionListener;

public interface LinkListener extends MessageActionListener {
    void openLink(String link);
}
