package ai.zid.tv.stubs;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import ai.zid.tv.HomeButton;
import ai.zid.tv.Start;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

/**
 * Host stand-in for the TV's accessibility system: the TV's Accessibility settings screen, switching the
 * "Zid TV Home button" service on (recorded in Settings.Secure and bound as Android binds it), key
 * events handed to the service's key filter before any window sees them, window-state events, the active
 * window's nodes and global actions (the Service shadow, in @Config(shadows) of the start and its tests).
 */
public final class Accessibility {
    private Accessibility() {}

    /** Declares the TV settings app's Accessibility screen, as a TV has it. */
    public static void settingsScreen() {
        Start.declare(new ComponentName("com.android.tv.settings", "com.android.tv.settings.accessibility.AccessibilityActivity"),
                Start.filter(Settings.ACTION_ACCESSIBILITY_SETTINGS, Intent.CATEGORY_DEFAULT));
    }

    /** The user switches the service on: Android records it, binds it and connects it. */
    public static HomeButton start() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, HomeButton.class).flattenToString());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        HomeButton s = Robolectric.buildService(HomeButton.class).create().get();
        try {
            Method connected = HomeButton.class.getDeclaredMethod("onServiceConnected");
            connected.setAccessible(true);
            connected.invoke(s);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        return s;
    }

    /** One press of a key through the service's key filter; true when the service kept it. */
    public static boolean key(HomeButton s, int keyCode) throws Exception {
        Method filter = HomeButton.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
        filter.setAccessible(true);
        long t = SystemClock.uptimeMillis();
        boolean kept = (Boolean) filter.invoke(s, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
        filter.invoke(s, new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
        return kept;
    }

    /** The accessibility system tells the service that the app in front changed. */
    public static void window(HomeButton s, String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        s.onAccessibilityEvent(e);
    }

    /**
     * The active window's node tree, live: queries and actions (set text, focus, click) reach the window's
     * views through its in-process accessibility connection, on the main thread, as on Android.
     */
    public static AccessibilityNodeInfo root(View window) {
        // Robolectric runs Android's own node code once a query from the app process is enabled.
        new AccessibilityNodeInfo().setQueryFromAppProcessEnabled(window, true);
        AccessibilityNodeInfo n = window.createAccessibilityNodeInfo();
        n.setConnectionId(window.getViewRootImpl().getDirectAccessibilityConnectionId());
        return n;
    }

    /** The lines the TV acts on (global actions), and its window in front (null while another app has it). */
    public static Consumer<String> tv;
    public static Supplier<View> front;

    /** The accessibility system as Android gives it to the service: the active window and global actions. */
    @Implements(AccessibilityService.class)
    public static class Service extends ShadowAccessibilityService {
        @Implementation protected AccessibilityNodeInfo getRootInActiveWindow() {
            FutureTask<AccessibilityNodeInfo> t = new FutureTask<>(() -> {
                View w = front == null ? null : front.get();
                return w == null ? null : root(w);
            });
            if (Looper.myLooper() == Looper.getMainLooper()) t.run();
            else new Handler(Looper.getMainLooper()).post(t);
            try { return t.get(5, TimeUnit.SECONDS); } catch (Exception e) { return null; }
        }

        /** Back, Home and the D-pad act as those keys; lock screen puts the TV to sleep. */
        @Implementation protected boolean performGlobalAction(int action) {
            super.performGlobalAction(action);
            String line;
            switch (action) {
                case AccessibilityService.GLOBAL_ACTION_BACK: line = "back"; break;
                case AccessibilityService.GLOBAL_ACTION_HOME: line = "home"; break;
                case AccessibilityService.GLOBAL_ACTION_DPAD_UP: line = "up"; break;
                case AccessibilityService.GLOBAL_ACTION_DPAD_DOWN: line = "down"; break;
                case AccessibilityService.GLOBAL_ACTION_DPAD_LEFT: line = "left"; break;
                case AccessibilityService.GLOBAL_ACTION_DPAD_RIGHT: line = "right"; break;
                case AccessibilityService.GLOBAL_ACTION_DPAD_CENTER: line = "ok"; break;
                case AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN: line = "sleep"; break;
                default: return false;
            }
            if (tv != null) tv.accept(line);
            return tv != null;
        }
    }
}
