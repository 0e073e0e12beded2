// Stand-in for the Facebook SDK's GameRequestContent: who a game request goes to and what it says.
package com.facebook.share.model;

/**
 * Holds only recipients, message and data; the SDK class also carries a title, an action type and
 * filters.
 */
public final class GameRequestContent {
    private final String mTo;
    private final String mMessage;
    private final String mData;

    private GameRequestContent(Builder builder) {
        mTo = builder.mTo;
        mMessage = builder.mMessage;
        mData = builder.mData;
    }

    /** Recipient ids, comma-separated. */
    public String getTo() {
        return mTo;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getData() {
        return mData;
    }

    public static class Builder {
        private String mTo;
        private String mMessage;
        private String mData;

        public Builder setTo(String to) {
            mTo = to;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setData(String data) {
            mData = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
