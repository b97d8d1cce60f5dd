/*
 * Runs onBackground on a pool thread and then, back on the UI thread, calls onSuccess or onFailure
 * followed by onFinally, driving the optional host's loading display around the work. execute()
 * must be called on the UI thread, as AsyncTask requires; host, loadingMessage and errorMessage
 * may each be null.
 */
package xtvapps.core;

import android.os.AsyncTask;
import android.util.Log;

public abstract class LoadingTask<T> {
    private static final String LOGTAG = LoadingTask.class.getSimpleName();

    private final LoadingTaskHost host;
    private final String loadingMessage;
    private final String errorMessage;

    public LoadingTask(LoadingTaskHost host, String loadingMessage, String errorMessage) {
        this.host = host;
        this.loadingMessage = loadingMessage;
        this.errorMessage = errorMessage;
    }

    public abstract T onBackground() throws Exception;

    public abstract void onSuccess(T result);

    /**
     * By default this only shows the error message, and only when both a host and an error message
     * were given.
     */
    public void onFailure(Exception e) {
        if (host != null && errorMessage != null)
            host.showLoadingAlert(null, errorMessage, null);
    }

    public void onFinally() {
    }

    public void execute() {
        if (host != null) {
            host.showLoadingStart();
            if (loadingMessage != null)
                host.showLoadingProgress(loadingMessage, 0, 0);
        }
        new AsyncTask<Void, Void, T>() {
            private Exception error;

            @Override
            protected T doInBackground(Void... params) {
                try {
                    return onBackground();
                } catch (Exception e) {
                    // Any exception is kept and null is returned, so finish can tell a failure
                    // apart from a successful null result.
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T result) {
                finish(result, error);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void finish(T result, Exception error) {
        try {
            // The host's loading display is ended before the subclass callback runs, and onFinally
            // runs even if that callback throws.
            if (error == null) {
                if (host != null) host.showLoadingEnd();
                onSuccess(result);
            } else {
                Log.d(LOGTAG, "Task failed", error);
                if (host != null) host.showLoadingEnd(error);
                onFailure(error);
            }
        } finally {
            onFinally();
        }
    }
}
