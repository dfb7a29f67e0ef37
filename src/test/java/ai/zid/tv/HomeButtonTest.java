/*
 * Drives MainActivity under Robolectric with the Accessibility stub to check the Home button
 * service and the rows that turn it on. The tests cover four flows: Home routed through the
 * service brings the home screen forward, a held Back opens a stock launcher, phone keys and text
 * fall back to the service, and the setup and question rows send the user to Accessibility
 * settings. Each test first calls open, or HomeJobsTest.start, to reset state and build the
 * activity into HomeJobsTest's static controller and home fields. Those fields are what the
 * imported helpers choose, key, shown and top act on. The After hook dismisses every CrystalPanel
 * so no panel leaks into the next test.
 */
package ai.zid.tv;

import static ai.zid.tv.HomeJobsTest.choose;
import static ai.zid.tv.HomeJobsTest.controller;
import static ai.zid.tv.HomeJobsTest.home;
import static ai.zid.tv.HomeJobsTest.idle;
import static ai.zid.tv.HomeJobsTest.key;
import static ai.zid.tv.HomeJobsTest.prefs;
import static ai.zid.tv.HomeJobsTest.shown;
import static ai.zid.tv.HomeJobsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zid.tv.stubs.Accessibility;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/** The Home button service and the setup and question rows that turn it on. */
@RunWith(RobolectricTestRunner.class)
public class HomeButtonTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void closePanels() {
        CrystalPanel.dismissAll();
    }

    /** A TV with an Accessibility screen; the service off unless switched on. */
    private void open(boolean setupDone) throws Exception {
        Accessibility.settingsScreen();
        // Writing whats_new as seen leaves only two possible first panels: the setup steps when
        // setupDone is false, or the Home button question.
        prefs().edit().putBoolean("setup_done", setupDone).putString("whats_new", "1.9").commit();
        // askedHomeButton is static on MainActivity, so it outlives one activity in the same test
        // JVM. Clearing it by reflection lets each open ask the Home button question again, which
        // homeButtonQuestion needs when it opens four times.
        Field asked = MainActivity.class.getDeclaredField("askedHomeButton");
        asked.setAccessible(true);
        asked.set(null, false);
        // Touch mode off makes focus behave as with a TV remote, so the DPAD presses in choose
        // move focus between rows.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        // The decor view needs window focus before the first key can move focus; idle(2) then runs
        // the posted work that opens any first panel.
        home.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        idle(2);
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Home goes through the service to the home screen, closing its panels; other keys pass. */
    @Test public void homeThroughTheServiceBringsTheHomeScreen() throws Exception {
        open(true);
        choose("Not now");
        HomeButton s = Accessibility.start();
        assertTrue(PhoneRemote.get(app).canReadScreen());
        // Opening the settings panel gives Home something to close, checked once the new intent
        // arrives.
        HomeJobsTest.focusTile("settings");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(top() != null);

        // Accessibility.key reports whether the service consumed the key; Home is consumed and
        // starts MainActivity with the home extra.
        assertTrue(Accessibility.key(s, KeyEvent.KEYCODE_HOME));
        Intent i = started();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("home", false));
        // Handing the started intent to the running activity is what closes its panels, so top()
        // must be null afterwards.
        controller.newIntent(i);
        idle(1);
        assertNull(top());
        // Keys other than Home are not consumed, so they pass on to the app in front.
        assertFalse(Accessibility.key(s, KeyEvent.KEYCODE_DPAD_DOWN));

        // Once the service unbinds, canReadScreen turns false again.
        s.onUnbind(new Intent());
        assertFalse(PhoneRemote.get(app).canReadScreen());
    }

    private void holdBack() {
        View decor = home.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // A held key arrives as a down with repeat 0, then a repeat-1 down 600 ms later carrying
        // FLAG_LONG_PRESS, then the up at 700 ms.
        decor.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        decor.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, -1, 0,
                KeyEvent.FLAG_LONG_PRESS));
        decor.dispatchKeyEvent(new KeyEvent(t, t + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /** Back held opens the TV's stock launcher when it has one, and otherwise stays home. */
    @Test public void backHeldOpensTheStockLauncher() throws Exception {
        open(true);
        choose("Not now");
        holdBack();
        // With no activity for the HOME category, nothing is started and the home screen does not
        // finish.
        assertNull(started());
        assertFalse(home.isFinishing());

        ComponentName stock = new ComponentName("com.google.android.tvlauncher", "com.google.android.tvlauncher.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(stock);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // The MAIN action with HOME and DEFAULT categories is what lets the package manager
        // resolve the registered activity as a launcher.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(stock, f);
        holdBack();
        assertEquals("com.google.android.tvlauncher", started().getPackage());
    }

    /** With no adb, a phone's arrow is the service's global action and its text is set on the focused field. */
    @Config(shadows = Accessibility.Service.class)
    @Test public void phoneKeysAndTextGoThroughTheService() throws Exception {
        List<String> tv = new ArrayList<>();
        // tv collects the global actions the service performs, and front gives the service the
        // view currently in front.
        Accessibility.tv = tv::add;
        Accessibility.front = HomeJobsTest::topView;
        Accessibility.start();
        HomeJobsTest.start(null, true);
        HomeJobsTest.focusTile(HomeJobsTest.HDMI1);
        key(KeyEvent.KEYCODE_MENU);
        choose("Rename");
        choose("Type a name…");
        // The window manager shows the window.
        HomeJobsTest.topView().getViewRootImpl().dispatchAppVisibility(true);
        idle(1);
        PhoneRemote phone = PhoneRemote.get(app);
        assertTrue(phone.type("Den"));
        // The typed text lands in the focused field after the name already there, giving "HDMI
        // 1Den".
        assertEquals("HDMI 1Den", ((TextView) HomeJobsTest.topView().findFocus()).getText().toString());
        assertTrue(phone.press("right"));
        assertEquals(List.of("right"), tv);
    }

    /** Language (back after Home), then the Home button (on in Accessibility, back with Back), look, all set. */
    @Test public void firstRunSetupTurnsTheHomeButtonOn() throws Exception {
        open(false);
        assertTrue(shown().contains("Welcome to Zid TV"));
        // Home pressed during setup (a MAIN/HOME intent between pause and resume) leaves the
        // welcome step in place.
        controller.pause().newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).resume();
        idle(2);
        assertTrue(shown().contains("Welcome to Zid TV"));
        choose("English");
        assertTrue(shown().contains("Open Zid TV with Home"));
        choose("Turn on the Home button");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());

        // The service is switched on while the settings screen is open; pause and resume model
        // coming back with Back, after which setup moves on to the look step.
        Accessibility.start();
        controller.pause().resume();
        idle(2);
        assertTrue(shown().contains("Pick your look"));
        choose("Dark");
        assertEquals("dark", prefs().getString("look", null));
        assertTrue(shown().contains("You're all set"));
        choose("Start using Zid TV");
        assertTrue(prefs().getBoolean("setup_done", false));
    }

    /** The question offers Accessibility, Not now, Don't ask again; never asked while on. */
    @Test public void homeButtonQuestion() throws Exception {
        open(true);
        assertTrue(shown().contains("The Home button is off"));
        choose("Turn it back on");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());

        open(true);
        choose("Not now");
        // Not now writes no home_button_never key, so the question returns on the next open. Don't
        // ask again writes it, so the open after that shows no panel.
        assertFalse(prefs().contains("home_button_never"));
        open(true);
        choose("Don't ask again");
        open(true);
        assertNull(top());

        // With the key removed but the service on, the question still does not appear.
        prefs().edit().remove("home_button_never").commit();
        Accessibility.start();
        open(true);
        assertNull(top());
    }
}
