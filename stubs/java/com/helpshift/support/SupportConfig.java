// Stand-in for the support module's screen config, built by its builder (a_2, members as its caller names them).
package com.helpshift.support;

public class SupportConfig {
    public final Metadata customMetadata;
    public final String enableContactUs;

    SupportConfig(Metadata customMetadata, String enableContactUs) {
        this.customMetadata = customMetadata;
        this.enableContactUs = enableContactUs;
    }

    /** Builder: b the user metadata, a(mode) the contact-us choice, a() builds. */
    public static class a_2 {
        /** Set by the caller; no caller shows what it means, so the config does not carry it. */
        public boolean a;
        public Metadata b;
        private String contactUs;

        public a_2 a(String contactUsMode) {
            contactUs = contactUsMode;
            return this;
        }

        public SupportConfig a() {
            return new SupportConfig(b, contactUs);
        }
    }
}
