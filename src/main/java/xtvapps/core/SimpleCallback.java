/*
 * Two-outcome callback; onError does nothing unless overridden.
 */
package xtvapps.core;

public abstract class SimpleCallback {
    public abstract void onResult();

    public void onError() {
    }
}
