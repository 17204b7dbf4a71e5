/*
 * STAND-IN for the SG2D engine's Java side (its maker's, not served): only the InitTerm callback
 * that RespackManager and MainActivity use.
 */
package com.lanrinex.sg2d.android;

public class SG2DAppIniter {
    /**
     * Told when a start-up step has finished or failed. May be called from a worker thread.
     */
    public interface InitTerm {
        void complete();

        void reportError(String name, String message);
    }
}
