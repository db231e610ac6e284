package fr.welmevio.connectedpool.data_model;

/**
 * The app's log: android.util.Log's calls, written only while the app is debuggable, so a release
 * build logs nothing.
 */
public final class Log {

    private Log() {
    }

    private static boolean isEnabled() {
        App app = App.getInstance();
        return app == null || (app.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int e(String tag, String msg) {
        return isEnabled() ? android.util.Log.e(tag, String.valueOf(msg)) : 0;
    }

    public static int d(String tag, String msg) {
        return isEnabled() ? android.util.Log.d(tag, String.valueOf(msg)) : 0;
    }

    public static int i(String tag, String msg) {
        return isEnabled() ? android.util.Log.i(tag, String.valueOf(msg)) : 0;
    }

    public static int v(String tag, String msg) {
        return isEnabled() ? android.util.Log.v(tag, String.valueOf(msg)) : 0;
    }
}
