/*
 * Application class that enables multidex when its base context attaches, then on creation
 * installs Helpshift and creates the Branch auto instance.
 */
package com.solneren.android.core;

import android.content.Context;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.solneren.android.thirdparty.PDHelpshift;

import io.branch.referral.Branch;

public class PDApplication extends MultiDexApplication {

    public void customAppMethod() {
    }

    protected void initSingletons() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Helpshift is installed with keys from the native parameter table before Branch.getAutoInstance runs.
        PDHelpshift.Install(this, PDNativeMethods.getPARAMString("PARAM_HELPSHIFT1"), "studio.helpshift.example", PDNativeMethods.getPARAMString("PARAM_AND_HELPSHIFT"));
        Branch.getAutoInstance(this);
    }
}
