/*
 * Starts whichever activity the package manager reports as the app's launch intent, so tests
 * follow the manifest rather than naming MainActivity. launch is also the setup step of the other
 * test class, and start prints what the launched activity loaded and whether its bridge is
 * present.
 */
package com.io.monkeytracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric, its host here, as the launcher does: the MAIN/LAUNCHER activity
 * of the manifest. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the manifest's component and must be an Activity
        // subclass, or asSubclass throws.
        Class<? extends Activity> activity = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so its WebView has been set
        // up before the caller inspects it.
        return Robolectric.buildActivity(activity, main).setup();
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity activity = launch().get();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webview));
        System.out.println("Started " + activity.getClass().getName() + ", its WebView loading " + page.getLastLoadedUrl()
                + ", bridge AndroidMessager " + (page.getJavascriptInterface("AndroidMessager") != null ? "registered" : "missing"));
    }
}
