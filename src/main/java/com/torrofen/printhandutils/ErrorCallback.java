/*
 * Callback that reports a failure as a Throwable through its single method.
 */
package com.torrofen.printhandutils;

public interface ErrorCallback {
    void onError(Throwable t);
}
