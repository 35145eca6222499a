/*
 * Callback pair for reporting success or failure without data.
 */
package hu.zaldetra.android;

public interface MyResultReceiver {
    void resultOk();
    void resultFailed();
}
