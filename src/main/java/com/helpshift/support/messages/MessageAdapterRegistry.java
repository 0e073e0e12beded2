/*
 * Builds one adapter per message view type up front and looks them up by the integer value of each
 * MessageType, alongside a single footer adapter and option adapter. A RecyclerView adapter can
 * pass its item view type to getAdapter and then call createViewHolder or bindViewHolder on the
 * result.
 */
package com.helpshift.support.messages;

import android.content.Context;
import android.util.SparseArray;

public final class MessageAdapterRegistry {
    public FooterAdapter footerAdapter;
    public OptionAdapter optionAdapter;
    private SparseArray<MessageAdapter> adapters;

    public MessageAdapterRegistry(Context context) {
        adapters = new SparseArray<>();
        adapters.put(MessageType.ADMIN_TEXT_MESSAGE.value, new AdminTextAdapter(context));
        adapters.put(MessageType.USER_TEXT_MESSAGE.value, new UserTextAdapter(context));
        adapters.put(MessageType.USER_SCREENSHOT_ATTACHMENT.value, new ScreenshotStatusAdapter(context));
        adapters.put(MessageType.ADMIN_ATTACHMENT_IMAGE.value, new AttachmentImageAdapter(context));
        adapters.put(MessageType.ADMIN_ATTACHMENT_GENERIC.value, new AttachmentGenericAdapter(context));
        adapters.put(MessageType.REQUESTED_APP_REVIEW.value, new ReviewRequestAdapter(context));
        adapters.put(MessageType.ACCEPTED_APP_REVIEW.value, new AcceptedReviewAdapter(context));
        adapters.put(MessageType.CONFIRMATION_REJECTED.value, new ConfirmationRejectedAdapter(context));
        adapters.put(MessageType.ADMIN_REQUEST_ATTACHMENT.value, new AdminScreenshotRequestAdapter(context));
        // Reopen requests reuse the agent text renderer but get their own instance, so a listener
        // set on the ADMIN_TEXT_MESSAGE adapter does not reach this one.
        adapters.put(MessageType.REQUEST_FOR_REOPEN.value, new AdminTextAdapter(context));

        footerAdapter = new FooterAdapter(context);
        optionAdapter = new OptionAdapter(context);
    }

    public final MessageAdapter getAdapter(int itemViewType) {
        // Returns null for a view type with no registered adapter.
        return adapters.get(itemViewType);
    }
}
