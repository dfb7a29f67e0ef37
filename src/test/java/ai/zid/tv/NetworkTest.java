package ai.zid.tv;

import static ai.zid.tv.HomeJobsTest.choose;
import static ai.zid.tv.HomeJobsTest.controller;
import static ai.zid.tv.HomeJobsTest.focusTile;
import static ai.zid.tv.HomeJobsTest.idle;
import static ai.zid.tv.HomeJobsTest.key;
import static ai.zid.tv.HomeJobsTest.shown;
import static ai.zid.tv.HomeJobsTest.top;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ai.zid.tv.stubs.Permissions;
import ai.zid.tv.stubs.Radios;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

/** The network icon, the Wi-Fi screen, and package and locale changes. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    static final int OK = android.view.KeyEvent.KEYCODE_DPAD_CENTER, WIFI = NetworkCapabilities.TRANSPORT_WIFI;
    final Context app = RuntimeEnvironment.getApplication();
    final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    final WifiManager wm = app.getSystemService(WifiManager.class);

    @After public void closePanels() {
        CrystalPanel.dismissAll();
    }

    /** The default network becomes a Wi-Fi or Ethernet link, and the callbacks hear of it. */
    void link(int transport) {
        ShadowConnectivityManager s = shadowOf(cm);
        s.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                transport == WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_ETHERNET, 0, true,
                NetworkInfo.State.CONNECTED));
        Network n = cm.getActiveNetwork();
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        shadowOf(c).addTransportType(transport);
        s.setNetworkCapabilities(n, c);
        for (ConnectivityManager.NetworkCallback cb : s.getNetworkCallbacks()) cb.onCapabilitiesChanged(n, c);
        idle(1);
    }

    View netTile() {
        return HomeJobsTest.home.getWindow().getDecorView().findViewWithTag("network");
    }

    /** The glyph drawn on top in the network icon. */
    int[] glyph() throws Exception {
        Drawable d = ((ImageView) ((ViewGroup) netTile()).getChildAt(0)).getDrawable();
        if (d instanceof LayerDrawable) d = ((LayerDrawable) d).getDrawable(1);
        Field ops = LineIcon.class.getDeclaredField("ops");
        ops.setAccessible(true);
        return (int[]) ops.get(d);
    }

    /** Offline, Wi-Fi bars, Ethernet, kept current by the network callback; OK opens the Wi-Fi screen. */
    @Test public void networkIconFollowsTheLinkAndOpensWifi() throws Exception {
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeJobsTest.start(HomeJobsTest.YT, true);
        assertEquals("Offline", netTile().getContentDescription());
        assertArrayEquals(LineIcon.SLASH, glyph());
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        link(WIFI);
        assertEquals("Wi-Fi", netTile().getContentDescription());
        assertArrayEquals(LineIcon.WIFI_2, glyph());
        link(NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals("Ethernet", netTile().getContentDescription());
        assertArrayEquals(LineIcon.ETHERNET, glyph());
        // On a wired link the icon opens the system's network settings.
        focusTile("network");
        key(OK);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(HomeJobsTest.home).getNextStartedActivity().getAction());
        link(WIFI);
        key(OK);
        assertTrue(shown().toString(), shown().contains("More Wi-Fi settings"));
    }

    /** Up to the top of the list, then down to the row and OK. */
    static void row(String text) {
        for (int i = 0; i < 8; i++) key(android.view.KeyEvent.KEYCODE_DPAD_UP);
        choose(text);
    }

    /** A password typed into the open dialog, then Done. */
    static void password(String text) {
        EditText field = (EditText) top().getCurrentFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(3);
    }

    /** On the TV's radio: location asked for (OK on the TV's dialog allows), the scanned list; an open,
     *  a saved and a secured network joined (short or wrong passwords refused), enterprise handed on; off. */
    @Test @Config(shadows = Radios.Wifi.class)
    public void wifiScreenJoinsNetworks() throws Exception {
        Radios.install();
        HomeJobsTest.start(HomeJobsTest.YT, true);
        focusTile("network");
        key(OK);
        assertTrue(Permissions.answer(Permissions.asked(HomeJobsTest.home), OK));
        idle(3);
        assertEquals(asList("Wi-Fi", "Wi-Fi", "On", "Home", "Secured", "Studio", "Secured", "Cafe", "Open",
                "Office", "Secured", "More Wi-Fi settings"), shown());
        row("Cafe");
        idle(2);
        assertEquals(asList("Wi-Fi", "Wi-Fi", "On", "Connected", "Cafe", "Connected  ·  192.168.1.23"), shown().subList(0, 6));
        assertEquals("Wi-Fi", netTile().getContentDescription());

        row("Home");
        password("short");
        assertTrue(((AlertDialog) top()).isShowing());
        password("password1");
        idle(25);
        assertTrue(shown().contains("Couldn't connect. Check the password and try again."));
        // The failed password is not kept: picking the network again asks for it.
        row("Home");
        password("zidhome2026");
        assertEquals(asList("Home", "Connected  ·  192.168.1.23"), shown().subList(4, 6));
        row("Studio");
        idle(2);
        assertEquals(asList("Studio", "Connected  ·  192.168.1.23"), shown().subList(4, 6));
        row("Office");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(HomeJobsTest.home).getNextStartedActivity().getAction());
        row("Wi-Fi");
        idle(1);
        assertEquals(asList("Wi-Fi", "Wi-Fi", "Off", "More Wi-Fi settings"), shown());
        assertEquals("Offline", netTile().getContentDescription());
    }

    /** Scan results: name, capabilities, ...; weaker down the list. */
    void scan(String... ssidCaps) {
        List<ScanResult> list = new ArrayList<>();
        for (int i = 0; i < ssidCaps.length; i += 2)
            list.add(ShadowScanResult.newInstance(ssidCaps[i], "02:00:00:00:00:0" + i, ssidCaps[i + 1], -50 - i, 2412));
        shadowOf(wm).setScanResults(list);
    }

    /** OK joins the focused network even after a scan has re-sorted the list under the focus. */
    @Test public void focusStaysOnItsNetworkWhenAScanResorts() throws Exception {
        scan("Cafe", "[ESS]", "Home", "[WPA2-PSK-CCMP][ESS]");
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeJobsTest.start(HomeJobsTest.YT, true);
        focusTile("network");
        key(OK);
        key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        scan("Home", "[WPA2-PSK-CCMP][ESS]", "Cafe", "[ESS]");
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        key(OK);
        assertEquals(asList("Home", "", "Connect", "Cancel"), shown());
    }

    /** A network the system refuses to add points to the TV's settings (screen opened from the icon). */
    @Test public void refusedNetworkPointsToTheTvSettings() throws Exception {
        scan("Cafe", "[ESS]");
        shadowOf(wm).setAddNetworkFailure();
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeJobsTest.start(HomeJobsTest.YT, true);
        focusTile("network");
        key(OK);
        choose("Cafe");
        assertEquals(asList("Wi-Fi", "Wi-Fi", "On", "This network has to be added from the TV settings."),
                shown().subList(0, 4));
    }

    void packageBroadcast(String action, String pkg) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        idle(1);
    }

    static boolean onHome(String pkg) {
        return HomeJobsTest.home.getWindow().getDecorView().findViewWithTag(pkg) != null;
    }

    /** Installs and removals rebuild the tiles (once the window has focus); a locale change recreates. */
    @Test public void packageAndLocaleChangesRebuildTheHomeScreen() throws Exception {
        String chess = "org.example.chess";
        HomeJobsTest.start(HomeJobsTest.YT + "," + chess, true);
        assertFalse(onHome(chess));
        HomeJobsTest.install(chess, "Chess");
        View decor = HomeJobsTest.home.getWindow().getDecorView();
        decor.getViewRootImpl().windowFocusChanged(false);
        idle(1);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, chess);
        assertFalse(onHome(chess));
        decor.getViewRootImpl().windowFocusChanged(true);
        idle(1);
        assertTrue(onHome(chess));
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(chess, chess + ".Main"));
        shadowOf(app.getPackageManager()).removePackage(chess);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, chess);
        assertFalse(onHome(chess));

        // A change the screen handles itself keeps it, unless the default locale moved under it.
        MainActivity first = controller.get();
        Configuration c = new Configuration(app.getResources().getConfiguration());
        c.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_TELEVISION;
        controller.configurationChange(c);
        idle(1);
        assertSame(first, controller.get());
        Locale.setDefault(Locale.FRANCE);
        c = new Configuration(c);
        c.uiMode = Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_TELEVISION;
        controller.configurationChange(c);
        idle(2);
        assertNotSame(first, controller.get());
        assertEquals(Locale.UK, Locale.getDefault());
    }
}
