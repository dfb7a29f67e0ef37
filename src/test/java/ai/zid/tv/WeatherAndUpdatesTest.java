package ai.zid.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import org.robolectric.annotation.GraphicsMode;

/** J14 and J15 against the web stand-in: weather on the home screen, update checks and installs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherAndUpdatesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File apk = new File("target/stubs/test/zidtv.apk");

    @Before public void standIn() throws Exception {
        apk.getParentFile().mkdirs();
        Files.copy(new File("target/zidtv.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        WebServices.start(443, new File("stubs/web/places.txt"), apk);
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("setup_done", true).putString("whats_new", "1.9").commit();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Runs the main looper until the condition holds, while other threads answer. */
    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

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
        until(() -> find(home.getWindow().getDecorView(), "31°  ·  Partly cloudy") != null);
        // Sunrise and sunset came with the forecast.
        assertNotNull(app.getSharedPreferences("weather", Context.MODE_PRIVATE).getString("sun", null));
    }

    @Test public void secondPlaceProviderWhenTheFirstFails() throws Exception {
        File down = new File("target/stubs/test/places.txt");
        Files.write(down.toPath(), (new String(Files.readAllBytes(new File("stubs/web/places.txt").toPath()), "UTF-8")
                + "down ipwho.is\n").getBytes("UTF-8"));
        WebServices.start(443, down, apk);
        int[] got = new int[1];
        Weather.fetch(app, (kind, celsius) -> got[0] = celsius);
        until(() -> got[0] == 31);
        assertEquals("24.71,46.68", app.getSharedPreferences("weather", Context.MODE_PRIVATE).getString("loc", null));
    }

    @Test public void aboutCheckSaysUpToDate() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open", "settings")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        click("About this TV");
        click("Check for Zid TV updates");
        until(() -> shown("Zid TV is up to date") != null);
    }

    /** The quiet check offers the stand-in's build; Update now downloads, checks and installs it. */
    @Test public void quietCheckOffersDownloadsAndInstalls() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 18;
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        click("Zid TV 1.9");
        int[] committed = {-1};
        home.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) { if (success) committed[0] = id; }
        });
        click("Update now");
        until(() -> committed[0] >= 0);

        // The installer asks for confirmation; the receiver shows its screen.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        PendingIntent.getBroadcast(app, committed[0],
                new Intent(app, UpdateReceiver.class).setAction("ai.zid.tv.INSTALL_STATUS"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do started = shadowOf(app).getNextStartedActivity(); while (started != null && !confirm.getAction().equals(started.getAction()));
        assertNotNull(started);
    }

    @Test public void changedFileIsReportedDamaged() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 18;
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        until(() -> shown("Update now") != null);
        try (FileOutputStream out = new FileOutputStream(apk, true)) { out.write(0); }
        click("Update now");
        until(() -> shown("The download was damaged. Try again.") != null);
        assertEquals(0, home.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test public void receiverRelaunchesAfterReplace() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
