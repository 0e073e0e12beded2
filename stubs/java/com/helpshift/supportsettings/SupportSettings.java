// Stand-in for the support desk SDK's module settings type.
package com.helpshift.supportsettings;

public class SupportSettings {
}
