package mylib.utils;

/**
 * Device values set once by AndroidApp.initLocalProcess.
 */
public class Global {
    /**
     * Screen width in pixels.
     */
    public static int sWidth;
}
