package com.velnemex.tele;

/**
 * Starts and stops the stub server (stubs/server) from tests. The class is loaded through the
 * system class loader, outside Robolectric's instrumenting sandbox, so one server runs per JVM.
 */
public final class StubServers {

    private StubServers() {
    }

    /** Waits (up to 5 minutes) while another JVM holds ports 80 and 443. */
    public static void up() {
        for (int attempt = 1; ; attempt++) {
            try {
                call("start");
                return;
            } catch (IllegalStateException e) {
                if (attempt == 60) {
                    throw e;
                }
                System.out.println("stub server ports busy, waiting");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    public static void down() {
        call("stop");
    }

    private static void call(String method) {
        try {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            loader.loadClass("com.velnemex.tele.stubserver.StubServer").getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stub server " + method + " failed", e.getCause() != null ? e.getCause() : e);
        }
    }
}
