package com.velnemex.tele;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.Supplier;

/** Waits for Volley and Picasso, which deliver on the main looper (Picasso after a delay). */
public final class TestUtils {

    private TestUtils() {
    }

    public static void await(Supplier<Boolean> done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.get()) {
            throw new AssertionError("timed out");
        }
    }

    /** Clears a singleton kept in a static field between tests. */
    public static void resetSingleton(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
