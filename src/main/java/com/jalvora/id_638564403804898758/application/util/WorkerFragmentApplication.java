/*
 * Runs the app's network work off the UI thread in a retained, headless fragment and reports
 * results to the host activity through callbacks. It covers GET downloads of module JSON and plain
 * strings, JSON POST requests, a websocket kept alive by a heartbeat, and a small local HTTP
 * server that answers whether a screenshot is ready. Attaching stores the context, reads the app
 * ID and takes the activity as the TaskCallback. onPause and onDetach close the socket and clear
 * both callbacks, so later results are dropped (the simple GET shows an error toast instead). A
 * message sent while the socket is down is parked in LingeringMessage and sent by onOpen right
 * after the app ID, and the heartbeat sends "?" 20 seconds after each open or "42" message.
 */
package com.jalvora.id_638564403804898758.application.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.crashlytics.android.Crashlytics;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be added to an activity before use: context, which every task and connectWebSocket read, is
 * set only in onAttachToContext.
 */
public class WorkerFragmentApplication extends Fragment {

    /**
     * Created on the first socket open and reused; onDetach quits and clears it.
     */
    WebSocketHeartBeatThread heartBeatThread;
    WebSocketClient mWebSocketClient;
    ScreenShotServer screenShotServer;
    private AsyncTaskGetModuleJson moduleJsonTask;
    private Context context;
    private TaskCallback mRequestCallback;
    private WebSocketCallBacks mWebSocketCallBack;
    private String appID;
    /**
     * True while the socket is being closed on purpose; it stops the "42" handler and the
     * heartbeat from re-arming. connectWebSocket, onAttachToContext and one heartbeat tick reset
     * it to false.
     */
    private boolean shouldTerminateWSMessages = false;
    /**
     * Either "YES" or "NO"; ScreenShotServer hands the current value to one request and then
     * resets it to "NO".
     */
    String localResponseScreenshot = "NO";
    /**
     * Set true while a GET task runs and false in its onPostExecute; the POST task leaves it
     * unchanged.
     */
    private boolean taskRunning;
    private static WorkerFragmentApplication instance;

    /**
     * Creates the shared instance on the first call; later calls return the same object, which
     * still has to be added to an activity for onAttach to run.
     */
    public static WorkerFragmentApplication getInstance() {
        if (instance == null) {
            instance = new WorkerFragmentApplication();
        }
        return instance;
    }

    public void setWebSocketCallBack(WebSocketCallBacks mWebSocketCallBack) {
        this.mWebSocketCallBack = mWebSocketCallBack;
    }

    public void setWorkerCallbacks(TaskCallback taskCallback) {
        this.mRequestCallback = taskCallback;
    }


    /**
     * From API 23 the framework calls this overload, and super.onAttach(context) in turn calls
     * onAttach(Activity) for activity hosts.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * The SDK check keeps onAttachToContext from running twice on API 23 and later, where the
     * Context overload has already run it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    /**
     * In viewer builds the app ID comes from shared preferences and may be empty, in which case
     * the module download fills it in. In other builds it is the fixed resource string. A host
     * that is not an AppCompatActivity leaves the request callback as it was. A cast failure is
     * only logged and leaves it unset. The websocket callback is never taken from the host and
     * must be set through setWebSocketCallBack.
     */
    protected void onAttachToContext(Context context) {
        this.context = context;
        boolean is_viewer = context.getResources().getBoolean(R.bool.is_viewer);
        if (is_viewer) {
            SharedPreferences prefs = context.getSharedPreferences("jalvora", Context.MODE_PRIVATE);
            appID = prefs.getString("app_id", "");
        } else
            appID = context.getString(R.string.app_id);
        shouldTerminateWSMessages = false;
        if (context instanceof AppCompatActivity)
            try {
                mRequestCallback = (TaskCallback) context;
            } catch (ClassCastException e) {
                Log.e("WORKERFRAGMENT", "Activity: " + context.toString() + " needs to implement TaskCallback & WebSocketCallBack" + "\n");
                e.printStackTrace();
            }
    }

    /**
     * Nothing is saved; with a retained instance the fields survive configuration changes on their
     * own.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call super.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the instance, its running tasks and the socket across activity re-creation;
        // onDetach and onAttach still run around it.
        setRetainInstance(true);
    }

    /**
     * The heartbeat thread keeps running here and ends only in onDetach. onResume does not restore
     * the callbacks, so they stay null until set again through the setters or a new attach.
     */
    @Override
    public void onPause() {
        shouldTerminateWSMessages = true;
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        mRequestCallback = null;
        mWebSocketCallBack = null;
        if (screenShotServer != null) {
            screenShotServer.stop();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        shouldTerminateWSMessages = true;
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        mRequestCallback = null;
        mWebSocketCallBack = null;
        // The heartbeat's looper thread ends here; the next onOpen starts a new one.
        if (heartBeatThread != null) {
            heartBeatThread.quit();
            heartBeatThread = null;
        }
        super.onDetach();
    }

    /**
     * Any socket that is not fully open, or a null message, triggers a reconnect, and the message
     * waits for onOpen. Only one message can wait: sending "a" and then "b" while down delivers
     * only "b". A null message clears whatever was waiting.
     */
    public void sendWebSocketMessage(String message) {
        if (mWebSocketClient == null || mWebSocketClient.getConnection().isClosed() || mWebSocketClient.getConnection().isClosing() || !mWebSocketClient.getConnection().isOpen() || message == null) {
            LingeringMessage.setMessage(message);
            connectWebSocket();
        } else
            mWebSocketClient.send(message);
    }

    /**
     * A closed or closing socket gives null and starts a reconnect, so callers have to try again
     * later. A socket that is still connecting is returned as it is.
     */
    public WebSocketClient getWebSocketClient() {
        if (mWebSocketClient == null || mWebSocketClient.getConnection().isClosed() || mWebSocketClient.getConnection().isClosing()) {
            connectWebSocket();
            return null;
        } else
            return mWebSocketClient;
    }

    /**
     * The flag is set only when a socket was actually open. The reference is always dropped, so
     * the next send builds a new client.
     */
    public void closeWebsocket() {
        if (mWebSocketClient != null && !mWebSocketClient.getConnection().isClosed() && !mWebSocketClient.getConnection().isClosing() && mWebSocketClient.getConnection().isOpen()) {
            shouldTerminateWSMessages = true;
            mWebSocketClient.close();
        }
        mWebSocketClient = null;
    }

    /**
     * A new client is built only when none exists or the old one is closed or closing with a
     * flush. A client that is open or still connecting is kept, and only the heartbeat is armed. A
     * bad URL is logged and uri stays null.
     */
    private void connectWebSocket() {
        // Cleared first so that the heartbeat, once armed, goes on sending after a deliberate
        // close.
        shouldTerminateWSMessages = false;

        URI uri = null;
        try {
            uri = new URI(context.getString(R.string.websocket_url));
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
        if (mWebSocketClient == null || mWebSocketClient.getConnection().isClosed() || mWebSocketClient.getConnection().isFlushAndClose()) {

            mWebSocketClient = new WebSocketClient(uri) {


                // The app ID goes first so that the server knows the app before the parked message
                // arrives. The heartbeat is then armed for its first "?".
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.i("Websocket", "Opened with context: " + context);
                    if (appID != null)
                        mWebSocketClient.send(appID);
                    String lingeringMessageText = LingeringMessage.getMessage();
                    if (lingeringMessageText != null)
                        mWebSocketClient.send(lingeringMessageText);
                    if (heartBeatThread == null)
                        heartBeatThread = new WebSocketHeartBeatThread();
                    heartBeatThread.startCountDown();
                }

                @Override
                public void onMessage(String s) {
                    // Each "42" re-arms the countdown unless a close was requested. The message is
                    // still passed on to the callback either way.
                    if (s.equals("42")) {
                        if (shouldTerminateWSMessages) {
                        } else
                            heartBeatThread.startCountDown();
                    }
                    // The callback is set to null in onPause and onDetach; a message arriving
                    // after that, or before a callback was set, is dropped.
                    WebSocketCallBacks callBack = mWebSocketCallBack;
                    if (callBack != null)
                        callBack.onWebSocketMessageReceived(s);
                }

                // Only logged; reconnecting happens lazily on the next send or heartbeat tick.
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.i("WORKERFRAGMENT", "did close WebSocket: " + reason);
                }

                @Override
                public void onError(Exception e) {
                    Log.i("Websocket", "Error " + e.getMessage());
                }
            };
            mWebSocketClient.connect();
        } else {
            if (heartBeatThread == null)
                heartBeatThread = new WebSocketHeartBeatThread();
            heartBeatThread.startCountDown();
        }
    }

    /**
     * Cancels only the most recently started module task; an earlier one keeps running because its
     * reference was replaced.
     */
    public void cancelDownload() {
        if (moduleJsonTask != null)
            moduleJsonTask.cancel(true);
    }

    /**
     * Results come back through TaskCallback.onPostExecute together with whichJson. The
     * api_android_request string is appended as query parameters to every URL.
     */
    public void startDownload(String[] url, HashMap<String, Date> updatedAts, int whichJson, boolean isViewer) {

        moduleJsonTask = new AsyncTaskGetModuleJson(whichJson, context.getString(R.string.api_android_request), updatedAts, isViewer);
        moduleJsonTask.execute(url);
    }

    /**
     * A single URL gives a result array of length one.
     */
    public void startSimpleAsynctaskDownload(String url, String requestID, boolean isViewer) {
        AsyncGetSimpleResult asyncGetSimpleResult = new AsyncGetSimpleResult(requestID, isViewer);
        asyncGetSimpleResult.execute(url);
    }

    /**
     * Downloads multiple URLs one after another in a background task.
     * On post-execute returns String[] with the downloaded JSONs
     *
     * @param arrayURL array with the server urls to be downloaded
     */
    public void startSimpleAsynctaskDownload(ArrayList<String> arrayURL, String requestID, boolean isViewer) {

        AsyncGetSimpleResult asyncGetSimpleResult = new AsyncGetSimpleResult(requestID, isViewer);
        // toArray fills the pre-sized array, so convArr keeps the URL order, and results come back
        // in that same order.
        String[] convArr = new String[arrayURL.size()];
        convArr = arrayURL.toArray(convArr);
        asyncGetSimpleResult.execute(convArr);
    }

    /**
     * Sends no body and no Content-Type header.
     */
    public void startSimplePostRequest(String url, ContentValues headers, String requestID,
                                       boolean expectData) {
        startSimplePostRequest(url, headers, requestID, null, expectData);
    }

    /**
     * Do a simple post request setting headers and data.
     *
     * @param url        full url to where the request will be made
     * @param headers    header key/value pairs
     * @param requestID  id to know which request it is afterwards
     * @param body       body of the post request in a JSONObject. Null sends no body.
     * @param expectData whether the response content should be read
     */
    public void startSimplePostRequest(String url, ContentValues headers, String requestID,
                                       JSONObject body, boolean expectData) {
        // execute uses AsyncTask's serial executor, so this POST waits behind any task started
        // earlier.
        AsyncTaskSimplePostRequest postRequest = new AsyncTaskSimplePostRequest(headers,
                requestID,
                body, expectData);
        postRequest.execute(url);
    }

    /**
     * Listens on port 8181. Each call replaces the reference with a new server, and a start
     * failure is only logged. onPause stops the current one.
     */
    public void startLocalScreenshotServer() {
        screenShotServer = new ScreenShotServer(8181);
        try {
            screenShotServer.start();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void setLocalResponseScreenshotReady() {
        // Read by exactly one following request to ScreenShotServer, which then turns it back to
        // "NO".
        this.localResponseScreenshot = "YES";
    }

    /**
     * Implemented by the host activity; each method receives the tag (which or requestID) given
     * when the request was started.
     */
    public interface TaskCallback {
        void onPostExecute(Response[] results, int which);

        void onSimpleStringPostExecute(String[] result, String requestID);

        void onSimplePostRequestPostExecute(Response result, String requestID);
    }

    public interface WebSocketCallBacks {

        void onWebSocketMessageReceived(String s);

    }

    /**
     * Fetches the URLs one after another and returns their bodies in URL order.
     */
    private class AsyncGetSimpleResult extends AsyncTask<String, Integer, String[]> {
        private String requestID;
        private boolean isViewer;

        public AsyncGetSimpleResult(String requestID, boolean isViewer) {
            this.requestID = requestID;
            this.isViewer = isViewer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            taskRunning = true;
        }

        @Override
        protected String[] doInBackground(String... strings) {
            taskRunning = true;
            return getJsonStringFromURL(strings);
        }

        @Override
        protected void onPostExecute(String[] s) {

            // A null result (cancelled) or a missing callback both end in the generic error toast.
            if (s != null && mRequestCallback != null) {
                mRequestCallback.onSimpleStringPostExecute(s, requestID);
            } else {
                Toast.makeText(context, context.getString(R.string.alert_unknown_error), Toast.LENGTH_LONG).show();
            }
            taskRunning = false;
        }

        /**
         * Cancellation is checked only once, before the loop. Entries for a non-200 status or an
         * I/O failure stay null while the rest are still returned. Lines are joined without their
         * line breaks.
         */
        private String[] getJsonStringFromURL(String[] arrUrl) {
            String[] result = new String[arrUrl.length];
            if (isCancelled()) {
                result = null;
            } else
                for (int i = 0; i < arrUrl.length; i++) {
                    try {
                        URL encodedURL = new URL(arrUrl[i]);

                        URLConnection urlConnection = encodedURL.openConnection();
                        HttpURLConnection conn;
                        // Both branches hold the same connection object; the cast only picks the
                        // declared type.
                        if (encodedURL.getProtocol().equals("https")) {
                            conn = (HttpsURLConnection) urlConnection;
                        } else {
                            conn = (HttpURLConnection) urlConnection;
                        }
                        conn.setRequestMethod("GET");
                        conn.addRequestProperty("X-JalvoRa-Viewer", Boolean.toString(isViewer));
                        conn.connect();

                        if (conn.getResponseCode() == 200) {
                            InputStreamReader isr;
                            isr = new InputStreamReader(conn.getInputStream());
                            BufferedReader br;
                            br = new BufferedReader(isr);
                            StringBuilder sb;
                            sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            br.close();
                            result[i] = sb.toString();
                        }


                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            return result;
        }
    }

    //Private class to async download the JSON to not block the UI Thread.
    private class AsyncTaskGetModuleJson extends AsyncTask<String, Integer, Response[]> {

        int which;
        String requestParams;
        HashMap<String, Date> updatedAts;
        boolean isViewer;

        private AsyncTaskGetModuleJson(int which, String requestParams, HashMap<String, Date> updatedAts, boolean isViewer) {
            super();
            this.which = which;
            this.requestParams = requestParams;
            this.updatedAts = updatedAts;
            this.isViewer = isViewer;
        }

        @Override
        protected void onPreExecute() {
            taskRunning = true;
            super.onPreExecute();
        }

        @Override
        protected Response[] doInBackground(String... params) {
            taskRunning = true;
            return getJsonStringFromURL(params);
        }

        @Override
        protected void onPostExecute(Response[] s) {
            taskRunning = false;
            // isAdded also drops results that arrive while the fragment is detached.
            if (mRequestCallback != null && isAdded()) {
                mRequestCallback.onPostExecute(s, which);
            }
        }

        /**
         * Cancellation is checked before each URL, and a cancel makes the whole result null. Every
         * entry gets a Response. Its response code is set for every status, and its body only for
         * 200. An I/O failure leaves that entry with no code set.
         */
        private Response[] getJsonStringFromURL(String[] arrUrl) {

            Response[] toReturn = new Response[arrUrl.length];

            for (int i = 0; i < arrUrl.length; i++) {
                if (isCancelled()) {
                    return null;
                } else
                    toReturn[i] = new Response();

                String stringUrl = arrUrl[i];
                // A "?" is added only when missing, then the shared request parameters follow. For
                // example "a/b" becomes "a/b?" plus requestParams.
                if (!stringUrl.endsWith("?")) {
                    stringUrl += "?";
                }
                stringUrl += requestParams;

                try {
                    URL encodedURL = new URL(stringUrl);
                    String protocol = encodedURL.getProtocol();
                    URLConnection urlConnection = encodedURL.openConnection();
                    HttpURLConnection conn;
                    if (protocol.equals("http")) {
                        conn = (HttpURLConnection) urlConnection;
                    } else {
                        conn = (HttpsURLConnection) urlConnection;
                    }
                    conn.addRequestProperty("X-JalvoRa-Viewer", Boolean.toString(isViewer));
                    // The lookup uses the original URL, before the "?" and the parameters were
                    // added.
                    if (updatedAts != null && updatedAts.containsKey(arrUrl[i])) {
                        Date updatedAt = updatedAts.get(arrUrl[i]);
                        // The pattern gives milliseconds and a numeric zone offset such as +0100,
                        // formatted in the device's default locale.
                        conn.addRequestProperty("X-JalvoRa-Updated-At",
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                                        Locale.getDefault()).format(updatedAt));
                    }
                    conn.setRequestMethod("GET");
                    // Only the connect wait is limited to 30 seconds; reading has no timeout here.
                    conn.setConnectTimeout(30000);
                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    toReturn[i].setResponseCode(responseCode);

                    if (responseCode == 200) {
                        InputStreamReader isr;
                        isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader br;
                        br = new BufferedReader(isr);
                        StringBuilder sb;
                        sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        isr.close();
                        toReturn[i].setResult(sb.toString());

                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
            // In viewer mode the stored app ID may be empty, and an app JSON (343633) may be another
            // app's (the scanner's); the ID is then taken from the "id" field of the first
            // response. A failed or non-JSON first response leaves it as it was and is only logged.
            if (appID.isEmpty() || which == 343633)
                try {
                    JSONObject object = new JSONObject(toReturn[0].getResult());
                    appID = object.getString("id");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    Crashlytics.log("exception getting id: " + e.getMessage());
                }
            // For 343633 the first response's text is passed, with the app ID as both key
            // arguments, to Util.saveJson on this background thread.
            switch (which) {
                case 343633:
                    Util.saveJson(context, appID, appID, toReturn[0].getResult());
                    break;
            }
            return toReturn;
        }
    }

    /**
     * Owns a looper thread whose handler runs the delayed heartbeat send.
     */
    private class WebSocketHeartBeatThread extends HandlerThread {
        Handler mHandler;
        private boolean isCountingDown = false;

        WebSocketHeartBeatThread() {
            super("WebSocketHeartBeatThread");
            // The thread is started before getLooper, which waits until the looper exists, so the
            // handler can be bound to it.
            this.start();
            mHandler = new Handler(this.getLooper());
        }

        /**
         * While one countdown is pending, further calls do nothing, so a burst of "42" messages
         * does not stack sends. The "?" still goes out 20 seconds after the first arm, not the
         * last.
         */
        void startCountDown() {
            if (!isCountingDown) {
                isCountingDown = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isCountingDown = false;
                        // sendWebSocketMessage("?") reconnects by itself when the socket is down,
                        // and "?" is then parked until onOpen.
                        if (!shouldTerminateWSMessages) {
                            sendWebSocketMessage("?");
                        } else {
                            // A tick that finds a close requested sends nothing and resets the
                            // flag. Heartbeats then stay off until something arms the countdown
                            // again.
                            mHandler.removeCallbacks(this);
                            shouldTerminateWSMessages = false;
                        }
                    }
                }, 20000);
            }
        }
    }

    /**
     * Static, so a message parked by one instance can be sent by another one's onOpen.
     */
    private static class LingeringMessage {
        static String message = null;

        static void setMessage(String msg) {
            message = msg;
        }

        /**
         * Returns the message and clears it, so each parked message is sent at most once.
         */
        static String getMessage() {
            String m = message;
            message = null;
            return m;
        }
    }

    /**
     * Sends one POST to the first URL given to execute and hands back a Response holding the
     * status code and, when requested, the body.
     */
    private class AsyncTaskSimplePostRequest extends AsyncTask<String, Integer, Response> {
        private ContentValues headers;
        private String requestID;
        private JSONObject body;
        private boolean expectData;

        private AsyncTaskSimplePostRequest(ContentValues headers, String requestID,
                                           JSONObject body, boolean expectData) {
            this.headers = headers;
            this.requestID = requestID;
            this.body = body;
            this.expectData = expectData;
        }

        @Override
        protected Response doInBackground(String... strings) {
            // Only the first URL is used; extra arguments are ignored.
            return getResultFromPost(strings[0]);
        }

        @Override
        protected void onPostExecute(Response response) {
            // Like the GET tasks, a response arriving after onPause or onDetach is dropped.
            if (mRequestCallback != null && isAdded()) {
                mRequestCallback.onSimplePostRequestPostExecute(response, requestID);
            }
            super.onPostExecute(response);
        }

        private Response getResultFromPost(String url) {
            Response result = new Response();

            try {
                URL encodedURL = new URL(url);
                URLConnection urlConnection = encodedURL.openConnection();
                HttpURLConnection conn;
                if (encodedURL.getProtocol().equals("https")) {
                    conn = (HttpsURLConnection) urlConnection;
                } else {
                    conn = (HttpURLConnection) urlConnection;
                }
                conn.setRequestMethod("POST");
                // The custom headers are set first: once the body's output stream is open, the
                // connection takes no more headers.
                if (headers != null) {
                    String[] headerKeys = headers.keySet().toArray(new String[0]);
                    for (String key :
                            headerKeys) {
                        conn.setRequestProperty(key, headers.getAsString(key));
                    }
                }
                if (body != null) {
                    // The JSON text is encoded with the platform's default charset.
                    conn.setRequestProperty("Content-Type", "application/json");

                    String stringifiedBody = body.toString();
                    byte[] outBytes = stringifiedBody.getBytes();
                    // setDoOutput must come before getOutputStream, which also opens the
                    // connection. The later connect call then has nothing left to do.
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    os.write(outBytes);
                    os.close();
                }
                conn.connect();

                // An I/O failure before this point leaves the Response with neither a code nor a
                // body.
                result.setResponseCode(conn.getResponseCode());
                // The answer is read as text. On an error status getInputStream throws, so the
                // result stays empty and only the response code is kept.
                if (expectData) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    result.setResult(sb.toString());
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Inside this class Response resolves to NanoHTTPD's inherited Response type, not the app's
     * Response class used by the tasks.
     */
    private class ScreenShotServer extends NanoHTTPD {

        public ScreenShotServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Response response = new Response(localResponseScreenshot);
            localResponseScreenshot = "NO";
            return response;
        }

    }
}
