/*
 * Stand-in for the Batch push SDK (not served by a registry): a plain holder of the
 * do-not-disturb flag that the app sets; no push service behind it.
 */
package com.batch.android;

public final class Batch {

    private Batch() {
    }

    public static final class Messaging {
        private static boolean sDoNotDisturb;

        private Messaging() {
        }

        public static void setDoNotDisturbEnabled(boolean enabled) {
            sDoNotDisturb = enabled;
        }

        public static boolean isDoNotDisturbEnabled() {
            return sDoNotDisturb;
        }
    }
}
