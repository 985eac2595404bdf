// Stand-in for the OneSignal 3.x OSNotificationOpenResult (not served): the notification a user opened.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
