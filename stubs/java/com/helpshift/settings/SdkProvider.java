// Stand-in for the support desk SDK's provider singleton: its storage holder and the configuration kept in that storage.
package com.helpshift.settings;

public class SdkProvider {
    public static final class Holder {
        public static final SdkProvider instance = new SdkProvider();
    }

    public final StorageHolder storageHolder = new StorageHolder();
    public final SdkConfig config = new SdkConfig(storageHolder.storage);
}
