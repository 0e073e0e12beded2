// Stand-in for the support desk SDK's provider registry: holds the campaigns provider once installed.
package com.helpshift.providers;

import com.helpshift.campaigns.providers.CampaignsProviderImpl;

public class Providers {
    public static volatile CampaignsProviderImpl campaignsProvider;
}
