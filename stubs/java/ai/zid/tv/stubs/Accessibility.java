package ai.zid.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import ai.zid.tv.HomeButton;
import ai.zid.tv.MainActivity;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Host stand-in for the TV's accessibility system: the TV's Accessibility settings screen, switching the
 * "Zid TV Home button" service on (recorded in Settings.Secure and bound as Android binds it), and key
 * events handed to the service's key filter before any window sees them.
 */
public final class Accessibility {
    private Accessibility() {}

    /** Declares the TV settings app's Accessibility screen, as a TV has it. */
    public static void settingsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName screen = new ComponentName("com.android.tv.settings",
                "com.android.tv.settings.accessibility.AccessibilityActivity");
        pm.addActivityIfNotPresent(screen);
        IntentFilter f = new IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(screen, f);
    }

    /** The user switches the service on: Android records it, binds it and connects it. */
    public static HomeButton start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, HomeButton.class).flattenToString());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        HomeButton s = Robolectric.buildService(HomeButton.class).create().get();
        Method connected = HomeButton.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(s);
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

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Run.class).wasSuccessful() ? 0 : 1);
    }

    /** On its own: the home screen, the service switched on, and one Home press through it. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test public void run() throws Exception {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            settingsScreen();
            HomeButton s = start();
            System.out.println("Home kept by the service: " + key(s, KeyEvent.KEYCODE_HOME));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("Started: " + started);
            if (started != null) home.newIntent(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
