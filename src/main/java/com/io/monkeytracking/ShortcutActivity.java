/*
 * Relays the add-address app shortcut: it launches MainActivity with a route extra of "add", which
 * MainActivity pushes to the page router. It finishes itself whatever the action, and launches
 * nothing for any other action.
 */
package com.io.monkeytracking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

public class ShortcutActivity extends Activity {
    private static final String MY_PREFS_NAME = "MonkeyTrackingPrefs";
    private static final String ADD_ADDRESS = "android.intent.action.ADD_ADDRESS";

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        Intent intent = new Intent(this, MainActivity.class);
        // With both flags, a running MainActivity gets the route through onNewIntent instead of a
        // new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();

        String action = getIntent().getAction();

        if(ADD_ADDRESS.equals(action)) {
            editor.apply();
            bundle.putString("route", "add");
            intent.putExtras(bundle);
            startActivity(intent);
        }
        finish();
    }
}
