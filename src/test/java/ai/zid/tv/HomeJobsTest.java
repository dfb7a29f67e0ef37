/*
 * Shared helpers and tests for the home screen's jobs, driving MainActivity with remote keys as a
 * TV delivers them. start installs the TV inputs and three apps, writes the "config" preferences
 * and builds the activity into the static controller and home fields. key, topView, focusTile and
 * choose then act on those fields, and HomeButtonTest and HomeScreenTest import them. key
 * dispatches a down and an up through the top window's ViewRootImpl, then runs a second of the
 * main looper, so each call leaves the UI settled. choose presses DPAD_DOWN until the focused
 * row's first text matches, then presses OK. The tests check results through the saved "apps" and
 * "look" values and through views tagged with package names, input ids, "add" and "settings".
 */
package ai.zid.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zid.tv.stubs.Installer;
import ai.zid.tv.stubs.TvInputs;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/** The home screen's jobs, driven by remote keys as a TV delivers them. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Package names that start installs; WX is labelled "Weather Now", which the add-app test
     * picks by that label.
     */
    static final String YT = "com.google.android.youtube.tv", NF = "com.netflix.ninja",
            WX = "org.example.weather";
    /**
     * Input ids from the TvInputs stub; the home screen tags HDMI tiles with these ids, so
     * focusTile and findViewWithTag take them as they are.
     */
    static final String HDMI1 = "ai.zid.tv.stubs.hdmi/.HdmiInputService/HW1",
            HDMI2 = "ai.zid.tv.stubs.hdmi/.HdmiInputService/HW2";
    /**
     * Static so other test classes reach the same activity through static imports; each start, or
     * HomeButtonTest.open, replaces it.
     */
    static ActivityController<MainActivity> controller;
    static MainActivity home;

    /** The plain home screen: setup done, What's new seen, three apps installed. */
    static MainActivity start(String apps, boolean whatsNewSeen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvInputs.install(app);
        install(YT, "YouTube");
        install(NF, "Netflix");
        install(WX, "Weather Now");
        // A null apps leaves the "apps" key unset, so the activity falls back to its own row.
        // whatsNewSeen false leaves "whats_new" unset, so the What's new panel opens first, as
        // whatsNewShowsOnceAndCustomizeItOpensCustomize needs.
        SharedPreferences.Editor e = prefs().edit().putBoolean("setup_done", true);
        if (whatsNewSeen) e.putString("whats_new", "1.9");
        if (apps != null) e.putString("apps", apps);
        e.commit();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        idle(2);
        return home;
    }

    /** An app installed on the TV, as the start installs the TV's own apps. */
    static void install(String pkg, String label) throws Exception {
        Start.install(pkg, label);
    }

    static SharedPreferences prefs() {
        // The same "config" file the home screen saves to, as the assertions on "apps" and "look"
        // show.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    static void idle(int seconds) {
        // idleFor advances the paused main looper's clock and runs every delayed task due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The topmost window that is open: the last shown dialog, else null (the home screen). */
    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest, skipping dismissed dialogs still held in the shown list.
        // With the settings panel open and then an inner list, it returns the inner list while it
        // shows, and the settings panel once the list closes.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    static View topView() {
        Dialog d = top();
        // Falls back to the home screen's window when no dialog shows, so keys and texts then
        // target the tiles.
        return (d != null ? d.getWindow() : home.getWindow()).getDecorView();
    }

    /** One press (down, up) into the topmost window, through its ViewRootImpl as Android does. */
    static void key(int code) {
        // Draining queued work first makes a dialog opened by the previous step count as the top
        // window.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = topView();
        // A window without focus drops keys, so a dialog just shown is given focus before the
        // press.
        if (!decor.hasWindowFocus()) decor.getViewRootImpl().windowFocusChanged(true);
        long t = SystemClock.uptimeMillis();
        // Down and up share one time stamp, so this is a short press and never a long press like
        // HomeButtonTest's holdBack.
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        idle(1);
    }

    static void focusTile(String key) {
        // Asserting here makes a missing or unfocusable tile fail at once, not at the next key.
        assertTrue(home.getWindow().getDecorView().findViewWithTag(key).requestFocus());
    }

    /** Every text in the view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A hidden view yields nothing, children included.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static List<String> shown() {
        return texts(topView());
    }

    /** Moves down the topmost list to the row titled text and presses OK on it. */
    static void choose(String text) {
        for (int i = 0; i < 30; i++) {
            View f = topView().findFocus();
            // Only a row whose first text is the wanted title matches. So choose("Dark") skips the
            // Appearance row even while its value reads Dark. After 30 presses it fails, listing
            // what was shown.
            if (f != null && texts(f).indexOf(text) == 0) { key(KeyEvent.KEYCODE_DPAD_CENTER); return; }
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        throw new AssertionError("no row " + text + " in " + shown());
    }

    @After public void closePanels() {
        CrystalPanel.dismissAll();
    }

    @Test public void addAppAppendsThePickedAppAndSavesTheRow() throws Exception {
        start(YT, true);
        focusTile("add");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown().contains("Add an app"));
        choose("Weather Now");
        assertNull(top());
        // The picked app is appended after the YouTube tile already in the row and saved at once.
        assertEquals(YT + "," + WX, prefs().getString("apps", null));
        assertNotNull(home.getWindow().getDecorView().findViewWithTag(WX));
    }

    @Test public void tileMenuMovesRemovesAndUninstallsApps() throws Exception {
        start(YT + "," + NF + "," + WX, true);
        focusTile(NF);
        key(KeyEvent.KEYCODE_MENU);
        choose("Move");
        // In move mode LEFT swaps the Netflix tile with YouTube, and OK saves the order NF, YT,
        // WX.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NF + "," + YT + "," + WX, prefs().getString("apps", null));

        focusTile(WX);
        key(KeyEvent.KEYCODE_MENU);
        choose("Remove from home");
        assertEquals(NF + "," + YT, prefs().getString("apps", null));
        assertNull(home.getWindow().getDecorView().findViewWithTag(WX));
        // Uninstall opens the TV's uninstaller; OK there removes the app and its tile.
        focusTile(NF);
        key(KeyEvent.KEYCODE_MENU);
        choose("Uninstall");
        // Installer.uninstall acts on the uninstaller intent the menu started, pressing OK there;
        // the test asserts it returns true.
        assertTrue(Installer.uninstall(shadowOf(home).getNextStartedActivity(), KeyEvent.KEYCODE_DPAD_CENTER));
        idle(1);
        assertNull(home.getWindow().getDecorView().findViewWithTag(NF));
    }

    @Test public void hdmiInputIsRenamedAndRemovedFromHome() throws Exception {
        start(YT, true);
        focusTile(HDMI1);
        key(KeyEvent.KEYCODE_MENU);
        choose("Rename");
        choose("PlayStation");
        assertEquals("PlayStation", texts(home.getWindow().getDecorView().findViewWithTag(HDMI1)).get(0));

        focusTile(HDMI2);
        key(KeyEvent.KEYCODE_MENU);
        choose("Remove from home");
        assertNull(home.getWindow().getDecorView().findViewWithTag(HDMI2));
        // MENU on Add offers the hidden input back.
        focusTile("add");
        key(KeyEvent.KEYCODE_MENU);
        // The hidden input is offered back under its label "HDMI 2", and choosing it restores its
        // tile.
        choose("HDMI 2");
        assertNotNull(home.getWindow().getDecorView().findViewWithTag(HDMI2));
    }

    @Test public void settingsRowsOpenWhatTheyName() throws Exception {
        start(YT, true);
        // Each pair is a settings row title and what it must open. A value starting "android." is
        // a Settings action that must be started, any other value is a text the opened panel must
        // show, and null means the panel shows the row's own title.
        String[][] rows = {{"Phone remote", "Website remote"}, {"Bluetooth & remotes", null},
                {"iPhone remote", null}, {"Picture & display", null}, {"Customize", "Appearance"}, {"Wi-Fi", "More Wi-Fi settings"},
                {"Language", "العربية"}, {"Time format", "24-hour"}, {"Sound", "Volume"},
                {"Apps", "YouTube"}, {"Date & time", null}, {"About this TV", null},
                {"What's new in Zid TV", "Customize it"},
                {"Accessibility", Settings.ACTION_ACCESSIBILITY_SETTINGS},
                {"Advanced TV settings", Settings.ACTION_SETTINGS}};
        for (String[] row : rows) {
            focusTile("settings");
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            choose(row[0]);
            if (row[1] != null && row[1].startsWith("android.")) {
                assertEquals(row[1], shadowOf(home).getNextStartedActivity().getAction());
            } else {
                assertTrue(row[0] + ": " + shown(), shown().contains(row[1] != null ? row[1] : row[0]));
            }
            // A HOME intent to the running activity closes whatever the row opened; top() must be
            // null before the next row.
            controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
            idle(1);
            assertNull(row[0], top());
        }
    }

    /** Language -> العربية rebuilds the home screen in Arabic, right to left. */
    @Test public void arabicRebuildsTheHomeScreenRightToLeft() throws Exception {
        start(YT, true);
        focusTile("settings");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("Language");
        choose("العربية");
        // Choosing Arabic recreates the activity, so the controller now holds a new instance.
        assertNotSame(home, controller.get());
        assertEquals("ar", Locale.getDefault().getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, controller.get().getResources().getConfiguration().getLayoutDirection());
    }

    /** The Wallpaper picker shows the focused scene at once; Back puts the saved one back; a picked scene
     *  stays when the screen is rebuilt. */
    @Test public void wallpaperPickerPreviewsLiveAndBackUndoes() throws Exception {
        start(YT, true);
        focusTile("settings");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("Customize");
        choose("Wallpaper");
        // scene is a private MainActivity field read by reflection; its shown() value is compared
        // with Scene constants.
        Scene scene = ReflectionHelpers.getField(home, "scene");
        int saved = scene.shown();
        // Moving focus down the picker previews that scene at once, without saving it.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Scene.MILKY, scene.shown());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(saved, scene.shown());
        focusTile("settings");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("Customize");
        choose("Wallpaper");
        choose("Milky Way");
        // Recreating the activity checks that the picked scene was saved and is loaded again.
        home = controller.recreate().get();
        idle(2);
        assertEquals(Scene.MILKY, ((Scene) ReflectionHelpers.getField(home, "scene")).shown());
    }

    @Test public void customizeAppearanceIsSavedAndApplied() throws Exception {
        start(YT, true);
        focusTile("settings");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("Customize");
        choose("Appearance");
        choose("Dark");
        assertEquals("dark", prefs().getString("look", null));
        // Customize comes back on its Appearance row, which now reads Dark.
        assertEquals("Appearance", texts(topView().findFocus()).get(0));
        assertTrue(texts(topView().findFocus()).contains("Dark"));
        // The tiles are rebuilt in the dark skin: light text on the Settings tile.
        TextView label = (TextView) ((ViewGroup) ((ViewGroup) home.getWindow().getDecorView()
                .findViewWithTag("settings")).getChildAt(0)).getChildAt(1);
        assertEquals(0xE0FFFFFF, label.getCurrentTextColor());
    }

    @Test public void whatsNewShowsOnceAndCustomizeItOpensCustomize() throws Exception {
        start(YT, false);
        assertTrue(shown().toString(), shown().contains("Customize it"));
        // whats_new is written as soon as the panel shows, which is what keeps it from showing
        // twice; OK then acts on the focused Customize it row.
        assertEquals("1.9", prefs().getString("whats_new", null));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown().contains("Customize"));
        assertTrue(shown().contains("Appearance"));
    }
}
