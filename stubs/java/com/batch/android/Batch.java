/*
 * Stand-in for the Batch push SDK (not served by a registry): takes the do-not-disturb flag that
 * the app sets; no push service behind it.
 */
package com.batch.android;

public final class Batch {

    private Batch() {
    }

    public static final class Messaging {
        private Messaging() {
        }

        public static void setDoNotDisturbEnabled(boolean enabled) {
        }
    }
}
