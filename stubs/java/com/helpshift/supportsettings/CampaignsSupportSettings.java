// Stand-in for the campaigns module's settings; nothing is read from it here.
package com.helpshift.supportsettings;

public class CampaignsSupportSettings extends SupportSettings {
}
