/*
 * Hosts the app's web front end in a WebView and bridges it to native features. Page script calls
 * postMessage on the AndroidMessager object to open the barcode scanner, log in or log out. A
 * login stores the user token, copies the push token into the page's localStorage and posts it to
 * the subscription API on a background thread. Scan results and launch extras from notifications
 * or shortcuts return to the page as JavaScript it runs, and back presses walk the WebView history
 * first.
 */
package com.io.monkeytracking;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.io.monkeytracking.Constants.ConstantScript;
import com.io.monkeytracking.Constants.ConstantURL;
import com.notbytes.barcode_reader.BarcodeReaderActivity;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code that ties the scanner launch in postMessage to its result in onActivityResult;
     * results with any other code are ignored there.
     */
    private static final Integer BARCODE_READER_ACTIVITY_REQUEST = 12;
    /**
     * Same file name ShortcutActivity uses; it holds the user token saved on login and removed on
     * logout, apart from the "_" file that holds the push token.
     */
    private static final String MY_PREFS_NAME = "MonkeyTrackingPrefs";

    public WebView webView;
    SharedPreferences sharedPreferences;

    // send the push token and the user token to the back end

    public void sendTokenToApi(String url, String token, String userToken) {
        // shown when the request or closing its connection fails
        final Runnable showError = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.notificationsError), Toast.LENGTH_SHORT).show();
            }
        };
        // Runs on its own thread because Android refuses network I/O on the main thread; the error
        // toast is posted back with runOnUiThread because toasts need the UI thread.
        Runnable requesting = new Runnable() {
            @Override
            public void run() {
                URL api = null;
                HttpURLConnection connection = null;
                BufferedReader httpResponseReader = null;
                // Connect to server
                try {
                    api = new URL(url);

                    connection = (HttpURLConnection) api
                            .openConnection();
                    connection.setRequestMethod("POST");
                    // The user token goes unchanged into the Authorization header; the login
                    // caller has already URL-decoded it.
                    connection.setRequestProperty(
                            "Authorization", userToken);
                    connection.setDoOutput(true);
                    OutputStreamWriter out = new OutputStreamWriter(
                            connection.getOutputStream());
                    // Form body: for push token abc on a device named x this writes
                    // "&new=abc&deviceName=x", with the key and the token URL-encoded.
                    out.write("&"
                            + URLEncoder.encode("new", "UTF-8")
                            + "="
                            + URLEncoder.encode(token, "UTF-8")
                            + "&deviceName="
                            + Build.DEVICE);
                    out.flush();
                    // Completes the request; for an HTTP status of 400 or above the following
                    // getInputStream throws, which reaches the catch and shows the toast.
                    connection.getResponseCode();
                    httpResponseReader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();

                    String line;
                    while ((line = httpResponseReader.readLine()) != null) {
                        response.append(line).append("\n");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    MainActivity.this.runOnUiThread(showError);

                } finally {
                    // Close connection
                    try {
                        // Either may still be null when parsing the URL or opening the connection
                        // failed, hence the checks.
                        if (httpResponseReader != null) {
                            httpResponseReader.close();
                        }

                        if (connection != null) {
                            connection.disconnect();
                        }

                    } catch (Exception ex) {
                        try {
                            MainActivity.this.runOnUiThread(showError);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // Returns at once; the request finishes, or fails with a toast, later.
        Thread thread = new Thread(requesting);
        thread.start();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android throws when a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        // Built once and reused for every qrcode request from the page.
        final Intent runQRCodeActivity = BarcodeReaderActivity.getLaunchIntent(MainActivity.this, true, false);

        this.webView = findViewById(R.id.webview);

        this.webView.setBackgroundResource(R.drawable.launch_screen);
        this.webView.setBackgroundColor(Color.TRANSPARENT);

        this.webView.getSettings().setJavaScriptEnabled(true);

        // Exposed to page script as AndroidMessager; WebView calls its methods on a background
        // thread, not the UI thread, so anything touching the WebView is posted with
        // runOnUiThread.
        class JsObject {

            @JavascriptInterface
            public void postMessage(String message) {

                // Matched by content in this order: exactly "qrcode", then any text containing
                // both "login" and "JWT", then any containing "logout"; other messages are
                // ignored.
                if (message.equals("qrcode")) {

                    MainActivity.this.startActivityForResult(runQRCodeActivity, BARCODE_READER_ACTIVITY_REQUEST);
                } else if (message.contains("login") && message.contains("JWT")) {

                    // The token is the text between the first and second colon, so "login
                    // JWT:abc:x" gives "abc".
                    String userToken = message.split(":")[1];
                    login(userToken);
                }else if (message.contains("logout")){
                    removeInPreference("userToken");
                }
            }
            private void login(final String token){
                storeInPreference("userToken", token);

                try {
                    // evaluateJavascript must run on the UI thread, so the push-token steps are
                    // posted there; sendTokenToApi then moves the network call to its own thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Reads the token saved by onNewToken, or "empty" when none has
                                // arrived yet, and that value is then injected and sent as it is.
                                String fcm = MyFirebaseMessagingService.getPushToken(MainActivity.this);

                                String js = "localStorage.setItem('GCMToken','" + fcm + "')";
                                webView.evaluateJavascript(js, null);

                                // The stored login token is URL-decoded only here, just before it
                                // becomes the Authorization header.
                                sendTokenToApi(
                                        ConstantURL.API_SUBSCRIPTIONS,
                                        fcm,
                                        URLDecoder.decode(token, "UTF-8")
                                );
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        JsObject jsObject = new JsObject();
        this.webView.addJavascriptInterface(jsObject, "AndroidMessager");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Remote debugging of the page is enabled only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Assigned before loadUrl, so bridge calls from the loaded page find the preferences
        // ready.
        this.sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

        this.webView.loadUrl(ConstantURL.ROOT_URL);

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Reads the file onNewToken writes; nothing is injected until a push token has
                // been stored.
                String fcm = getSharedPreferences("_", MODE_PRIVATE).getString("token", null);
                if(fcm != null) {
                    String js = "localStorage.setItem('GCMToken','" + fcm + "')";
                    webView.evaluateJavascript(js, null);
                }
                // a notification or shortcut that started the app steers the loaded page, once
                if (getIntent().getExtras() != null) {
                    onNewIntent(getIntent());
                    // Clearing the extras makes getExtras return null, so later page loads skip
                    // this branch.
                    getIntent().replaceExtras((Bundle) null);
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only when the scanner returned an intent; resultCode is not checked.
        if (requestCode == BARCODE_READER_ACTIVITY_REQUEST && data != null) {
            Barcode barcode = data.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);
            // the scanned text is passed as an escaped string literal
            webView.evaluateJavascript("window.qrChange(" + JSONObject.quote(barcode.rawValue) + ");", null);

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Each extra is checked on its own, so one intent can both navigate the page router
            // and open a view.
            if (extras.get("route") != null) {
                webView.evaluateJavascript("$nuxt.$router.push(" + JSONObject.quote(String.valueOf(extras.get("route"))) + ")", null);
            }
            // The address view is built from the id and coin extras that the service's address
            // intents carry.
            if (Objects.equals(extras.get("click"), "address")) {
                String js = ConstantScript.ADDRESS_DETAIL(
                        extras.getString("id"),
                        extras.getString("coin")
                );
                webView.evaluateJavascript(js, null);
            }
            if (Objects.equals(extras.get("click"), "poll")) {
                webView.evaluateJavascript(ConstantScript.POLL, null);
            } else if (Objects.equals(extras.get("type"), "masternodes")) {
                Object click = Objects.requireNonNull(extras.get("click"));
                if (click.equals("masternodes")) {
                    webView.evaluateJavascript(ConstantScript.MASTERNODES, null);
                }
            }
            // Cancels the notification whose tap or action launched this intent, using the id the
            // service put in the extras.
            if (extras.get("notificationId") != null) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(extras.getInt("notificationId"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history first and leaves the activity only when none remains.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void storeInPreference(String key, String token){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, token);
        editor.apply();
    }

    private void removeInPreference(String key){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }
}
