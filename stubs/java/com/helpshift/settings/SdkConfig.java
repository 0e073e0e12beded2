// Stand-in for the support desk SDK's install configuration: the values initialization sets, kept in fields and in the store.
package com.helpshift.settings;

public class SdkConfig {
    public final StorageHolder.Storage storage;
    public volatile String apiKey;
    public volatile String domainName;
    public volatile String platformId;
    public volatile Boolean enableInboxPolling;
    public volatile Boolean disableNotifications;
    public volatile Integer notificationSound;
    public volatile Integer notificationIcon;
    public volatile Integer largeNotificationIcon;
    public volatile String campaignsNotificationChannelId;
    public volatile String font;
    public volatile Integer screenOrientation;
    public volatile Boolean disableHelpshiftBranding;
    public volatile Boolean disableAnimations;

    SdkConfig(StorageHolder.Storage storage) {
        this.storage = storage;
    }

    /** True once an api key, domain and platform id have been stored. */
    public boolean isConfigured() {
        return storage.get("apiKey") != null && storage.get("domainName") != null && storage.get("platformId") != null;
    }

    public void setFont(String font) {
        this.font = font;
        storage.set("font", font);
    }

    public void setScreenOrientation(Integer screenOrientation) {
        this.screenOrientation = screenOrientation;
        storage.set("screenOrientation", screenOrientation);
    }

    public void setDisableHelpshiftBranding(Boolean disableHelpshiftBranding) {
        this.disableHelpshiftBranding = disableHelpshiftBranding;
        storage.set("disableHelpshiftBranding", disableHelpshiftBranding);
    }

    public void setDisableAnimations(Boolean disableAnimations) {
        this.disableAnimations = disableAnimations;
        storage.set("disableAnimations", disableAnimations);
    }
}
