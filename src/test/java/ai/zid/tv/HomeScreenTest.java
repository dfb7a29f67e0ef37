/*
 * Checks what a freshly built home screen shows and opens: its tiles and clock, launching an app
 * from a tile, quick icons for settings screens the TV has, and the clock's format and digits.
 * settled marks setup and What's new as done before each test, so no first-run panel covers the
 * tiles. home() builds and settles a new MainActivity on each call, so a test that changes
 * preferences builds another to see them. Screens the TV has are registered as activities with
 * intent filters on Robolectric's package manager shadow.
 */
package ai.zid.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    @Before public void settled() {
        config().edit().putBoolean("setup_done", true).putString("whats_new", "1.9").commit();
    }

    private android.content.SharedPreferences config() {
        return app.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    private MainActivity home() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return a;
    }

    /**
     * Registers an activity named pkg.Main whose filter has the given action and category, so
     * intents for that action resolve to it.
     */
    private void screen(String pkg, String action, String category) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        pm.addIntentFilterForActivity(c, f);
    }

    /**
     * Depth-first search; returns the first view whose tag equals tag, or null.
     */
    private static View find(View v, Object tag) {
        if (tag.equals(v.getTag())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), tag);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * Sends the press to the activity directly, so it reaches the focused view without the
     * ViewRootImpl path that HomeJobsTest.key uses.
     */
    private static void ok(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    /** The home screen comes up with the clock and its tiles. */
    @Test public void homeScreenComesUpWithItsTiles() throws Exception {
        HomeJobsTest.install("com.example.movies", "Movies");
        View root = home().getWindow().getDecorView();
        java.util.List<String> texts = HomeJobsTest.texts(root);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Movies", "Settings", "Add app")));
        // The clock's content description must read as H:MM or HH:MM.
        assertTrue(findClock(root).getContentDescription().toString().matches("\\d{1,2}:\\d{2}"));
    }

    /** OK on an app tile launches it; once the app is gone, OK leaves the screen as it is. */
    @Test public void tileLaunchesItsApp() throws Exception {
        HomeJobsTest.install("com.example.movies", "Movies");
        config().edit().putString("apps", "com.example.movies").commit();
        MainActivity a = home();
        View tile = find(a.getWindow().getDecorView(), "com.example.movies");
        tile.requestFocus();
        ok(a);
        assertEquals("com.example.movies", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // With the activity removed the launch no longer resolves. OK then starts nothing, the
        // screen does not finish and focus stays on the tile.
        pm.removeActivity(new ComponentName("com.example.movies", "com.example.movies.Main"));
        ok(a);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertTrue(tile.isFocused());
    }

    /** Quick icons show only for screens the TV has, and open them. */
    @Test public void quickIconsOpenTheTvScreens() {
        screen("com.android.tv.settings", Settings.ACTION_BLUETOOTH_SETTINGS, Intent.CATEGORY_DEFAULT);
        // picture has no registered screen, so its icon must be absent while bluetooth's shows and
        // opens its action.
        config().edit().putString("quick", "bluetooth, picture").commit();
        MainActivity a = home();
        assertNull(find(a.getWindow().getDecorView(), "quick:picture"));
        find(a.getWindow().getDecorView(), "quick:bluetooth").performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    private String clock() {
        View v = home().getWindow().getDecorView();
        return String.valueOf(findClock(v).getContentDescription());
    }

    private static View findClock(View v) {
        if (v instanceof CrystalClock) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = findClock(((ViewGroup) v).getChildAt(i));
            if (hit != null) return hit;
        }
        return null;
    }

    /** The clock: 12 h without a leading zero, 24 h, the system's choice, Arabic digits; kept current. */
    @Test public void clockFollowsTheTimeFormatAndDigits() {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 13:05:01.
        TimeZone.setDefault(new SimpleTimeZone((int) (47101000L - System.currentTimeMillis() % 86400000L), "T"));
        config().edit().putString("clock", "12").commit();
        // Each clock() builds a new activity, so the preference just written is read.
        assertEquals("1:05", clock());
        config().edit().putString("clock", "24").commit();
        assertEquals("13:05", clock());
        config().edit().remove("clock").putString("digits", "ar").commit();
        // With no clock preference the system TIME_12_24 value of 24 decides the format, and
        // digits ar switches to Arabic-Indic numerals.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        MainActivity a = home();
        assertEquals("١٣:٠٥", String.valueOf(findClock(a.getWindow().getDecorView()).getContentDescription()));
        // A minute on.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 60000, "T"));
        // The zone moves one minute ahead and the looper runs a minute, so the clock's own update
        // must show 13:06.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("١٣:٠٦", String.valueOf(findClock(a.getWindow().getDecorView()).getContentDescription()));
        // The default zone is restored so later tests see the real time.
        TimeZone.setDefault(zone);
    }
}
