package com.jalvora.id_638564403804898758.application.util.asBmpHandler;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into the app's private folder, where ASBmpHandler reads it:
 * execute(url, fileName). The listener is called once on the UI thread, with the file, or with
 * null when the download failed.
 */
public class AsBmpHandlerDownload extends AsyncTask<String, Void, File> {

    private final Context context;
    private final String appID;
    private final ASBmpHandler.OnDownloadCompletedListener onDownloadCompletedListener;

    public AsBmpHandlerDownload(Context context, String appID, ASBmpHandler.OnDownloadCompletedListener onDownloadCompletedListener) {
        this.context = context;
        this.appID = appID;
        this.onDownloadCompletedListener = onDownloadCompletedListener;
    }

    @Override
    protected File doInBackground(String... params) {
        String url = params[0];
        String fileName = params[1];
        // getDir creates the private folder if it is missing. The temporary file and the final
        // file share this folder, which the rename needs.
        File dir = context.getDir(appID, Context.MODE_PRIVATE);
        HttpURLConnection conn = null;
        File tmp = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Without these timeouts a stalled server would hold this background thread and the
            // listener would never be called.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // getResponseCode sends the request. Any status other than 200, including redirects,
            // counts as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("AsBmpHandlerDownload", "HTTP " + conn.getResponseCode() + " for " + url);
                return null;
            }
            // A partly written file must never be seen under the real name, so the bytes go to a
            // temporary file that is renamed when complete.
            tmp = File.createTempFile("download", ".tmp", dir);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so
                // this is the only stop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
            File file = new File(dir, fileName);
            // After a successful rename the temporary file no longer exists, so the finally block
            // leaves the result alone. A failed rename yields null and the temporary file is
            // deleted.
            return tmp.renameTo(file) ? file : null;
        } catch (IOException e) {
            Log.w("AsBmpHandlerDownload", "Download failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // Runs on the UI thread. A null file means the download failed.
        onDownloadCompletedListener.downloadComplete(file);
    }
}
