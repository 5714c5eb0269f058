/*
 * Receives Firebase Cloud Messaging tokens and data messages for the app. onNewToken keeps the
 * push token in the private "_" preference file, which getPushToken and MainActivity read back for
 * the web page and the subscription API. Each data message becomes a high-priority notification.
 * Its tap and action intents reopen MainActivity with extras such as click, id, coin and
 * notificationId, which MainActivity.onNewIntent turns into page navigation and uses to cancel the
 * notification.
 */
package com.io.monkeytracking;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        System.out.println("new Token received");
        try {
            SharedPreferences.Editor editor = getSharedPreferences("_", MODE_PRIVATE).edit();
            // The token is URL-decoded here on save and decoded again in getPushToken.
            editor.putString("token", URLDecoder.decode(token, "UTF-8")).apply();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        sendNotification(remoteMessage);
    }

    public static String getPushToken(Context context) throws UnsupportedEncodingException {
        SharedPreferences prefs = context.getSharedPreferences("_", MODE_PRIVATE);
        // Falls back to "empty" when no token has been stored; an UnsupportedEncodingException is
        // left to the caller.
        return URLDecoder.decode(prefs.getString("token", "empty"), "UTF-8");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void sendNotification(RemoteMessage remoteMessage) {

        Intent intent;
        final String id;
        final Integer notificationId;
        String type;

        // One value serves as the notification id, as the request code of this notification's own
        // PendingIntents and as the extra MainActivity uses to cancel it.
        notificationId = NotificationID.getID(1, 9999999);
        intent = new Intent(this, MainActivity.class);

        Map<String, String> data = remoteMessage.getData();
        // The payload must carry id and type, since requireNonNull throws NullPointerException for
        // a message missing either; the id also names the notification channel.
        id = Objects.requireNonNull(data.get("id"));

        type = Objects.requireNonNull(data.get("type"));

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Default tap target, kept only for type "Other"; it reopens MainActivity with no extras,
        // and request code 2 is shared by every such notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), id);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(data.get("body"));
        bigText.setBigContentTitle(data.get("title"));
        bigText.setSummaryText(data.get("body"));

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(data.get("title"));
        builder.setContentText(data.get("body"));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setStyle(bigText);
        // The pattern in milliseconds alternates waiting and vibrating, starting with a one-second
        // wait; this and the light settings apply before Android 8, where the channel decides
        // instead.
        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        builder.setLights(Color.RED, 3000, 3000);
        builder.setAutoCancel(true);

        // The type picks the tap target: "polls" opens the polls view, "Other" keeps the plain
        // launch, and every other type opens the address view and gains a Show address action. For
        // example, type "masternodes" ends with an address tap plus two actions.
        if (type.equals("polls")) {
            PendingIntent pendingIntentPoll = PendingIntent.getActivity(
                    this,
                    notificationId,
                    new Intent(this, MainActivity.class)
                            .putExtra("click", "poll")
                            .putExtra("notificationId", notificationId), PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(pendingIntentPoll);
        }

        if (!type.equals("Other") && !type.equals("polls")) {
            PendingIntent pendingIntentAddress = PendingIntent.getActivity(
                    this,
                    notificationId,
                    new Intent(this, MainActivity.class)
                            .putExtra("coin", data.get("coin"))
                            .putExtra("id", data.get("id"))
                            .putExtra("click", "address")
                            .putExtra("notificationId", notificationId), PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(pendingIntentAddress);

            Intent mainIntentAddress = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP lets a running MainActivity receive the intent in
            // onNewIntent instead of being recreated.
            mainIntentAddress.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle bundle = new Bundle();
            bundle.putString("id", data.get("id"));
            // The type travels along so MainActivity can tell masternodes intents apart.
            bundle.putString("type", data.get("type"));
            bundle.putString("coin", data.get("coin"));
            mainIntentAddress.putExtras(bundle);
            mainIntentAddress.putExtra("click", "address");
            mainIntentAddress.putExtra("notificationId", notificationId);
            PendingIntent showAddressIntent = PendingIntent.getActivity(getApplicationContext(), notificationId,
                    mainIntentAddress, PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.ic_launcher_background, getString(R.string.showAddress), showAddressIntent);

            switch (type) {
                case "masternodes":
                    computeMasternodeAction(bundle, builder, notificationId);
                    break;
            }
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on, where a notification needs one to be shown; this
        // channel takes the message's title and body as its name and description.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel mChannel = new NotificationChannel(id, data.get("title"), NotificationManager.IMPORTANCE_HIGH);
            mChannel.setShowBadge(true);
            mChannel.setDescription(data.get("body"));
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(notificationId , builder.build());
    }

    /**
     * Reuses the bundle holding id, type and coin, so MainActivity sees type and click both set to
     * "masternodes" and runs the masternodes script.
     */
    private void computeMasternodeAction(Bundle bundle, NotificationCompat.Builder builder, Integer notificationId) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.putExtras(bundle);
        mainIntent.putExtra("click", "masternodes");
        mainIntent.putExtra("notificationId", notificationId);
        PendingIntent masternodesIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, mainIntent,
                PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(R.drawable.ic_launcher_background, "Masternodes Overview", masternodesIntent);
    }
}
