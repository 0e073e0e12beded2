/*
 * Acts as a pass-through entry screen that immediately opens the Golf activity and then closes
 * itself.
 */
package com.solneren.android.core;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.solneren.golf.android.Golf;

public class PDSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, Golf.class);
        startActivity(intent);
        // Closing here keeps the Back button from returning to this blank screen.
        finish();
    }
}
