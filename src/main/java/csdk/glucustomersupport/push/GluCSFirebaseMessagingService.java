/*
 * Receives Firebase push messages for customer support. Creating the service installs Helpshift
 * through GluHelpshift. A received message whose data has origin "helpshift" is queued on the
 * Helpshift executor when the SDK is installed. Every non-null message is then also offered, by
 * reflection, to a marketing service's static handleMessage if that class is present.
 */
package csdk.glucustomersupport.push;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mbridge.msdk.config.dynamic.utils.image.e;

import csdk.glucustomersupport.impl.GluHelpshift;

import java.lang.reflect.Method;
import java.util.Map;

import helpshift.HelpshiftSdkManager;

import helpshiftlog.HelpshiftLogUtil;

public class GluCSFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * When FirebaseMessagingService is created, internal install Helpshift
     */
    @Override
    public void onCreate() {
        super.onCreate();
        GluHelpshift.internal_Install(this.getApplication());
    }

    /**
     * Token refreshes are not forwarded anywhere from here.
     */
    @Override
    public void onNewToken(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message != null) {
            Map<String, String> data = message.getData();
            String origin = data.get("origin");
            if (origin != null && origin.equals("helpshift") && HelpshiftSdkManager.isInstalled() && data.size() != 0) {
                HelpshiftLogUtil.log("Helpshift", "handlePush() is called.", null);
                HelpshiftSdkManager helpshiftSdkManager = HelpshiftSdkManager.INSTANCE;
                // The work is queued with runAsync, so this callback returns without waiting for
                // Helpshift to process the data.
                helpshiftSdkManager.executor.runAsync(new e(15, helpshiftSdkManager, data));
            }

            // Forward the message to the marketing module as well
            try {
                // If present, call csdk.glumarketing.GluMKTFirebaseMessagingService.handleMessage(Context, RemoteMessage)
                Class<?> gluMarketingClass = Class.forName("csdk.glumarketing.GluMKTFirebaseMessagingService");
                Method method = gluMarketingClass.getMethod("handleMessage", Context.class, RemoteMessage.class);
                // The target is static, hence the null receiver; Helpshift-origin messages are
                // passed on here as well.
                method.invoke(null, this, message);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // If class doesn't exist, ignore this
            } catch (Exception e) {
                // Exceptions thrown inside handleMessage arrive wrapped in
                // InvocationTargetException and are only printed here.
                e.printStackTrace();
            }
        }
    }
}
