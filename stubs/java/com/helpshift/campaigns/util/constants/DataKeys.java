// Stand-in for the campaigns SDK's data keys: the device property key for the device id.
package com.helpshift.campaigns.util.constants;

public class DataKeys {
    public static class Device {
        public static final String DEVICE_ID = "device_id";
    }
}
