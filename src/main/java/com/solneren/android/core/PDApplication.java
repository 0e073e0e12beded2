package com.solneren.android.core;

import android.content.Context;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.solneren.android.thirdparty.PDHelpshift;

import io.branch.referral.d_2;

public class PDApplication extends MultiDexApplication {

    public void customAppMethod() {
    }

    protected void initSingletons() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs as soon as the base context is attached, before any onCreate work.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Helpshift is installed with keys from the native parameter table before d_2.c runs.
        PDHelpshift.Install(this, PDNativeMethods.getPARAMString("PARAM_HELPSHIFT1"), "studio.helpshift.example", PDNativeMethods.getPARAMString("PARAM_AND_HELPSHIFT"));
        d_2.c(this);
    }
}
