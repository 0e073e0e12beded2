/*
 * Gets FAQ results and the user's choice of issue, contact-us or new conversation.
 */
package com.helpshift.support.conversation;

import com.helpshift.conversation.model.Issue;
import com.helpshift.support.Faq;

import java.util.ArrayList;

public interface FaqListener {

	void onFaqsLoaded(ArrayList<Faq> faqs);

	void onIssueSelected(Issue item);

	void onContactUsClicked();

	void onNewConversationClicked();
}
