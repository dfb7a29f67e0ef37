/*
 * Robolectric tests that drive the home screen, Weather and Updater against a local web service on
 * port 443, which serves a places file and a copied package file. Each test pumps the main looper
 * through until, finds panel texts through HomeJobsTest.top(), and clicks the nearest clickable
 * ancestor of a text. Setup presets the config preferences and allows package installs. The update
 * tests lower the installed versionCode to 18, below the 19 that the test expects after
 * installing.
 */
package ai.zid.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import ai.zid.tv.stubs.Installer;
import ai.zid.tv.stubs.WebServices;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Against the web stand-in: weather on the home screen, update checks and installs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Installer.Session.class)
public class WeatherAndUpdatesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh copy is made before each test, because changedFileIsReportedDamaged appends a byte
     * to this file.
     */
    private final File apk = new File("target/stubs/test/zidtv.apk");

    @Before public void standIn() throws Exception {
        apk.getParentFile().mkdirs();
        Files.copy(new File("target/zidtv.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        WebServices.start(443, new File("stubs/web/places.txt"), apk);
        // commit() writes synchronously, so the values are in place before any activity is built.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("setup_done", true).putString("whats_new", "1.9").commit();
        // Installs are allowed by default; quietCheckOffersDownloadsAndInstalls turns this off to
        // reach the permission step.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Runs the main looper until the condition holds, while other threads answer. */
    private static void until(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of 20 ms, about 20 seconds. The sleep lets network threads make
        // progress between looper runs.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search in child order that returns the first view whose whole text equals the
     * given text.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The text in the topmost open panel, or null. */
    private static TextView shown(String text) {
        // Null when no panel is open, so callers can poll.
        Dialog d = HomeJobsTest.top();
        return d == null ? null : find(d.getWindow().getDecorView(), text);
    }

    private static void click(String text) throws Exception {
        until(() -> shown(text) != null);
        View row = shown(text);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
    }

    @Test public void weatherLineShowsTheStandInsForecast() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An exact match, including the two spaces on each side of the dot.
        until(() -> find(home.getWindow().getDecorView(), "31°  ·  Partly cloudy") != null);
        // Sunrise and sunset came with the forecast.
        assertNotNull(app.getSharedPreferences("weather", Context.MODE_PRIVATE).getString("sun", null));
    }

    @Test public void secondPlaceProviderWhenTheFirstFails() throws Exception {
        File down = new File("target/stubs/test/places.txt");
        // A copy of the places file with one extra line that marks a provider as down.
        Files.write(down.toPath(), (new String(Files.readAllBytes(new File("stubs/web/places.txt").toPath()), "UTF-8")
                + "down ipwho.is\n").getBytes("UTF-8"));
        // Restarts the web service on the same port with the altered file.
        WebServices.start(443, down, apk);
        // An array, because the lambda cannot assign a local variable.
        int[] got = new int[1];
        Weather.fetch(app, (kind, celsius) -> got[0] = celsius);
        until(() -> got[0] == 31);
        // The cached location comes from the provider that answered.
        assertEquals("24.71,46.68", app.getSharedPreferences("weather", Context.MODE_PRIVATE).getString("loc", null));
    }

    @Test public void aboutCheckSaysUpToDate() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open", "settings")).setup();
        // 700 ms lets the settings panel that the extra asks for open before the clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        click("About this TV");
        click("Check for Zid TV updates");
        until(() -> shown("Zid TV is up to date") != null);
    }

    /** The quiet check offers the stand-in's build; Update now asks for the TV's "install unknown apps" switch,
     *  then Continue downloads, checks and installs it through the TV's installer: OK on its confirmation screen
     *  replaces the package and the home screen relaunches. */
    @Test public void quietCheckOffersDownloadsAndInstalls() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 18;
        // Without install permission, Update now leads to the system's unknown-app-sources screen
        // first (asserted below).
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        click("Zid TV 1.9");
        click("Update now");
        click("Allow Zid TV to install updates");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        // Permission is granted before Continue, as the user would do on that screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click("Continue");
        // Waits for the download and check to finish and the installer's confirmation activity to
        // start.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(Installer.confirm(shadowOf(app).getNextStartedActivity(), KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        // 18 before, 19 after: the package was replaced.
        assertEquals(19, Updater.myVersion(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void changedFileIsReportedDamaged() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 18;
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        until(() -> shown("Update now") != null);
        // Appends one byte after the offer appears but before the download, so the downloaded file
        // no longer matches.
        try (FileOutputStream out = new FileOutputStream(apk, true)) { out.write(0); }
        click("Update now");
        until(() -> shown("The download was damaged. Try again.") != null);
        // The failed check leaves no installer session open.
        assertEquals(0, home.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
