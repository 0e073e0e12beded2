// Stand-in for the support module's actions: keeps install data, push token and intents; each screen is the support activity started with the action's name, id and config.
package com.helpshift.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.helpshift.support.activities.ParentActivity;
import com.helpshift.util.InputValidator;
import com.helpshift.util.ValueUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SupportActions {
    /** Screen options: the contact-us choices (named as the newer wrapper in this repo names them). */
    public static class Options {
        public static final String ALWAYS = "ALWAYS";
        public static final String AFTER_VIEWING_FAQS = "AFTER_VIEWING_FAQS";
    }

    public static volatile Application application;
    public static volatile String domain;
    public static volatile String appId;
    public static volatile String apiKey;
    public static volatile Map<String, Object> config;
    public static volatile String pushToken;
    public static volatile String processId;
    public static final List<Intent> pushIntents = new CopyOnWriteArrayList<>();

    public static void initialize(Application application, String domain, String appId, String apiKey) {
        SupportActions.application = application;
        SupportActions.domain = domain;
        SupportActions.appId = appId;
        SupportActions.apiKey = apiKey;
    }

    public static void initializeWithConfig(Application application, String domain, String appId, String apiKey, Map<String, Object> map) {
        initialize(application, domain, appId, apiKey);
        config = map != null ? new HashMap<>(map) : null;
    }

    public static boolean validateKeys(String domain, String appId, String apiKey) {
        return !ValueUtils.isEmpty(apiKey) && InputValidator.isValidDomain(domain) && InputValidator.isValidPlatformId(appId);
    }

    public static void handleIntent(Context context, Intent intent) {
        pushIntents.add(intent);
    }

    public static void handlePushToken(Context context, String token) {
        pushToken = token;
    }

    public static void processInBackground(String id) {
        processId = id;
    }

    public static void processInBackgroundWithSettings(String id, Options settings) {
        processId = id;
    }

    public static void openSupportWithMap(Activity activity, Map map) {
        show(activity, "openSupportWithMap", null, map);
    }

    public static void openSupportWithConfig(Activity activity, Map map) {
        show(activity, "openSupportWithConfig", null, map);
    }

    public static void showHelp(Activity activity) {
        show(activity, "showHelp", null, null);
    }

    public static void showSection(Activity activity, String sectionId) {
        show(activity, "showSection", sectionId, null);
    }

    public static void showSectionById(Activity activity, String sectionId) {
        show(activity, "showSectionById", sectionId, null);
    }

    public static void showSectionWithParams(Activity activity, String sectionId, Map map) {
        show(activity, "showSectionWithParams", sectionId, map);
    }

    public static void showSingleFAQWithConfig(Activity activity, String questionId, Map map) {
        show(activity, "showSingleFAQWithConfig", questionId, map);
    }

    /** Starts the support screen; extras "action" (which call opened it), "id" (section or question) and "config". */
    @SuppressWarnings("unchecked")
    private static void show(Activity activity, String action, String id, Map map) {
        Intent intent = new Intent(activity, ParentActivity.class);
        intent.putExtra("action", action);
        if (id != null) {
            intent.putExtra("id", id);
        }
        if (map != null) {
            intent.putExtra("config", new HashMap<String, Object>(map));
        }
        activity.startActivity(intent);
    }
}
