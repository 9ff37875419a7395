/*
 * Shows the splash layout for one second, then opens the home screen for a remembered login or the
 * login screen otherwise, finishing itself either way so Back does not return to it.
 */
package com.ixvavex.busdriver.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.ixvavex.busdriver.R;

public class Act_Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.xml_splash);

        // Shared Preferences.
        SharedPreferences preferences = getSharedPreferences("BusDriverPreferences", MODE_PRIVATE);

        final String loginUserId = preferences.getString("userId", "").trim();
        final boolean isLogin = preferences.getBoolean("isLogin", false);

        // display the splash screnn
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both checks must pass: the isLogin flag is true and the stored userId is neither
                // empty nor "0". A missing key gives "" or false, which leads to login.
                if (isLogin && !loginUserId.equals("") && !loginUserId.equals("0")) {
                    Intent i = new Intent(Act_Splash.this, Act_Home.class);
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(Act_Splash.this, Act_Login.class);
                    startActivity(i);
                    finish();
                }
            }
        }, 1000); // 1Sec Splash
    }

}
