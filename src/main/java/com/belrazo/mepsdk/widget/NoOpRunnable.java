/*
 * A Runnable whose run does nothing, for callers that need a callback without work.
 */
package com.belrazo.mepsdk.widget;

class NoOpRunnable implements Runnable {
    @Override
    public void run() {
    }
}
