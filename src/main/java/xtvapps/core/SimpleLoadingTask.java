/*
 * LoadingTask with no result: subclasses implement onBackgroundTask and may override the
 * no-argument onSuccess, which the Void-typed overrides call.
 */
package xtvapps.core;

public abstract class SimpleLoadingTask extends LoadingTask<Void> {
    public SimpleLoadingTask(LoadingTaskHost host, String loadingMessage, String errorMessage) {
        super(host, loadingMessage, errorMessage);
    }

    public abstract void onBackgroundTask() throws Exception;

    public void onSuccess() {
    }

    @Override
    public Void onBackground() throws Exception {
        onBackgroundTask();
        return null;
    }

    @Override
    public void onSuccess(Void result) {
        onSuccess();
    }
}
