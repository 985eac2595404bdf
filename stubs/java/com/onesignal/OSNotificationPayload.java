// Stand-in for the OneSignal 3.x OSNotificationPayload (not served): a notification's content, with the sender's extra data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
