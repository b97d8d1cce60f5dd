/*
 * Loading display that a LoadingTask drives: start, progress text, end with or without an error,
 * and an alert.
 */
package xtvapps.core;

import android.content.Context;

public interface LoadingTaskHost {
    Context getContext();

    void showLoadingStart();

    void showLoadingProgress(String info, int progress, int total);

    void showLoadingEnd();

    void showLoadingEnd(Exception e);

    void showLoadingAlert(String title, String message, SimpleCallback callback);
}
