/*
 * Sends cross-promotion target-app checks over an event bus and tracks which placements the
 * answers block, for one named ads-manager instance. The constructor builds an instance-specific
 * channel and handler name. subscribe must run before onDestroy or
 * loadAdOnCrossPromoTargetAppCheck, because both use the bus and token it stores.
 * loadAdOnCrossPromoTargetAppCheck publishes a request, and handleEvent takes the matching
 * response. It records or clears the block for that placement and then calls the directLoad hook,
 * whose default does nothing.
 */
package csdk.gluads.eventbus;

import androidx.annotation.Nullable;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GluAdsManagerEventHandler implements GluEventBus.IEventHandler
{
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    private static final String PREFIX_CHANNEL = "#csdk.gluAdsManager";
    private static final String CHANNEL_GLUCENTRALSERVICES = "#csdk.gluCentralServices";
    private static final String PREFIX_HANDLER = "@csdk.gluAdsManager";

    private String mChannel;
    private String mHandler;
    private Object mToken;

    private ConcurrentHashMap mCrossPromotionsBlocked;
    private GluEventBus mEventBus;

    public GluAdsManagerEventHandler(String instanceName)
    {
        mChannel = PREFIX_CHANNEL + instanceName;
        mHandler = PREFIX_HANDLER + instanceName;
        // Placeholder until subscribe replaces it with the token the bus returns; that token is
        // used for publishing and unsubscribing.
        mToken = GluEventBus.GLOBAL_TOKEN;

        // Used as a set of blocked placement names: values are always true and only the key set is
        // read.
        mCrossPromotionsBlocked = new ConcurrentHashMap<String, Boolean>();
    }

    public void subscribe(GluEventBus eventBus)
    {
        mEventBus = eventBus;
        // Listens only on this instance's own channel, so each named instance receives just its
        // own responses.
        mToken = eventBus.subscribe(GluEventBus.GLOBAL_TOKEN,mHandler,Arrays.asList(mChannel) , this);
    }

    public void onDestroy()
    {
        mEventBus.unsubscribe(mToken);
    }

    /**
     * Called after every cross-promo response that names a placement, blocked or not; a subclass
     * can override it to load the ad.
     */
    public void directLoad(String placementName, @Nullable Map<String, Object> extra) {
        // no-op by default
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String handlerTopic, GluEventBus.Event event)
    throws Exception
    {
        if(mChannel.equals(event.channel))
        {
            switch(event.action)
            {
                case "responseCrossPromoTargetAppCheck":
                    String placementName = ConfigUtil.getString(event.data, "placementName", null);
                    Map<String, Object> extra = ConfigUtil.getMap(event.data, "extra", null);
                    // The match is case-insensitive, and a missing status defaults to "", which
                    // counts as not blocked and clears any earlier block.
                    boolean isBlocked = ConfigUtil.getString(event.data, "status", "").equalsIgnoreCase("blocked");
                    mLog.d("GluAds: responseCrossPromoTargetAppCheck", event.data.toString());
                    // A response without a placement name changes nothing and triggers no load.
                    if(placementName != null){
                        if (isBlocked){
                            mCrossPromotionsBlocked.put(placementName, true);
                        }else{
                            mCrossPromotionsBlocked.remove(placementName);
                        }
                        // The map is updated first, so an override of directLoad can already
                        // consult isCrossPromoBlocked for this placement.
                        directLoad(placementName, extra);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    public boolean isCrossPromoBlocked(String placementName){
        return mCrossPromotionsBlocked.keySet().contains(placementName);
    }

    public void loadAdOnCrossPromoTargetAppCheck(String placementName, String campaignName, @Nullable Map<String, Object> extra){
        Map<String, Object> data = Common.createMap();
        data.put("placementName", placementName);
        data.put("campaignName", campaignName);

        if (extra != null){
            data.put( "extra", extra);
        }

        // The request carries this instance's channel, the one handleEvent listens on for
        // responseCrossPromoTargetAppCheck.
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_GLUCENTRALSERVICES, "requestCrossPromoTargetAppCheck", mChannel, data));
    }
}
