// Stand-in for the Adjust attribution SDK: the log level.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
