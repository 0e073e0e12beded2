/*
 * Shows a conversation as one RecyclerView list: first the messages in list order, then an
 * optional agent-typing row, then an optional footer row chosen by the footer state. Each message
 * row's view type comes from the message's class. MessageAdapterRegistry supplies the adapter that
 * creates and binds that type, while the footer and typing rows are built here. The adapter
 * registers itself as the listener of those adapters and of the footer adapter, and passes their
 * clicks, context menus, links and CSAT submissions on to an optional MessageActionListener. The
 * messages list, footer state and agentTyping flag are package-private and read on every count and
 * view-type call; the adapter does not notify RecyclerView when they change.
 */
package com.helpshift.support.conversation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.helpshift.R;
import com.helpshift.conversation.chat.message.AcceptedAppReviewMessage;
import com.helpshift.conversation.chat.message.AdminGenericAttachmentMessage;
import com.helpshift.conversation.chat.message.AdminImageAttachmentMessage;
import com.helpshift.conversation.chat.message.AdminRequestAttachmentMessage;
import com.helpshift.conversation.chat.message.AdminTextMessage;
import com.helpshift.conversation.chat.message.ConfirmationRejectedMessage;
import com.helpshift.conversation.chat.message.FooterState;
import com.helpshift.conversation.chat.message.Message;
import com.helpshift.conversation.chat.message.RequestForReopenMessage;
import com.helpshift.conversation.chat.message.RequestedAppReviewMessage;
import com.helpshift.conversation.chat.message.UserScreenshotMessage;
import com.helpshift.conversation.chat.message.UserTextMessage;
import com.helpshift.support.conversation.messages.AgentTypingAdapter;
import com.helpshift.support.messages.FooterAdapter;
import com.helpshift.support.conversation.messages.FooterStateSwitchMap;
import com.helpshift.support.messages.MessageActionListener;
import com.helpshift.support.messages.MessageAdapter;
import com.helpshift.support.messages.MessageAdapterRegistry;
import com.helpshift.support.conversation.messages.MessageViewType;
import com.helpshift.support.util.ThemeUtil;

import java.util.List;

public final class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FooterAdapter.FooterListener, MessageAdapter.MessageListener {

    /**
     * Holds the per-view-type adapters as well as the shared footer and agent-typing adapters.
     */
    private MessageAdapterRegistry viewFactory;
    /**
     * The constructor stores the caller's list reference, so row indexes follow that list as it
     * changes.
     */
    List<Message> messages;
    /**
     * The footer state of the conversation
     *
     */
    int state = FooterState.NONE;
    /**
     * When true, an extra row sits right after the last message and before any footer.
     */
    boolean agentTyping = false;
    /**
     * May be null; every forwarding callback checks it first and otherwise drops the event.
     */
    private MessageActionListener listener;

    public MessageListAdapter(Context context, List<Message> messages, MessageActionListener listener) {
        viewFactory = new MessageAdapterRegistry(context);
        this.messages = messages;
        this.listener = listener;
    }

    /**
     * Get the message item for this position.
     *
     * @return the message item
     */
    private Message getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public final int getItemCount() {
        // With 3 messages, agentTyping true and a footer state set, the count is 3 + 1 + 1 = 5.
        int howMany = getMessageCount();

        // Offset by one if agent typing
        howMany += (agentTyping ? 1 : 0);

        // One more row for the footer when a footer state is set
        if(state != FooterState.NONE) {
            howMany += 1;
        }
        return howMany;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // The footer adapter comes from the registry and is shared, so it is pointed at this
        // adapter each time a footer holder is created.
        if(viewType == MessageViewType.CONVERSATION_FOOTER.value) {
            FooterAdapter footerAdapter = viewFactory.footerAdapter;
            footerAdapter.listener = this;
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hs__messages_list_footer, parent, false);
            // FooterHolder is an inner class of FooterAdapter, so it is created through that
            // instance.
            holder = footerAdapter.new FooterHolder(view);
        } else if(viewType == MessageViewType.AGENT_TYPING_FOOTER.value) {
            AgentTypingAdapter agentTypingAdapter = viewFactory.agentTypingAdapter;
            View view = LayoutInflater.from(agentTypingAdapter.context).inflate(R.layout.hs__msg_agent_typing, parent, false);
            // Tints the typing bubble's background with the theme, using the typing adapter's
            // context.
            ThemeUtil.applyTint(agentTypingAdapter.context, view.findViewById(R.id.agent_typing_container).getBackground());
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed. The
            // typing row is static and is never bound.
            holder = new RecyclerView.ViewHolder(view) {
            };
        } else {
            MessageAdapter adapter = viewFactory.getAdapter(viewType);
            // The registry's adapter is shared, so this adapter is set again as its listener for
            // each new holder.
            adapter.setListener(this);
            holder = adapter.createViewHolder(parent);
        }

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the holder's own view type, which RecyclerView set when it created the
        // holder.
        int viewType = holder.getItemViewType();
        if(viewType == MessageViewType.CONVERSATION_FOOTER.value) {
            FooterAdapter footerAdapter = viewFactory.footerAdapter;
            FooterAdapter.FooterHolder footerHolder = (FooterAdapter.FooterHolder) holder;
            // The conversation-end text is the default, and cases 2 and 4 replace it.
            String message = footerAdapter.context.getResources().getString(R.string.hs__conversation_end_msg);
            boolean showFooter = true;
            boolean showSecondaryMessage;
            boolean showCsat;
            boolean showMessage;
            boolean showNewConversation;
            // The switch map is indexed by state minus one, so state must be at least 1 here. A
            // footer row exists only when state is not NONE.
            switch (FooterStateSwitchMap.VALUES[state - 1]) {
                case 1:
                    // Case 1 hides the whole footer container and skips the per-part settings
                    // below.
                    showFooter = false;
                    showSecondaryMessage = false;
                    showCsat = false;
                    showMessage = false;
                    showNewConversation = false;
                    break;
                case 2:
                    message = footerAdapter.context.getResources().getString(R.string.hs__confirmation_footer_msg);
                    showSecondaryMessage = false;
                    showCsat = false;
                    showMessage = true;
                    showNewConversation = false;
                    break;
                case 3:
                    showSecondaryMessage = false;
                    showCsat = false;
                    showMessage = true;
                    showNewConversation = true;
                    break;
                case 4:
                    message = footerAdapter.context.getResources().getString(R.string.hs__confirmation_footer_msg);
                    showSecondaryMessage = false;
                    showCsat = true;
                    showMessage = true;
                    showNewConversation = true;
                    break;
                // Shows the secondary message and the new-conversation option but not the main
                // text.
                case 5:
                    showSecondaryMessage = true;
                    showCsat = false;
                    showMessage = false;
                    showNewConversation = true;
                    break;
                default:
                    showSecondaryMessage = false;
                    showCsat = false;
                    showMessage = true;
                    showNewConversation = false;
                    break;
            }
            if (showFooter) {
                footerHolder.container.setVisibility(View.VISIBLE);
                if (showMessage) {
                    footerHolder.messageText.setText(message);
                    footerHolder.messageText.setVisibility(View.VISIBLE);
                } else {
                    footerHolder.messageText.setVisibility(View.GONE);
                }
                if (showNewConversation) {
                    footerHolder.newConversationLayout.setVisibility(View.VISIBLE);
                    // The click listener is attached only while the option is visible, so a
                    // recycled holder never reacts to a hidden button.
                    footerHolder.newConversationButton.setOnClickListener(footerHolder);
                } else {
                    footerHolder.newConversationLayout.setVisibility(View.GONE);
                    footerHolder.newConversationLayout.setOnClickListener(null);
                }
                if (showCsat) {
                    footerHolder.csatView.setVisibility(View.VISIBLE);
                    // The CSAT listener is set only while the view is visible and cleared
                    // otherwise, so a reused holder can't submit a rating in other states.
                    footerHolder.csatView.setCSATListener(footerHolder);
                } else {
                    footerHolder.csatView.setVisibility(View.GONE);
                    footerHolder.csatView.setCSATListener(null);
                }
                if (showSecondaryMessage) {
                    footerHolder.secondaryMessageView.setVisibility(View.VISIBLE);
                } else {
                    footerHolder.secondaryMessageView.setVisibility(View.GONE);
                }
            } else {
                footerHolder.container.setVisibility(View.GONE);
            }
        } else if(viewType != MessageViewType.AGENT_TYPING_FOOTER.value) {
            // Extra rows always come after the messages, so a message row's position is also its
            // index in the list.
            Message message = getMessage(position);
            MessageAdapter adapter = viewFactory.getAdapter(viewType);
            adapter.bindViewHolder(holder, message);
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // Positions past the messages are counted from the end of the list. With 3 messages,
        // typing shown and a footer set, position 3 gives offset 0 and the typing row, and
        // position 4 gives offset 1 and the footer. Without typing, offset 0 is the footer.
        if(position >= getMessageCount()) {
            position -= getMessageCount();
            boolean showFooter = state != FooterState.NONE;
            switch (position) {
                case 0:
                    if(agentTyping) {
                        return MessageViewType.AGENT_TYPING_FOOTER.value;
                    } else if (showFooter) {
                        return MessageViewType.CONVERSATION_FOOTER.value;
                    }
                    break;
                case 1:
                    if(showFooter) {
                        return MessageViewType.CONVERSATION_FOOTER.value;
                    }
                    break;
            }
            // Any other offset, or a row whose condition doesn't hold, gives -1.
            return -1;
        }

        Message item = getMessage(position);
        // The first matching instanceof wins. A message of none of these classes gives -1.
        if (item instanceof AdminTextMessage) {
            return MessageViewType.ADMIN_TEXT_MESSAGE.value;
        } else if (item instanceof UserTextMessage) {
            return MessageViewType.USER_TEXT_MESSAGE.value;
        } else if (item instanceof UserScreenshotMessage) {
            return MessageViewType.USER_SCREENSHOT_ATTACHMENT.value;
        } else if (item instanceof AdminImageAttachmentMessage) {
            return MessageViewType.ADMIN_ATTACHMENT_IMAGE.value;
        } else if (item instanceof AdminGenericAttachmentMessage) {
            return MessageViewType.ADMIN_ATTACHMENT_GENERIC.value;
        } else if (item instanceof RequestedAppReviewMessage) {
            return MessageViewType.REQUESTED_APP_REVIEW.value;
        } else if (item instanceof AcceptedAppReviewMessage) {
            return MessageViewType.ACCEPTED_APP_REVIEW.value;
        } else if (item instanceof ConfirmationRejectedMessage) {
            return MessageViewType.CONFIRMATION_REJECTED.value;
        } else if (item instanceof AdminRequestAttachmentMessage) {
            return MessageViewType.ADMIN_REQUEST_ATTACHMENT.value;
        } else if (item instanceof RequestForReopenMessage) {
            return MessageViewType.REQUEST_FOR_REOPEN.value;
        }
        return -1;
    }

    @Override
    public final void onRetryClicked(int position) {
        // Position equal to the message count is the first row after the messages, not a message,
        // so it is skipped.
        if(listener != null && position != getMessageCount()) {
            Message message = getMessage(position);
            listener.onMessageClicked(message);
        }
    }

    @Override
    public final void onMessageContextMenu(ContextMenu contextMenu, View v) {
        if(listener != null) {
            listener.onMessageContextMenu(contextMenu, v);
        }
    }

    @Override
    public final void onCsatSubmitted(int rating, String feedback) {
        if(listener != null) {
            listener.onCsatSubmitted(rating, feedback);
        }
    }

    @Override
    public final void onNewConversationClicked() {
        if(listener != null) {
            listener.onNewConversationClicked();
        }
    }

    @Override
    public final void onLinkClicked(String url) {
        if(listener != null) {
            listener.onLinkClicked(url);
        }
    }

    @Override
    public final void onImageAttachmentClicked(AdminImageAttachmentMessage message) {
        if(listener != null) {
            listener.onImageAttachmentClicked(message);
        }
    }

    @Override
    public final void onAttachmentRequestClicked(AdminRequestAttachmentMessage message) {
        if(listener != null) {
            listener.onAttachmentRequestClicked(message);
        }
    }

    @Override
    public final void onAttachmentClicked(AdminGenericAttachmentMessage message) {
        if(listener != null) {
            listener.onAttachmentClicked(message);
        }
    }

    @Override
    public final void onReviewRequestClicked(RequestedAppReviewMessage message) {
        if(listener != null) {
            listener.onReviewRequestClicked(message);
        }
    }

    public final int getMessageCount() {
        // Counts only messages, not the typing or footer rows that getItemCount adds.
        return messages.size();
    }
}
