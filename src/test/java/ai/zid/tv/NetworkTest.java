package ai.zid.tv;

import static ai.zid.tv.HomeJobsTest.choose;
import static ai.zid.tv.HomeJobsTest.focusTile;
import static ai.zid.tv.HomeJobsTest.idle;
import static ai.zid.tv.HomeJobsTest.key;
import static ai.zid.tv.HomeJobsTest.shown;
import static ai.zid.tv.HomeJobsTest.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The network icon, the Wi-Fi screen and the home screen following package, network and locale changes. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @After public void closePanels() {
        CrystalPanel.dismissAll();
    }

    /** Makes the default network offline (transport -1), Wi-Fi or Ethernet and tells the callbacks. */
    private void link(int transport) {
        ShadowConnectivityManager s = shadowOf(cm);
        if (transport < 0) s.setActiveNetworkInfo(null);
        else s.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                transport == NetworkCapabilities.TRANSPORT_WIFI ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        Network n = cm.getActiveNetwork();
        if (n != null) {
            NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
            shadowOf(c).addTransportType(transport);
            s.setNetworkCapabilities(n, c);
        }
        for (ConnectivityManager.NetworkCallback cb : s.getNetworkCallbacks()) {
            if (n == null) cb.onLost(HomeJobsTest.home.getSystemService(ConnectivityManager.class).getActiveNetwork());
            else cb.onCapabilitiesChanged(n, cm.getNetworkCapabilities(n));
        }
        idle(1);
    }

    private View netTile() {
        return HomeJobsTest.home.getWindow().getDecorView().findViewWithTag("network");
    }

    /** The glyph drawn on top in the network icon. */
    private int[] glyph() throws Exception {
        android.graphics.drawable.Drawable d = ((ImageView) ((ViewGroup) netTile()).getChildAt(0)).getDrawable();
        if (d instanceof LayerDrawable) d = ((LayerDrawable) d).getDrawable(1);
        Field ops = LineIcon.class.getDeclaredField("ops");
        ops.setAccessible(true);
        return (int[]) ops.get(d);
    }

    /** J7: offline, Wi-Fi bars and Ethernet, kept current by the network callback; OK opens the Wi-Fi screen. */
    @Test public void networkIconFollowsTheLinkAndOpensWifi() throws Exception {
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeJobsTest.start(HomeJobsTest.YT, true);
        assertEquals("Offline", netTile().getContentDescription());
        assertArrayEquals(LineIcon.SLASH, glyph());

        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        link(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("Wi-Fi", netTile().getContentDescription());
        assertArrayEquals(LineIcon.WIFI_2, glyph());

        link(NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals("Ethernet", netTile().getContentDescription());
        assertArrayEquals(LineIcon.ETHERNET, glyph());
        // On a wired link the icon opens the system's network settings.
        focusTile("network");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(HomeJobsTest.home).getNextStartedActivity().getAction());
        assertNull(top());

        link(NetworkCapabilities.TRANSPORT_WIFI);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown().toString(), shown().contains("More Wi-Fi settings"));
    }

    private void scan(String... ssidCaps) {
        ShadowWifiManager s = shadowOf(wm);
        java.util.List<android.net.wifi.ScanResult> list = new java.util.ArrayList<>();
        for (int i = 0; i < ssidCaps.length; i += 2)
            list.add(ShadowScanResult.newInstance(ssidCaps[i], "00:00:00:00:00:0" + i, ssidCaps[i + 1], -50 - i, 2412));
        s.setScanResults(list);
    }

    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    private AlertDialog passwordDialog() {
        return (AlertDialog) top();
    }

    /** J8: the list from a scan; open, saved and secured networks joined; enterprise handed on; on/off. */
    @Test public void wifiScreenJoinsNetworks() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wm.setWifiEnabled(true);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Saved\"";
        int savedId = wm.addNetwork(saved);
        scan("Home", "[WPA2-PSK-CCMP][ESS]", "Cafe", "[ESS]", "Saved", "[WPA2-PSK-CCMP][ESS]",
                "Office", "[WPA2-EAP-CCMP][ESS]", "Home", "[WPA2-PSK-CCMP][ESS]");
        HomeJobsTest.start(HomeJobsTest.YT, true);
        focusTile("settings");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("Wi-Fi");
        assertEquals(Arrays.asList("Wi-Fi", "Wi-Fi", "On", "Home", "Secured", "Cafe", "Open", "Saved", "Secured",
                "Office", "Secured", "More Wi-Fi settings"), shown());

        // A secured network asks for a password; one under 8 characters is refused.
        choose("Home");
        EditText field = field(passwordDialog().getWindow().getDecorView());
        field.setText("short");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(field.getError());
        assertTrue(passwordDialog().isShowing());
        field.setText("password1");
        passwordDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        int homeId = shadowOf(wm).getLastEnabledNetwork().first;
        assertEquals("\"password1\"", shadowOf(wm).getWifiConfiguration(homeId).preSharedKey);
        assertTrue(shown().containsAll(Arrays.asList("Home", "Connecting…")));
        // The stack reports the join.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setNetworkId(homeId);
        shadowOf(wm).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        idle(1);
        assertEquals(Arrays.asList("Wi-Fi", "Wi-Fi", "On", "Connected", "Home", "Connected"), shown().subList(0, 6));

        // A saved network is joined with its own configuration.
        row("Saved");
        assertEquals(savedId, (int) shadowOf(wm).getLastEnabledNetwork().first);
        // An open one is added and joined; with no word from the stack in 25 s the screen says so.
        row("Cafe");
        WifiConfiguration open = shadowOf(wm).getWifiConfiguration(shadowOf(wm).getLastEnabledNetwork().first);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        idle(23);
        assertTrue(shown().contains("Connecting…"));
        idle(1);
        assertTrue(shown().contains("Couldn't connect. Check the password and try again."));
        // Enterprise networks go to the system's Wi-Fi settings.
        row("Office");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(HomeJobsTest.home).getNextStartedActivity().getAction());
        // The switch row turns Wi-Fi off and the list empties.
        row("Wi-Fi");
        idle(1);
        assertFalse(wm.isWifiEnabled());
        assertEquals(Arrays.asList("Wi-Fi", "Wi-Fi", "Off", "More Wi-Fi settings"), shown());
    }

    /** Up to the top of the list, then down to the row and OK. */
    private static void row(String text) {
        for (int i = 0; i < 8; i++) key(KeyEvent.KEYCODE_DPAD_UP);
        choose(text);
    }
}
