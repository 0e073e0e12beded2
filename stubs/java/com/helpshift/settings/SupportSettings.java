// Stand-in for the support module's settings type; the support bridge hands none out.
package com.helpshift.settings;

public class SupportSettings {
}
