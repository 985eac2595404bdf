// Stand-in for the OneSignal 3.x push SDK (not served): keeps the opened-notification handler and the device tags in memory.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Tags are only kept in memory and logged, and init only stores the handler; unlike OneSignal,
 * nothing registers for push.
 */
public class OneSignal {
    private static final Map<String, String> tags = new HashMap<>();
    private static NotificationOpenedHandler notificationOpenedHandler;

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static synchronized void sendTag(String key, String value) {
        tags.put(key, value);
        Log.d("OneSignal", "tag " + key + " = " + value);
    }

    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler notificationOpenedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            notificationOpenedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.notificationOpenedHandler = notificationOpenedHandler;
            Log.i("OneSignal", "initialized for " + context.getPackageName());
        }
    }
}
