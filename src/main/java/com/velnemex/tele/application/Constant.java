package com.velnemex.tele.application;

/**
 * Device modes, set by App.onCreate before any screen starts.
 */
public class Constant {
    public static boolean IS_TABLET = false;
    public static boolean IS_TV = false;
}
