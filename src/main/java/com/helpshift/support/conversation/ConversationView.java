/*
 * Implements ConversationRenderer by turning renderer callbacks into changes on views the caller
 * supplies: the message RecyclerView, the reply EditText, the send button, a loading view and a
 * bottom bar. The MessageListAdapter is created only by initializeMessages. setLoadingState and
 * setTypingIndicatorVisible do nothing before then, but notifyMessagesAdded and
 * notifyMessagesChanged use the adapter without a null check, so initializeMessages must run
 * first. Toolbar item visibility goes through the optional ToolbarListener, and errors appear as
 * notices on the root view.
 */
package com.helpshift.support.conversation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.helpshift.R;
import com.helpshift.common.errors.AttachmentError;
import com.helpshift.common.errors.ErrorType;
import com.helpshift.conversation.ui.ConversationRenderer;
import com.helpshift.conversation.ui.model.LoadingState;
import com.helpshift.conversation.ui.model.Message;
import com.helpshift.support.toolbar.ToolbarItem;
import com.helpshift.support.toolbar.ToolbarListener;
import com.helpshift.support.util.DrawableUtil;
import com.helpshift.support.util.KeyboardUtil;
import com.helpshift.support.util.NoticeUtil;
import com.helpshift.util.ScreenUtil;
import com.helpshift.util.SdkInitializer;

import java.io.File;
import java.util.List;

final class ConversationView implements ConversationRenderer {
    /**
     * Null until the first initializeMessages call, the only place in this class that assigns it.
     */
    MessageListAdapter adapter;
    private EditText messageInput;
    private ImageButton sendButton;
    private View loadingView;
    private View rootView;

    RecyclerView recyclerView;
    private Context context;
    private LinkListener linkListener;
    private View bottomBarView;
    private ToolbarListener statusCallback;

    ConversationView(Context context, RecyclerView recyclerView, EditText etMessageInput, ImageButton sendButton, View rootView,
                     View bottomBarView, View loadingView, LinkListener linkListener, ToolbarListener statusCallback) {
        this.context = context;
        this.recyclerView = recyclerView;

        // Turn off change animations of the default item animator
        RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();
        if (itemAnimator instanceof ap) {
            ((ap) itemAnimator).m = false;
        }

        this.rootView = rootView;
        this.messageInput = etMessageInput;
        this.sendButton = sendButton;
        this.bottomBarView = bottomBarView;
        this.loadingView = loadingView;
        this.linkListener = linkListener;
        this.statusCallback = statusCallback;
    }

    /**
     * A null ToolbarListener is allowed, and toolbar updates are then dropped silently.
     */
    private void notifyStatus(int event, boolean isVisible) {
        if (statusCallback != null) {
            statusCallback.setItemVisible(event, isVisible);
        }
    }

    private void showError(ErrorType error) {
        NoticeUtil.showError(error, rootView);
    }

    @Override
    public final void showAttachmentButton() {
        notifyStatus(ToolbarItem.ATTACHMENT, true);
    }

    @Override
    public final void setLoadingState(final int state) {
        if (adapter != null) {
            // Any state other than NONE hides the keyboard and then posts a call to recyclerView.a
            // with the last adapter index, so that call comes after adapter.d.b().
            if (state != LoadingState.NONE) {
                KeyboardUtil.hideKeyboard(context, messageInput);
            }
            // A raw 0 is stored as LoadingState.NONE, and every other value is stored unchanged.
            adapter.loadingState = state == 0 ? LoadingState.NONE : state;
            adapter.d.b();
            if (state != LoadingState.NONE) {
                // Posting delays the call until the view's message queue runs it, so getItemCount
                // is read at that later time, not now.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.a(adapter.getItemCount() - 1);
                    }
                });
            }
        }
    }

    @Override
    public final void notifyMessagesAdded(int position, int itemCount) {
        adapter.a(position, itemCount);
        // Acts only when the added range starts at the last message index. For example, with 10
        // messages position 9 matches 10 - 1, and recyclerView.a receives getItemCount() - 1,
        // which may differ from getMessageCount() - 1.
        if (position == adapter.getMessageCount() - 1) {
            recyclerView.a(adapter.getItemCount() - 1);
        }
    }

    @Override
    public final void setReplyText(String message) {
        messageInput.setText(message);
    }

    @Override
    public final void openAttachment(String filePath, String mimeType) {
        // A null path and a path to a missing file both end in the FILE_NOT_FOUND notice.
        if (filePath != null) {
            File attachmentFile = new File(filePath);
            if (attachmentFile.exists()) {
                Intent openAttachment = new Intent(Intent.ACTION_VIEW);
                Uri path;
                // From API 24 on, files are shared through a content URI
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String appPackageName = context.getApplicationContext().getPackageName();
                    // The authority is the app package name plus .helpshift.fileprovider. If it
                    // doesn't match a FileProvider the app declares, getUriForFile throws.
                    path = FileProvider.getUriForFile(context, appPackageName + ".helpshift.fileprovider", attachmentFile);
                    // Lets the receiving app read the content URI. Without this flag the viewer
                    // can't open the file.
                    openAttachment.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    path = Uri.fromFile(attachmentFile);
                }
                openAttachment.setDataAndType(path, mimeType);
                if (openAttachment.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(openAttachment);
                } else {
                    // When no activity can handle the intent, a registered file handler delegate
                    // is given the file to share. Otherwise the user sees
                    // NO_APPS_FOR_OPENING_ATTACHMENT.
                    boolean shouldShareFile = SdkInitializer.getPlatform().getFileHandler().delegate != null;
                    if (shouldShareFile) {
                        SdkInitializer.getPlatform().getFileHandler().shareFile(attachmentFile);
                    } else {
                        showError(AttachmentError.NO_APPS_FOR_OPENING_ATTACHMENT);
                    }
                }
            } else {
                showError(AttachmentError.FILE_NOT_FOUND);
            }
        } else {
            showError(AttachmentError.FILE_NOT_FOUND);
        }
    }

    @Override
    public final void initializeMessages(List<Message> messageList) {
        // Only the first call has an effect, so a message list passed in a later call is ignored.
        if (adapter == null) {
            adapter = new MessageListAdapter(context, messageList, linkListener);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.a(adapter.getItemCount() - 1);
        }
    }

    @Override
    public final void setTypingIndicatorVisible(final boolean show) {
        if (adapter != null) {
            // The adapter is touched only when the flag really changes, so repeated calls with the
            // same value don't add or remove a row twice.
            if (adapter.typingIndicatorShown != show) {
                adapter.typingIndicatorShown = show;
                if (show) {
                    // Both branches use messages.size() as the position, the index just past the
                    // last message.
                    adapter.a(adapter.messages.size(), 1);
                } else {
                    int size = adapter.messages.size();
                    adapter.d.a(size);
                }
            }
            // Runs even when the flag was already set.
            if (show) {

                final int lastIndex = adapter.getMessageCount() - 1;

                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisible = mLayoutManager.j();
                // Example: with 5 messages lastIndex is 4. If mLayoutManager.j() returns 4 and
                // that row's bottom is above the RecyclerView's bottom, recyclerView.a gets the
                // last adapter index. A result of -1 does the same, and any other value leaves the
                // list alone.
                if (lastVisible == lastIndex) {
                    int recyclerBottom = recyclerView.getBottom();
                    View lastView = mLayoutManager.a(lastVisible);
                    int viewBottom = lastView.getBottom();

                    if (viewBottom < recyclerBottom) {
                        recyclerView.a(adapter.getItemCount() - 1);
                    }
                } else if (lastVisible == -1) {
                    recyclerView.a(adapter.getItemCount() - 1);
                }
            }
        }
    }

    @Override
    public final void hideAttachmentButton() {
        notifyStatus(ToolbarItem.ATTACHMENT, false);
    }

    @Override
    public final void notifyMessagesChanged(int position, int itemCount) {
        // A change starting at 0 and covering every message goes to adapter.d.b(). Any partial
        // range goes to adapter.d.a with the same position and count.
        if (position == 0 && itemCount == adapter.getMessageCount()) {
            adapter.d.b();
        } else {
            adapter.d.a(position, itemCount);
        }
    }

    @Override
    public final void openUrl(String url) {
        Intent openUrl = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        openUrl.setData(uri);
        if (openUrl.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(openUrl);
        } else {
            // A URL with no handling app reuses the attachment error
            // NO_APPS_FOR_OPENING_ATTACHMENT.
            showError(AttachmentError.NO_APPS_FOR_OPENING_ATTACHMENT);
        }
    }

    @Override
    public final void showNewConversationButton() {
        notifyStatus(ToolbarItem.NEW_CONVERSATION, true);
    }

    @Override
    public final void handleLinkClick(String url) {
        // Clicks are dropped when no LinkListener was given.
        if (linkListener != null) {
            linkListener.openLink(url);
        }
    }

    @Override
    public final void hideNewConversationButton() {
        notifyStatus(ToolbarItem.NEW_CONVERSATION, false);
    }

    @Override
    public final void enableSendButton() {
        sendButton.setEnabled(true);
        // Alpha 255 is fully opaque and disableSendButton uses 64, so change these two values
        // together.
        sendButton.setAlpha(255);
        DrawableUtil.setEnabledColor(context, sendButton.getDrawable(), true);
    }

    @Override
    public final void disableSendButton() {
        sendButton.setEnabled(false);
        sendButton.setAlpha(64);
        DrawableUtil.setEnabledColor(context, sendButton.getDrawable(), false);
    }

    @Override
    public final void showLoadingView() {
        KeyboardUtil.hideKeyboard(context, messageInput);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public final void showBottomBar() {
        // Adds 12 dp of bottom padding to the list, converted to pixels and truncated to int.
        // hideBottomBar sets the padding back to 0.
        int pixels = (int) ScreenUtil.dpToPx(context, 12.0F);
        recyclerView.setPadding(0, 0, 0, pixels);
        bottomBarView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hideBottomBar() {
        recyclerView.setPadding(0, 0, 0, 0);
        bottomBarView.setVisibility(View.GONE);
    }

    @Override
    public final void showCsatSubmittedToast() {
        NoticeUtil.showMessage(rootView, context.getResources().getString(R.string.hs__csat_submit_toast), 0);
    }

    public final boolean isBottomBarVisible() {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both return false.
        return bottomBarView.getVisibility() == View.VISIBLE;
    }

}
