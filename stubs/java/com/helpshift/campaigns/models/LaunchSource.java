// Stand-in for the campaigns SDK's screen launch sources (the inbox runnables pass 2 and 3 themselves).
package com.helpshift.campaigns.models;

public class LaunchSource {
    public enum Values {
        NOTIFICATION(1);

        private final int value;

        Values(int value) { this.value = value; }

        public int intValue() { return value; }
    }
}
