// Stand-in for the support module's screen config, built by its Builder.
package com.helpshift.support;

public class SupportConfig {
    public final Metadata customMetadata;
    public final String enableContactUs;

    SupportConfig(Metadata customMetadata, String enableContactUs) {
        this.customMetadata = customMetadata;
        this.enableContactUs = enableContactUs;
    }

    /** Builder: the user metadata, the contact-us choice, build(). */
    public static class Builder {
        /** Set by the caller; no caller shows what it means, so the config does not carry it. */
        public boolean a;
        public Metadata customMetadata;
        private String contactUs;

        public Builder setEnableContactUs(String contactUsMode) {
            contactUs = contactUsMode;
            return this;
        }

        public SupportConfig build() {
            return new SupportConfig(customMetadata, contactUs);
        }
    }
}
