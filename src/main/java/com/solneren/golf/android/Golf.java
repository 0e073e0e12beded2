package com.solneren.golf.android;

import android.os.Bundle;

import com.solneren.android.core.PDMainActivity;

/**
 * The game activity. It names itself as the class that a reboot relaunches.
 */
public class Golf extends PDMainActivity
{
    @Override
    protected void onCreate(Bundle b) {
        SetGameActivityClass(Golf.class);
        super.onCreate(b);
    }
}
