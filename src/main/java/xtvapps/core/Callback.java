/*
 * Listener that receives one typed result.
 */
package xtvapps.core;

public interface Callback<T> {
    void onResult(T result);
}
