package com.bravilor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import com.bravilor.lurking.android.MainActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does, as a store flavour picked by the package name an activity answers. */
final class App {
    static final String PACKAGE = "com.bravilor.lurking.android";

    public static class Oem extends MainActivity {
        @Override public String getPackageName() { return PACKAGE + ".oem.full"; }
    }
    public static class OneStore extends MainActivity {
        @Override public String getPackageName() { return PACKAGE + ".mobowl.onestore"; }
    }
    public static class Amazon extends MainActivity {
        @Override public String getPackageName() { return PACKAGE + ".amzn"; }
    }
    public static class Premium extends MainActivity {
        @Override public String getPackageName() { return PACKAGE + ".full"; }
    }

    static <T extends MainActivity> ActivityController<T> build(Class<T> flavour) {
        Application app = RuntimeEnvironment.getApplication();
        // Android grants these at install; under Robolectric the host does it
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Analytics logs its hits instead of sending them
        GoogleAnalytics.getInstance(app).setDryRun(true);
        return Robolectric.buildActivity(flavour);
    }

    static <T extends MainActivity> T start(Class<T> flavour) {
        return build(flavour).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first log line of tag that contains text, waiting for it while the main looper runs; null if none came. */
    static String awaitLog(String tag, String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) {
                    return item.msg;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** What the native game was told of, waiting for it. */
    static String awaitGame(String text) throws InterruptedException {
        return awaitLog("[GAME]", text, 10000);
    }

    /** How many alerts with this message have been shown. */
    static int alerts(String message) {
        idle();
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                count++;
            }
        }
        return count;
    }

    static BaseStoreProvider provider(MainActivity activity) throws ReflectiveOperationException {
        java.lang.reflect.Field field = SBStore.class.getDeclaredField("m_StoreProvider");
        field.setAccessible(true);
        return (BaseStoreProvider) field.get(activity.GetStore());
    }
}
