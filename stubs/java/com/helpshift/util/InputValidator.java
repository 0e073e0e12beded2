// Stand-in for the support desk SDK's input checks: domain name, platform id, property key.
package com.helpshift.util;

import java.util.regex.Pattern;

public class InputValidator {
    private static final Pattern DOMAIN = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+");
    private static final Pattern PLATFORM_ID = Pattern.compile("[A-Za-z0-9_-]+");

    public static boolean isValidDomain(String domain) {
        return domain != null && DOMAIN.matcher(domain).matches();
    }

    public static boolean isValidPlatformId(String platformId) {
        return platformId != null && PLATFORM_ID.matcher(platformId).matches();
    }

    public static boolean isValidPropertyKey(String key) {
        return key != null && !key.trim().isEmpty();
    }
}
