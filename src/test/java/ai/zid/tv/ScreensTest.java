/*
 * Drives the launcher's settings panels, intent handling and the TV's own screens through the
 * Robolectric home activity that HomeJobsTest.start brings up. Tests press D-pad keys and read
 * back the visible texts with shown and texts. The helpers settings and choose walk from the
 * settings tile into nested panels, press finds a row anywhere in the topmost panel, and deliver
 * hands a new intent to the running activity and lets its queued work run. started() pops the next
 * intent from the application's started-activity queue, so each call consumes one. Process-wide
 * state such as the time zone is restored in a finally block, and panels and the stub sound are
 * reset after each test.
 */
package ai.zid.tv;

import static ai.zid.tv.HomeJobsTest.NF;
import static ai.zid.tv.HomeJobsTest.WX;
import static ai.zid.tv.HomeJobsTest.YT;
import static ai.zid.tv.HomeJobsTest.choose;
import static ai.zid.tv.HomeJobsTest.focusTile;
import static ai.zid.tv.HomeJobsTest.home;
import static ai.zid.tv.HomeJobsTest.idle;
import static ai.zid.tv.HomeJobsTest.key;
import static ai.zid.tv.HomeJobsTest.prefs;
import static ai.zid.tv.HomeJobsTest.shown;
import static ai.zid.tv.HomeJobsTest.texts;
import static ai.zid.tv.HomeJobsTest.top;
import static ai.zid.tv.HomeJobsTest.topView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zid.tv.stubs.Installer;
import ai.zid.tv.stubs.Radios;
import ai.zid.tv.stubs.Sound;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/** Config and deep links by intent, the TV's own screens and the legal pages. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Closes every panel after each test so that top() and shown() in the next test start from the
     * home screen.
     */
    @After public void closePanels() {
        CrystalPanel.dismissAll();
        // The TV's sound is static; Robolectric calls no resetter of a shadow that only @Config names.
        Sound.reset();
    }

    /**
     * The MAIN/HOME intent the launcher receives when Home is pressed; tests add extras to it for
     * config and deep links.
     */
    private static Intent home() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /**
     * newIntent reaches the activity that is already running, and idle(1) lets the work it posts
     * run before the test asserts.
     */
    private static void deliver(Intent i) {
        HomeJobsTest.controller.newIntent(i);
        idle(1);
    }

    /** OK on the topmost panel's row titled text, above or below the focus. */
    private static void press(String text) {
        // Searches the whole topmost panel instead of stepping the focus, so the row may sit above
        // or below it; if the row is missing, the assert message lists what was shown.
        View row = row(topView(), text);
        assertNotNull(text + " in " + shown(), row);
        row.requestFocus();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /**
     * Depth-first search that returns the first focusable view whose first text is exactly text. A
     * view that doesn't match still has its children searched. For example, a row with texts
     * ["Soundbar", "Audio  ·  Paired"] matches "Soundbar" but not "Audio  ·  Paired".
     */
    private static View row(View v, String text) {
        if (v.isFocusable() && texts(v).indexOf(text) == 0) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = row(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * Opens the settings tile with OK, then picks each title in turn, one per nested panel, as in
     * settings("Sound", "Volume").
     */
    private static void settings(String... path) {
        focusTile("settings");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        for (String p : path) choose(p);
    }

    /**
     * Pops the next activity the application started, or null if there is none.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Config extras apply once per stamp; "auto"/"none" clear, fakeinputs=1 unhides its inputs
     *  and shows the TV's tuner, fakeinputs=0 hides it. */
    @Test public void configIntentIsAppliedOncePerStamp() throws Exception {
        // Two hidden inputs, one from the fake input package and one other; "quick" is set so the
        // " none " extra has something to clear.
        prefs().edit().putString("hiddeninputs", "com.ansub.fakeinput/HW1\nx/HW9").putString("quick", "sound").commit();
        HomeJobsTest.start(YT, true);
        // " none " is padded with spaces, so it only clears "quick" if the value is trimmed before
        // it is compared.
        deliver(home().putExtra("apps", NF).putExtra("quick", " none ").putExtra("fakeinputs", "1")
                .putExtra("stamp", "7"));
        assertEquals(NF, prefs().getString("apps", null));
        assertNull(prefs().getString("quick", null));
        // fakeinputs=1 unhides only the fake package's entry: "com.ansub.fakeinput/HW1" goes and
        // "x/HW9" stays.
        assertEquals("x/HW9", prefs().getString("hiddeninputs", null));
        assertNotNull(home.getWindow().getDecorView().findViewWithTag(NF));
        assertNull(home.getWindow().getDecorView().findViewWithTag(YT));
        String tuner = "ai.zid.tv.stubs.tuner/.TunerInputService/HW0";
        assertNotNull(home.getWindow().getDecorView().findViewWithTag(tuner));

        // The same stamp 7 again, so this apps extra is ignored and NF stays.
        deliver(home().putExtra("apps", WX).putExtra("stamp", "7"));
        assertEquals(NF, prefs().getString("apps", null));
        // The new stamp 8 applies: "auto" removes the apps preference, and fakeinputs=0 removes
        // its preference and the tuner tile.
        deliver(home().putExtra("apps", "auto").putExtra("fakeinputs", "0").putExtra("stamp", "8"));
        assertNull(prefs().getString("apps", null));
        assertNull(prefs().getString("fakeinputs", null));
        assertNull(home.getWindow().getDecorView().findViewWithTag(tuner));
    }

    /** A deep link opens its panel even with Home, once; a plain Home closes it. */
    @Test public void deepLinksOpenTheirPanelsAndHomeClosesThem() throws Exception {
        HomeJobsTest.start(YT, true);
        // Each pair holds an open value and a text that only its panel shows.
        String[][] links = {{"wifi", "More Wi-Fi settings"}, {"remote", "iPhone remote"},
                {"appcontrol", "Control apps from your phone"}, {"settings", "Settings"}};
        for (String[] link : links) {
            deliver(home().putExtra("open", link[0]));
            assertTrue(link[0] + ": " + shown(), shown().contains(link[1]));
            // The extra is taken off the activity's intent, so the link acts once.
            assertFalse(home.getIntent().hasExtra("open"));
            deliver(home());
            assertNull(link[0], top());
        }
    }

    /** Bluetooth lists the paired remote, scans and pairs, forgets, and turns off (the TV's radio). */
    @Test @Config(shadows = {Radios.Adapter.class, Radios.Device.class})
    public void bluetoothScansPairsForgetsAndTurnsOff() throws Exception {
        // The stub radio is put in place before the activity starts, so the panel finds the paired
        // remote in it.
        Radios.install();
        HomeJobsTest.start(YT, true);
        settings("Bluetooth & remotes");
        assertTrue(shown().toString(), shown().containsAll(Arrays.asList("TV Remote", "Remote or keyboard  ·  Paired")));
        press("Pair a new device");
        assertTrue(shown().contains("Searching…"));
        // Gives the stub scan time to report devices before Soundbar can be pressed, and later
        // gives pairing time to finish.
        idle(3);
        press("Soundbar");
        idle(3);
        assertTrue(shown().toString(), shown().contains("Audio  ·  Paired"));
        // Pressing a paired device again opens its detail panel, which holds Forget.
        press("Soundbar");
        press("Forget this device");
        idle(2);
        assertFalse(shown().contains("Audio  ·  Paired"));
        // The Bluetooth row is the on/off switch; once it is off the panel holds only the header,
        // the switch and Off.
        press("Bluetooth");
        idle(2);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(Arrays.asList("Bluetooth & remotes", "Bluetooth", "Off"), shown());
    }

    /** The arrows on Volume step the TV's volume; Mute mutes it and the panel stays on its row. */
    @Test @Config(shadows = Sound.class)
    public void volumeStepsAndMutes() throws Exception {
        HomeJobsTest.start(YT, true);
        settings("Sound", "Volume");
        // Each arrow moves the stub's stream volume one step, and the focused row's second text
        // shows it as a percentage.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(texts(topView().findFocus()).get(1).contains(" 47%"));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(texts(topView().findFocus()).get(1).contains(" 33%"));
        press("Mute");
        // Focus stays on the same row, and its title flips from Mute to Unmute.
        assertEquals("Unmute", texts(topView().findFocus()).get(0));
    }

    /** Adjusted rows are mirrored right to left: in Arabic, LEFT raises the volume. */
    @Test @Config(shadows = Sound.class)
    public void arabicArrowsAreMirrored() throws Exception {
        // The lang preference is set before start, so the panels are in Arabic and rows are chosen
        // by their Arabic titles.
        prefs().edit().putString("lang", "ar").commit();
        HomeJobsTest.start(YT, true);
        settings("الصوت", "مستوى الصوت");
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int before = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // In a right-to-left layout LEFT points toward larger values, so one press adds one to the
        // music stream.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(before + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The sleep timeout steps and stops at Never; without the grant OK asks for it. */
    @Test public void sleepTimeoutStepsOrAsksForTheWriteGrant() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // 7200000 ms is two hours, so one RIGHT reaches the next step, four hours.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 7200000);
        HomeJobsTest.start(YT, true);
        settings("Picture & display");
        choose("Turn off screen after");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(texts(topView().findFocus()).get(1).startsWith("4 hours"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(texts(topView().findFocus()).get(1).startsWith("Never"));
        // Never is written to the setting as Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(texts(topView().findFocus()).get(1).startsWith("4 hours"));
        // A TV that keeps Never as -1 stays there.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        // RIGHT from a stored -1 still reads Never.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(texts(topView().findFocus()).get(1).startsWith("Never"));
        CrystalPanel.dismissAll();

        // With WRITE_SETTINGS denied through app ops, opening the row shows a prompt instead of
        // the stepper.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        settings("Picture & display");
        choose("Turn off screen after");
        assertTrue(shown().contains("Press OK to allow Zid TV to change this"));
        // Opening the row also starts the system's grant screen for this package.
        Intent grant = started();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:ai.zid.tv", grant.getDataString());
    }

    /** Apps lists by label; Uninstall and OK on the TV's uninstaller removes the tile; a system app
     *  offers no Uninstall. */
    @Test public void appsAreOpenedAddedRemovedUninstalledAndDetailed() throws Exception {
        HomeJobsTest.start(YT, true);
        // Marks WX's package as a system app; the last check expects no Uninstall for Weather Now.
        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(WX).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        settings("Apps");
        List<String> list = shown();
        // Rows are sorted by label: Netflix, then Weather Now, then YouTube.
        assertTrue(list.toString(), list.indexOf("Netflix") < list.indexOf("Weather Now")
                && list.indexOf("Weather Now") < list.indexOf("YouTube"));
        assertEquals("On home screen", list.get(list.indexOf("YouTube") + 1));
        press("Netflix");
        press("Add to home screen");
        // Adding appends the app to the comma-separated apps preference, after YT.
        assertEquals(YT + "," + NF, prefs().getString("apps", null));
        assertNotNull(home.getWindow().getDecorView().findViewWithTag(NF));
        press("YouTube");
        press("Remove from home screen");
        assertEquals(NF, prefs().getString("apps", null));

        // Each action row with the intent action it must start; Uninstall comes last, so i ends up
        // holding the delete intent.
        String[][] acts = {{"Open", Intent.ACTION_MAIN},
                {"Storage, permissions and more", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}, {"Uninstall", Intent.ACTION_DELETE}};
        Intent i = null;
        for (String[] act : acts) {
            press("Netflix");
            press(act[0]);
            i = started();
            assertEquals(act[1], i.getAction());
            // The launch intent names the package, while the details and delete intents carry it
            // as a package: URI, so either form passes.
            assertTrue(NF.equals(i.getPackage()) || ("package:" + NF).equals(i.getDataString()));
        }
        // OK on the TV's uninstaller removes the app, and its tile goes.
        assertTrue(Installer.uninstall(i, KeyEvent.KEYCODE_DPAD_CENTER));
        // Lets the removal broadcast rebuild the tiles.
        idle(1);
        assertNull(home.getWindow().getDecorView().findViewWithTag(NF));
        press("Weather Now");
        assertFalse(shown().contains("Uninstall"));
    }

    /** Date & time shows the offset; About reads model, memory, storage, IP. */
    @Test public void dateTimeAndAboutReadTheDevice() throws Exception {
        // The default zone is shared by the whole process, so it is saved here and restored in
        // finally.
        TimeZone was = TimeZone.getDefault();
        // -(3·60+30)·60000 = -12,600,000 ms, which is shown as GMT−3:30 with a Unicode minus sign.
        TimeZone.setDefault(new SimpleTimeZone(-(3 * 60 + 30) * 60000, "Test/Zone"));
        try {
            HomeJobsTest.start(YT, true);
            settings("Date & time");
            assertTrue(shown().toString(), shown().stream().anyMatch(s -> s.endsWith("  ·  GMT−3:30")));
        } finally {
            TimeZone.setDefault(was);
        }
        CrystalPanel.dismissAll();

        // Manufacturer and model are joined as "Acme TV1", with the manufacturer capitalized.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("TV1");
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 3·2^29 bytes free is 1.5 GiB and 4·2^30 bytes in total is 4 GiB, which reads "1.5 GB
        // free of 4.0 GB".
        mem.availMem = 3L << 29;
        mem.totalMem = 4L << 30;
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        // Total, free and available block counts for the data directory. At Robolectric's
        // 4096-byte blocks, 300000 blocks is about 1.14 GiB (shown as 1.1 GB) and 3300000 is about
        // 12.6 GiB (shown as 13 GB).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 3300000, 300000, 300000);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The IP address row reads the address from the Wi-Fi connection info.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        settings("About this TV");
        List<String> about = shown();
        for (String[] r : new String[][]{{"Model", "Acme TV1"}, {"Memory", "1.5 GB free of 4.0 GB"},
                {"Storage", "1.1 GB free of 13 GB"}, {"IP address", "127.0.0.1"}})
            assertEquals(about.toString(), r[1], about.get(about.indexOf(r[0]) + 1));
    }

    /** Terms show the address without a browser, Privacy opens one, Credits show the licence. */
    @Test public void legalPagesOpenABrowserOrShowTheAddress() throws Exception {
        HomeJobsTest.start(YT, true);
        settings("About this TV", "Terms & privacy", "Terms of Use");
        // No activity handles https links, so the Terms page only shows the address to read on a
        // phone.
        assertEquals(Arrays.asList("Read it on your phone", "launcher.example/terms.html"), shown());
        CrystalPanel.dismissAll();

        // A browser activity with an https VIEW filter in the DEFAULT category, so that Privacy
        // can start a VIEW intent.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, f);
        settings("About this TV", "Terms & privacy", "Privacy Policy");
        assertEquals("https://launcher.example/privacy.html", started().getDataString());

        // Credits open inside the app and list each licence, including the full MIT text.
        settings("About this TV", "Terms & privacy", "Credits");
        List<String> credits = shown();
        assertTrue(credits.toString(), credits.contains("TV Detox (MIT)"));
        assertTrue(credits.stream().anyMatch(s -> s.startsWith("MIT License")));
    }
}
