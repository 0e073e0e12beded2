// Stand-in for the campaigns SDK's provider that the core module is given at initialization; nothing is asked of it here.
package com.helpshift.campaigns.providers;

public class CampaignsProviderImpl {
}
