/*
 * Drives a support form's Android widgets for an external FormView caller. The caller never
 * touches views. Validation results become error text on the TextInputLayouts, prefilled values go
 * into the edit texts with the cursor at the end, and visibility calls toggle the progress bar,
 * the name and email inputs and the attachment card. Focus changes are passed on as a field id and
 * a boolean to an optional FormCallback. FAQ, issue, contact-us and new-conversation events go
 * straight to the FaqListener. The class keeps no state beyond the view and listener references it
 * gets at construction.
 */
package com.helpshift.support.conversation;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.R;
import com.helpshift.common.attachment.Attachment;
import com.helpshift.conversation.form.FormView;
import com.helpshift.conversation.model.Issue;
import com.helpshift.support.file.FileSize;
import com.helpshift.support.form.FormCallback;
import com.helpshift.support.form.FormField;
import com.helpshift.support.util.AttachmentUtils;
import com.helpshift.support.util.BitmapUtil;
import com.helpshift.views.ToastHelper;

import java.util.ArrayList;
import java.util.Locale;

public final class ConversationFormView implements FormView {

    private final Context context;
    private final TextInputLayout descriptionLayout;
    private final TextInputEditText descriptionInput;
    private final TextInputLayout nameLayout;
    private final TextInputEditText nameInput;
    private final TextInputLayout emailLayout;
    private final TextInputEditText emailInput;
    private final ProgressBar progressBar;
    private final ImageView attachmentPreview;
    private final TextView attachmentName;
    private final TextView attachmentSize;
    private final CardView attachmentCard;
    private final ImageButton removeButton;
    private final View contentView;
    /**
     * Receives the FAQ, issue and button events; it is called without a null check, so it must be
     * non-null.
     */
    private final FaqListener listener;
    /**
     * May be null; notifyFormState checks it before each call, so focus notifications are then
     * dropped.
     */
    private final FormCallback formCallback;

    /**
     * Package-private, so only code in this package builds it. Apart from formCallback, each
     * argument is dereferenced later without a null check.
     */
    ConversationFormView(Context context, TextInputLayout descriptionLayout, TextInputEditText descriptionInput, TextInputLayout nameLayout, TextInputEditText nameInput, TextInputLayout emailLayout, TextInputEditText emailInput, ProgressBar progressBar, ImageView attachmentPreview, TextView attachmentName, TextView attachmentSize, CardView attachmentCard, ImageButton removeButton, View contentView, FaqListener listener, FormCallback formCallback) {
        this.context = context;
        this.descriptionLayout = descriptionLayout;
        this.descriptionInput = descriptionInput;
        this.nameLayout = nameLayout;
        this.nameInput = nameInput;
        this.emailLayout = emailLayout;
        this.emailInput = emailInput;
        this.progressBar = progressBar;
        this.attachmentPreview = attachmentPreview;
        this.attachmentName = attachmentName;
        this.attachmentSize = attachmentSize;
        this.attachmentCard = attachmentCard;
        this.removeButton = removeButton;
        this.contentView = contentView;
        this.listener = listener;
        this.formCallback = formCallback;
    }

    /**
     * getText returns a CharSequence; toString turns it into a plain String, dropping any styling
     * spans in the resource.
     */
    private String getStringById(int id) {
        return context.getText(id).toString();
    }

    private static void setLayoutError(final TextInputLayout layout, final CharSequence error) {
        // Set error enabled/disabled to add/remove space for layout
        layout.setErrorEnabled(!TextUtils.isEmpty(error));
        // A null error clears any message shown before.
        layout.setError(error);
    }

    @Override
    public final void setNameText(String text) {
        nameInput.setText(text);
        // Puts the cursor after the prefilled text so typing appends to it. A null text leaves the
        // field empty and the cursor at 0.
        nameInput.setSelection(nameInput.getText().length());
    }

    @Override
    public final void clearNameError() {
        setLayoutError(nameLayout, null);
    }

    @Override
    public final void showNameAndEmailFocus() {
        // Name and email focus are both reported under FormField.NAME, with true meaning shown.
        notifyFormState(FormField.NAME, true);
    }

    @Override
    public final void hideNameAndEmailFocus() {
        notifyFormState(FormField.NAME, false);
    }

    @Override
    public final void showInvalidEmailError() {
        // Shares its message resource with showInvalidEmailErrorAlt, so both show the same text.
        setLayoutError(emailLayout, getStringById(R.string.hs__invalid_email_error));
    }

    @Override
    public final void clearDescriptionError() {
        setLayoutError(descriptionLayout, null);
    }

    @Override
    public final void showInvalidLengthError() {
        setLayoutError(descriptionLayout, getStringById(R.string.hs__description_invalid_length_error));
    }

    @Override
    public final void focusEmailField() {
        notifyFormState(FormField.EMAIL, true);
    }

    @Override
    public final void showConversationStartedToast() {
        Toast toast = ToastHelper.makeText(context, R.string.hs__conversation_started_message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    @Override
    public final void showBlankNameError() {
        // Shows the same message as showBlankNameErrorAlt.
        setLayoutError(nameLayout, getStringById(R.string.hs__username_blank_error));
    }

    @Override
    public final void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onContactUsClicked() {
        listener.onContactUsClicked();
    }

    @Override
    public final void clearEmailError() {
        setLayoutError(emailLayout, null);
    }

    @Override
    public final void setDescriptionText(String message) {
        descriptionInput.setText(message);
        descriptionInput.setSelection(descriptionInput.getText().length());
    }

    @Override
    public final void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void hideNameAndEmailFields() {
        // Only the edit texts change visibility; their TextInputLayouts are left as they are.
        nameInput.setVisibility(View.GONE);
        emailInput.setVisibility(View.GONE);
    }

    @Override
    public final void showInvalidEmailErrorAlt() {
        setLayoutError(emailLayout, getStringById(R.string.hs__invalid_email_error));
    }

    @Override
    public final void showEmailHint() {
        // The hint goes on the edit text itself, not on its TextInputLayout.
        emailInput.setHint(getStringById(R.string.hs__email_required_hint));
    }

    @Override
    public final void setEmailText(String text) {
        emailInput.setText(text);
        emailInput.setSelection(emailInput.getText().length());
    }

    @Override
    public final void onFaqsLoaded(ArrayList faqs) {
        listener.onFaqsLoaded(faqs);
    }

    @Override
    public final void showNameAndEmailFields() {
        nameInput.setVisibility(View.VISIBLE);
        emailInput.setVisibility(View.VISIBLE);
    }

    @Override
    public final void showAttachment(String imagePath, String fileName, Long size) {
        // If decoding gives null, the method returns without touching any view, so the card keeps
        // whatever it showed before.
        Bitmap bitmap = BitmapUtil.decode(imagePath, -1);
        if(bitmap != null) {
            attachmentPreview.setImageBitmap(bitmap);
            // A null file name shows as blank, not as the text "null".
            attachmentName.setText(fileName == null ? "" : fileName);

            // With a null size the label is set to empty, which clears a size left from an earlier
            // attachment.
            String fileSize = "";
            if (size != null) {
                FileSize fileSizeHelper = new FileSize(size);
                // Only the " MB" unit keeps one decimal. A value of 2.345 gives "2.3 MB", while
                // any other unit is rounded to a whole number, so 512.6 becomes "513" plus that
                // unit. Locale.US keeps '.' as the decimal mark on every device.
                fileSize = fileSizeHelper.unit.equals(" MB") ? String.format(Locale.US, "%.1f", fileSizeHelper.value) + fileSizeHelper.unit :
                        String.format(Locale.US, "%.0f", fileSizeHelper.value) + fileSizeHelper.unit;
            }
            attachmentSize.setText(fileSize);

            // The same three views are hidden again by hideAttachment, so both methods must change
            // together.
            attachmentPreview.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.VISIBLE);
            attachmentCard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onNewConversationClicked() {
        listener.onNewConversationClicked();
    }

    @Override
    public final void hideAttachment() {
        attachmentCard.setVisibility(View.GONE);
        attachmentPreview.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
    }

    @Override
    public final void showAttachmentPreview(Attachment attachment) {
        // The preview is built by AttachmentUtils from the stored root content view.
        AttachmentUtils.showAttachmentPreview(attachment, contentView);
    }

    private void notifyFormState(int focusedField, boolean state) {
        if (formCallback != null) {
            formCallback.notifyFormState(focusedField, state);
        }
    }

    @Override
    public final void unfocusEmailField() {
        notifyFormState(FormField.EMAIL, false);
    }

    @Override
    public final void showInvalidDescriptionError() {
        setLayoutError(descriptionLayout, getStringById(R.string.hs__invalid_description_error));
    }

    @Override
    public final void showDescriptionError() {
        setLayoutError(descriptionLayout, getStringById(R.string.hs__conversation_detail_error));
    }

    @Override
    public final void showBlankNameErrorAlt() {
        setLayoutError(nameLayout, getStringById(R.string.hs__username_blank_error));
    }

    @Override
    public final void onIssueSelected(Issue issue) {
        listener.onIssueSelected(issue);
    }
}
