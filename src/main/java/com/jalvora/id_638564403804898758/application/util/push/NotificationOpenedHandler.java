package com.jalvora.id_638564403804898758.application.util.push;

import android.content.Context;
import android.content.Intent;

import com.jalvora.id_638564403804898758.ApplicationLoader;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Opens the app at the module a tapped push notification names. The notification's additional
 * data carries "mod_id", "mod_type" and "app_id"; a missing key is passed on as "".
 */
public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    private final Context context;

    public NotificationOpenedHandler(Context context) {
        this.context = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;
        // Without additional data all three extras are sent as "".
        if (data == null) {
            data = new JSONObject();
        }
        Intent intent = new Intent(context, ApplicationLoader.class);
        intent.setAction("com.appspotrviewer.fromnotification");
        // Started from the Application context, so a new task is needed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("from_notification", data.optString("mod_id", ""));
        intent.putExtra("from_notification_type", data.optString("mod_type", ""));
        // ApplicationLoader calls isEmpty() on this one, so it is never null; "" means this app.
        intent.putExtra("for_app", data.optString("app_id", ""));
        context.startActivity(intent);
    }
}
