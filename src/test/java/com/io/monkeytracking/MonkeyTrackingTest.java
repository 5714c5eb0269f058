/*
 * Robolectric tests that drive the running MainActivity the way its users do and check what the
 * page and the system receive. Each test starts from a freshly launched activity, and its WebView
 * shadow is the main probe, through the last loaded URL and the last evaluated script. The helpers
 * mimic the outside: post calls the page bridge, receive feeds the push service a message, and tap
 * delivers a notification's intent back into the activity. The notification manager, the service
 * and the preferences are shared by the helpers and the assertions within a test, since JUnit
 * builds a new instance per test.
 */
package com.io.monkeytracking;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.messaging.RemoteMessage;
import com.io.monkeytracking.Constants.ConstantScript;
import com.io.monkeytracking.Constants.ConstantURL;
import com.notbytes.barcode_reader.BarcodeReaderActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MonkeyTrackingTest {

    /**
     * Namespace of the android: attributes read from the shortcuts XML resource in the shortcut
     * test.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    /**
     * The tests read userToken from this file, so its name must match the one the app writes to.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MonkeyTrackingPrefs", Context.MODE_PRIVATE);
    /**
     * Kept so later intents can be handed to the same activity with newIntent instead of starting
     * a new one.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;
    private ShadowWebView page;

    @Before
    public void launch() throws ClassNotFoundException {
        controller = StartApp.launch();
        activity = (MainActivity) controller.get();
        page = shadowOf(activity.webView);
    }

    // the page's message to the AndroidMessager bridge
    private void post(String message) throws Exception {
        // The bridge object is looked up by the name it was registered under, and its method is
        // reached by reflection because its class is not visible here.
        Object bridge = page.getJavascriptInterface("AndroidMessager");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // Lets invoke succeed even when the bridge class or its method is not public.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message);
    }

    // a push message handed to the service as Firebase hands it; returns the one notification it posts
    private Notification receive(String type, String id) {
        // Clears earlier notifications so that the size check below counts only the one this
        // message posts.
        manager.cancelAll();
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("type", type);
        data.putString("title", "Title");
        data.putString("body", "Body");
        data.putString("coin", "zest");
        service.onMessageReceived(new RemoteMessage(data));
        // Fails the calling test if a message type posts no notification or more than one.
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0);
    }

    private static Intent intentOf(PendingIntent pendingIntent) {
        // Reads the intent a PendingIntent wraps without sending it.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    // a tap on a notification: its intent reaches the running MainActivity
    private String tap(PendingIntent tapped) throws Exception {
        // send records the activity start; the next line pops that intent and delivers it to the
        // running activity as a new intent, so the returned script is the tap's effect.
        tapped.send();
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return page.getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsTheSiteWithTheBridge() {
        assertNull(activity.getSupportActionBar());
        assertEquals(ConstantURL.ROOT_URL, page.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertNotNull(page.getJavascriptInterface("AndroidMessager"));
    }

    @Test
    public void qrScanHandsTheRawValueToThePage() throws Exception {
        post("qrcode");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeReaderActivity.class.getName(), scan.intent.getComponent().getClassName());
        // MainActivity is expected to ask for the scan under request code 12.
        assertEquals(12, scan.requestCode);

        // A cancelled scan with no data must leave the page untouched.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertNull(page.getLastEvaluatedJavascript());

        Barcode barcode = new Barcode();
        // The double quote checks escaping: the raw value zest:a"b must reach the page as the
        // JSON-style literal "zest:a\"b".
        barcode.rawValue = "zest:a\"b";
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE, barcode));
        assertEquals("window.qrChange(\"zest:a\\\"b\");", page.getLastEvaluatedJavascript());
    }

    @Test
    public void loginSubscribesThePushTokenWithTheUserToken() throws Exception {
        // The token arrives percent-encoded; the assertions below expect push:1 in local storage
        // and push%3A1 in the request body.
        service.onNewToken("push%3A1");
        String[] received = new String[2];
        CountDownLatch done = new CountDownLatch(1);
        // Port 0 makes the server pick a free port on the loopback address, read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/subscription", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Authorization");
            received[1] = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // Counting down after both fields are written makes them visible to the test thread
            // once await returns.
            done.countDown();
        });
        server.start();
        ConstantURL.API_SUBSCRIPTIONS = "http://localhost:" + server.getAddress().getPort() + "/api/subscription";
        try {
            post("login:JWT a%20b");
            // The subscription request is sent off the test thread, so the test waits up to 10
            // seconds and fails if it never arrives.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so the port is released even when the wait fails.
            server.stop(0);
        }
        assertEquals("JWT a%20b", prefs.getString("userToken", null));
        assertEquals("localStorage.setItem('GCMToken','push:1')", page.getLastEvaluatedJavascript());
        // The stored token keeps %20, but the header carries it decoded as a space.
        assertEquals("JWT a b", received[0]);
        assertEquals("&new=push%3A1&deviceName=" + Build.DEVICE, received[1]);
    }

    @Test
    public void logoutRemovesTheUserToken() throws Exception {
        // commit writes synchronously, so the token is in place before logout runs.
        prefs.edit().putString("userToken", "JWT a").commit();
        post("logout");
        assertFalse(prefs.contains("userToken"));
    }

    @Test
    public void finishedPageGetsTheStoredPushToken() {
        page.getWebViewClient().onPageFinished(activity.webView, ConstantURL.ROOT_URL);
        // With no push token stored yet, a finished page gets no script.
        assertNull(page.getLastEvaluatedJavascript());

        service.onNewToken("a%3Ab");
        page.getWebViewClient().onPageFinished(activity.webView, ConstantURL.ROOT_URL);
        assertEquals("localStorage.setItem('GCMToken','a:b')", page.getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackInThePageElseLeaves() {
        page.pushEntryToHistory(ConstantURL.ROOT_URL);
        page.pushEntryToHistory(ConstantURL.ROOT_URL + "add");
        // With two history entries the shadow can go back, so the first press calls goBack and the
        // activity stays.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After that goBack only one entry is left, so canGoBack is false and the press finishes
        // the activity without another goBack.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newPushTokenIsStoredDecoded() throws Exception {
        // Before any token arrives, the stored value reads as empty.
        assertEquals("empty", MyFirebaseMessagingService.getPushToken(app));
        service.onNewToken("a%3Ab");
        assertEquals("a:b", MyFirebaseMessagingService.getPushToken(app));
    }

    @Test
    public void pushMessagePostsANotificationForItsType() {
        Notification masternodes = receive("masternodes", "m1");
        assertEquals("Title", masternodes.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", masternodes.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Body", masternodes.extras.getString(Notification.EXTRA_BIG_TEXT));
        // The channel takes the message id as its id and the title as its name.
        assertEquals("m1", masternodes.getChannelId());
        assertEquals("Title", manager.getNotificationChannel("m1").getName());
        assertTrue((masternodes.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent address = intentOf(masternodes.contentIntent);
        assertEquals("address", address.getStringExtra("click"));
        assertEquals("m1", address.getStringExtra("id"));
        assertEquals("zest", address.getStringExtra("coin"));
        // The id in the tap intent must be the one the notification was posted under, so the
        // activity can cancel exactly this notification.
        int notificationId = address.getIntExtra("notificationId", 0);
        assertSame(masternodes, notifications.getNotification(notificationId));
        assertEquals(2, masternodes.actions.length);
        assertEquals(app.getString(R.string.showAddress), masternodes.actions[0].title);
        assertEquals("Masternodes Overview", masternodes.actions[1].title);
        Intent overview = intentOf(masternodes.actions[1].actionIntent);
        assertEquals("masternodes", overview.getStringExtra("click"));
        assertEquals("masternodes", overview.getStringExtra("type"));
        assertEquals("m1", overview.getStringExtra("id"));
        assertEquals("zest", overview.getStringExtra("coin"));
        assertEquals(notificationId, overview.getIntExtra("notificationId", 0));

        // The addresses type gets only the show-address action.
        assertEquals(1, receive("addresses", "a1").actions.length);

        Notification poll = receive("polls", "p1");
        assertEquals("poll", intentOf(poll.contentIntent).getStringExtra("click"));
        assertNull(poll.actions);

        Notification other = receive("Other", "o1");
        assertEquals(MainActivity.class.getName(), intentOf(other.contentIntent).getComponent().getClassName());
        // Unknown types open MainActivity with no extras, so a tap steers nothing.
        assertNull(intentOf(other.contentIntent).getExtras());
        assertNull(other.actions);
    }

    @Test
    public void notificationTapsSteerThePageAndCancelTheNotification() throws Exception {
        // The single quote in the id is carried through the ADDRESS_DETAIL escaping into the
        // evaluated script.
        Notification masternodes = receive("masternodes", "m'1");
        assertEquals(ConstantScript.ADDRESS_DETAIL("m'1", "zest"), tap(masternodes.contentIntent));
        // Handling the tap cancels the notification it came from.
        assertEquals(0, notifications.size());
        // The overview action still works after its notification was cancelled, because the
        // PendingIntent outlives it.
        assertEquals(ConstantScript.MASTERNODES, tap(masternodes.actions[1].actionIntent));
        assertEquals(ConstantScript.POLL, tap(receive("polls", "p1").contentIntent));

        // a tap while the app is not running starts it, and the loaded page is steered
        receive("polls", "p2").contentIntent.send();
        MainActivity started = Robolectric.buildActivity(MainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(started.webView).getWebViewClient().onPageFinished(started.webView, ConstantURL.ROOT_URL);
        assertEquals(ConstantScript.POLL, shadowOf(started.webView).getLastEvaluatedJavascript());
        assertEquals(0, notifications.size());
    }

    @Test
    public void addAddressShortcutPushesTheAddRoute() throws Exception {
        // the shortcut's intent, as the launcher reads it from MainActivity's manifest entry
        int shortcuts = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class),
                PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts");
        XmlResourceParser xml = app.getResources().getXml(shortcuts);
        // Moves the parser to the first intent element, whose attributes describe what the
        // launcher would start.
        while (!"intent".equals(xml.getName())) {
            xml.next();
        }
        // Rebuilds the launcher's intent from the action, targetPackage and targetClass
        // attributes.
        Intent shortcut = new Intent(xml.getAttributeValue(ANDROID, "action"))
                .setClassName(xml.getAttributeValue(ANDROID, "targetPackage"), xml.getAttributeValue(ANDROID, "targetClass"));
        assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());

        ShortcutActivity shortcutActivity = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        // ShortcutActivity is expected to forward to MainActivity and finish at once.
        Intent toMain = shadowOf(shortcutActivity).getNextStartedActivity();
        assertTrue(shortcutActivity.isFinishing());
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // Delivers the forwarded intent to the running activity, which must push the add route.
        controller.newIntent(toMain);
        assertEquals("$nuxt.$router.push(\"add\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void addressDetailEscapesQuotesAndBackslashes() {
        // Each single quote becomes \' and each backslash \\ inside the quoted params: the id a'b\
        // becomes 'a\'b\\' and the coin zest' becomes 'zest\''.
        assertEquals("$nuxt.$router.push({name: 'currency_name-address_id', params: "
                        + "{'address_id': 'a\\'b\\\\', currency_name: 'zest\\''}})",
                ConstantScript.ADDRESS_DETAIL("a'b\\", "zest'"));
    }
}
