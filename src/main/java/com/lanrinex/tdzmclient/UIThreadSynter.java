/*
 * Blocks the calling thread until a Runnable posted to the activity's UI thread has finished,
 * using a latch with a count of one.
 */
package com.lanrinex.tdzmclient;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a Runnable on the activity's UI thread and returns only when it has run, so a worker thread
 * can read what the Runnable wrote right after run() returns.
 */
public class UIThreadSynter {
    private Activity mActivity;

    public UIThreadSynter(Activity activity) {
        mActivity = activity;
    }

    public void run(final Runnable runnable) {
        final CountDownLatch done = new CountDownLatch(1);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Counting down in finally releases the waiting thread even when the Runnable
                    // throws.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // If the thread is interrupted, the wait ends early, possibly before the Runnable ran,
            // and the interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
