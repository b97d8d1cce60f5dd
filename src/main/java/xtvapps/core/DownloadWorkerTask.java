/*
 * Downloads one URL on a background thread and hands the bytes, or null after an I/O failure, to
 * the callback on the UI thread.
 */
package xtvapps.core;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public class DownloadWorkerTask extends AsyncTask<String, Void, byte[]> {
    private static final String LOGTAG = DownloadWorkerTask.class.getSimpleName();

    private final Callback<byte[]> callback;

    public DownloadWorkerTask(Callback<byte[]> callback) {
        this.callback = callback;
    }

    public void executeMulti(String url) {
        // The thread pool executor lets several downloads run at once, unlike plain execute(),
        // which runs AsyncTasks one after another.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    protected byte[] doInBackground(String... urls) {
        try {
            return DownloadManager.download(urls[0]);
        } catch (IOException e) {
            Log.d(LOGTAG, "Download failed: " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] data) {
        callback.onResult(data);
    }
}
