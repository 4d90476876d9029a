package de.evrinia.physiksammlung.activites;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import de.evrinia.physiksammlung.R;

public class SplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    /**
     * Night mode is set before super.onCreate so the theme applies to the first inflation. Any
     * other stored value falls back to light.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Manually force our theme
        SharedPreferences prefs = getSharedPreferences("Physiksammlung", MODE_PRIVATE);
        if (prefs.getString("theme", "light").contentEquals("dark")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (prefs.getString("theme", "light").contentEquals("auto")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Clearing "index" makes MainActivity open on the start tab (its default 1) after a cold
        // start through the splash.
        prefs.edit().remove("index").apply();
        prefs.edit().remove("category").apply();
        prefs.edit().remove("color").apply();

        // finish() after starting MainActivity keeps the splash off the back stack.
        handler.postDelayed(() -> {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }, 3000);
    }

    // A splash that is left or rotated before its delay is over starts nothing.
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
