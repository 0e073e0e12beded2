// Stand-in for the IronSource ads SDK: the offerwall manager (placements, logger, initialised flag, adapter).
package com.ironsource.b;

import android.app.Activity;

import com.ironsource.b.d.c_2;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

public class n implements a_2 {
    /** The placement name last asked for. */
    public String g_3;
    public final k.Configuration e_3;
    public final c_2 c;
    /** True once the offerwall is initialised. */
    public final AtomicBoolean d = new AtomicBoolean();
    /** The adapter that shows the offerwall. */
    public final b_2 a;
    public final Settings f = new Settings();
    public Activity activity;

    n(k.Configuration configuration, c_2 logger, b_2 adapter) {
        e_3 = configuration;
        c = logger;
        a = adapter;
    }

    @Override
    public void a(Activity activity) {
        this.activity = activity;
    }

    /** The settings handed to the adapter with each show. */
    public static final class Settings {
        public final JSONObject c = new JSONObject();
    }
}
