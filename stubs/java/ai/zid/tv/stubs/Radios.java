/*
 * Unlike Android, a scan here reports the same four NEARBY networks 3 s later whatever is around,
 * all on 5180 MHz. Joins get the fixed address 192.168.1.23. Wi-Fi switches state with no enabling
 * or disabling step.
 */
package ai.zid.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Host stand-in for the TV's radios. Wi-Fi: nearby networks Cafe (open), Home (WPA2, password
 * zidhome2026), Office (WPA2-Enterprise) and Studio (WPA2, saved on the TV); a scan reports them 3 s
 * later (an app without location access sees none); joining with the right key connects (connection info,
 * NETWORK_STATE_CHANGED, the default link becomes Wi-Fi), a wrong key never does; Wi-Fi on and off.
 * Bluetooth: a paired TV Remote; discovery finds Soundbar and Keyboard, then finishes; bonds are made and
 * removed with BOND_STATE_CHANGED. Registered as shadows (@Config) by the start and by tests.
 */
public final class Radios {
    private Radios() {}

    /** SSID, capabilities, signal, key (null: open, "": enterprise, never joined here). */
    private static final String[][] NEARBY = {{"Cafe", "[ESS]", "-62", null},
            {"Home", "[WPA2-PSK-CCMP][ESS]", "-48", "zidhome2026"}, {"Office", "[WPA2-EAP-CCMP][ESS]", "-70", ""},
            {"Studio", "[WPA2-PSK-CCMP][ESS]", "-55", "studio-2019"}};
    static final List<BluetoothDevice> DEVICES = new ArrayList<>();
    private static final Handler later = new Handler(Looper.getMainLooper());

    /** A new TV: Wi-Fi on and no network joined (offline), Studio saved, the TV Remote paired. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WifiConfiguration studio = new WifiConfiguration();
        studio.SSID = "\"Studio\"";
        studio.preSharedKey = "\"studio-2019\"";
        app.getSystemService(WifiManager.class).addNetwork(studio);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        DEVICES.clear();
        device("00:1A:7D:DA:71:01", "TV Remote", BluetoothClass.Device.PERIPHERAL_NON_KEYBOARD_NON_POINTING,
                BluetoothDevice.BOND_BONDED);
        device("00:1A:7D:DA:71:02", "Soundbar", BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER, BluetoothDevice.BOND_NONE);
        device("00:1A:7D:DA:71:03", "Keyboard", BluetoothClass.Device.PERIPHERAL_KEYBOARD, BluetoothDevice.BOND_NONE);
    }

    private static void device(String address, String name, int kind, int bond) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBluetoothClass(new BluetoothClass(kind));
        shadowOf(d).setBondState(bond);
        DEVICES.add(d);
    }

    private static void send(Intent i) { RuntimeEnvironment.getApplication().sendBroadcast(i); }

    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        @Implementation protected boolean startScan() {
            if (!isWifiEnabled()) return false;
            later.postDelayed(() -> {
                List<ScanResult> found = new ArrayList<>();
                for (String[] n : NEARBY)
                    found.add(ShadowScanResult.newInstance(n[0], "02:5a:69:64:00:0" + found.size(), n[1],
                            Integer.parseInt(n[2]), 5180));
                setScanResults(found);
                send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }, 3000);
            return true;
        }

        /** An app sees scan results only with location access. */
        @Implementation protected List<ScanResult> getScanResults() {
            return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED && isWifiEnabled() ? super.getScanResults() : new ArrayList<>();
        }

        /** Joins the network last enabled, a moment later, when its key is the access point's. */
        @Implementation protected boolean reconnect() {
            WifiConfiguration c = getLastEnabledNetwork() == null ? null : getWifiConfiguration(getLastEnabledNetwork().first);
            if (c == null || !isWifiEnabled()) return false;
            for (String[] n : NEARBY) {
                boolean keyFits = n[3] == null ? c.preSharedKey == null : c.preSharedKey != null
                        && c.preSharedKey.equals("\"" + n[3] + "\"");
                if (c.SSID.equals("\"" + n[0] + "\"") && keyFits && !"".equals(n[3]))
                    later.postDelayed(() -> joined(n[0], c.networkId, Integer.parseInt(n[2])), 2000);
            }
            return true;
        }

        private void joined(String ssid, int id, int rssi) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setNetworkId(id);
            shadowOf(info).setRssi(rssi);
            try { shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23")); } catch (Exception ignored) { }
            setConnectionInfo(info);
            NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            link(ni);
            send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
        }

        /**
         * A drop of the link sends no NETWORK_STATE_CHANGED broadcast here; only the network
         * callbacks hear of it, through link.
         */
        @Implementation protected boolean disconnect() {
            setConnectionInfo(ShadowWifiInfo.newInstance());
            link(null);
            return true;
        }

        @Implementation protected boolean setWifiEnabled(boolean on) {
            if (!on) disconnect();
            super.setWifiEnabled(on);
            send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                    on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
            // Always true, even where Android refuses the change to an app.
            return true;
        }

        /** The default network becomes this Wi-Fi link (or none), and the callbacks hear of it. */
        private static void link(NetworkInfo ni) {
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            Network was = cm.getActiveNetwork();
            shadowOf(cm).setActiveNetworkInfo(ni);
            Network n = cm.getActiveNetwork();
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            // The link carries only the Wi-Fi transport, with no capability such as internet.
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            if (n != null) shadowOf(cm).setNetworkCapabilities(n, caps);
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                if (n != null) { cb.onAvailable(n); cb.onCapabilitiesChanged(n, caps); }
                else if (was != null) cb.onLost(was);
            }
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation protected boolean startDiscovery() {
            later.removeCallbacksAndMessages(Adapter.class);
            super.startDiscovery();
            // Only unbonded devices are found. Each ACTION_FOUND here carries just EXTRA_DEVICE,
            // without the EXTRA_CLASS that Android always adds.
            for (BluetoothDevice d : DEVICES) if (d.getBondState() == BluetoothDevice.BOND_NONE)
                later.postAtTime(() -> send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)),
                        Adapter.class, android.os.SystemClock.uptimeMillis() + 1500L * DEVICES.indexOf(d));
            later.postAtTime(this::cancelDiscovery, Adapter.class, android.os.SystemClock.uptimeMillis() + 6000);
            return true;
        }

        @Implementation protected boolean cancelDiscovery() {
            later.removeCallbacksAndMessages(Adapter.class);
            if (isDiscovering()) send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            return super.cancelDiscovery();
        }

        /**
         * Bonded devices are listed even while the adapter is off, where Android gives an empty
         * set.
         */
        @Implementation protected Set<BluetoothDevice> getBondedDevices() {
            Set<BluetoothDevice> out = new LinkedHashSet<>();
            for (BluetoothDevice d : DEVICES) if (d.getBondState() == BluetoothDevice.BOND_BONDED) out.add(d);
            return out;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice real;

        /**
         * Always succeeds, even for a device already bonded or bonding, and the bond completes 2 s
         * later with no pairing exchange.
         */
        @Implementation protected boolean createBond() {
            bond(BluetoothDevice.BOND_BONDING);
            later.postDelayed(() -> bond(BluetoothDevice.BOND_BONDED), 2000);
            return true;
        }

        @Implementation protected boolean removeBond() {
            bond(BluetoothDevice.BOND_NONE);
            return true;
        }

        private void bond(int state) {
            int was = getBondState();
            setBondState(state);
            send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, real)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, was));
        }
    }
}
