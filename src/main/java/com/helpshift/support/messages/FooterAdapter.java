/*
 * Holds the context and an optional listener for the conversation footer, and defines the holder
 * that caches the footer's views. FooterHolder turns a new-conversation click and a submitted
 * satisfaction rating into calls on the outer adapter's listener, so all footer holders share
 * whichever listener is set at the time of the event.
 */
package com.helpshift.support.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.widget.CSATView;

public final class FooterAdapter {

    public Context context;

    public FooterAdapter(Context context) {
        this.context = context;
    }

    public interface FooterListener {
        void onNewConversationClicked();
        void onCsatSubmitted(int rating, String feedback);
    }

    /**
     * Public and may be null; while it is null, footer clicks and rating submissions are dropped.
     */
    public FooterListener listener;

    public final class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CSATView.CSATListener {
        public final View itemView;
        public final TextView footerMessageText;
        public final LinearLayout newConversationLayout;
        public final Button newConversationButton;
        public final CSATView csatView;
        public final View issueArchivalMessageView;

        public FooterHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            footerMessageText = (TextView) itemView.findViewById(R.id.footer_message);
            newConversationLayout = (LinearLayout) itemView.findViewById(R.id.hs__new_conversation);
            newConversationButton = (Button) itemView.findViewById(R.id.hs__new_conversation_btn);
            csatView = (CSATView) itemView.findViewById(R.id.csat_view_layout);
            issueArchivalMessageView = itemView.findViewById(R.id.issue_archival_message_view_stub);
        }

        /**
         * The clicked view is not checked, so any view that registers this holder as its click
         * listener triggers the new-conversation callback.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onNewConversationClicked();
            }
        }

        /**
         * Receives the rating from the CSATView through CSATListener and passes rating and
         * feedback through unchanged.
         */
        @Override
        public void onRatingSubmitted(int rating, String feedback) {
            if (listener != null) {
                listener.onCsatSubmitted(rating, feedback);
            }
        }
    }

}
