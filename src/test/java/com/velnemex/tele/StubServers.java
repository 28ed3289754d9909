package com.velnemex.tele;

/**
 * Starts and stops the stub server (stubs/server) from tests. The class is loaded through the
 * system class loader, outside Robolectric's instrumenting sandbox, so one server runs per JVM.
 */
public final class StubServers {

    private StubServers() {
    }

    public static void up() {
        call("start");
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
