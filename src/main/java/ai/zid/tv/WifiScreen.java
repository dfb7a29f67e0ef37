/*
 * Builds and runs a Wi-Fi picker inside a CrystalPanel. show() registers a broadcast receiver and
 * starts a scan that repeats every 30 seconds. Each broadcast, toggle or join step calls
 * refresh(), which rebuilds the whole item list from WifiManager state and the shared fields
 * connecting, typedNetworkId and status. Tapping a network goes through pick(), then askPassword()
 * and connect() where needed, then start(), which arms a 25-second timeout. Closing the panel
 * unregisters the receiver and drops every pending handler callback.
 */
package ai.zid.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Wi-Fi list shown inside a CrystalPanel: scans for nearby networks, shows the current one and
 * joins networks through the system WifiManager.
 */
@SuppressWarnings("deprecation")
final class WifiScreen {

    private final Activity activity;
    private final float scale;
    private final boolean rtl;
    private final boolean dark;
    private final android.graphics.Typeface regular, semibold;
    /**
     * Null when the Wi-Fi service is unavailable; show() then opens the system Wi-Fi settings
     * instead of building the panel.
     */
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stays null until show() builds it, so refresh() is a no-op before then.
     */
    private CrystalPanel panel;
    private String connecting;   // SSID we just asked the stack to join
    private int typedNetworkId = -1; // network saved with a typed password, forgotten if joining it fails
    private String status;       // one line shown above the list

    WifiScreen(Activity activity, float scale, boolean rtl, boolean dark,
               android.graphics.Typeface regular, android.graphics.Typeface semibold) {
        this.activity = activity;
        this.scale = scale;
        this.rtl = rtl;
        this.dark = dark;
        this.regular = regular;
        this.semibold = semibold;
        this.wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Short Wi-Fi state: the connected network's name, "Off" or "Not connected"; null when the
     * Wi-Fi service is unavailable.
     */
    static String summary(Context context, boolean rtl) {
        // Reads a fresh WifiManager rather than an instance field because this is static; rtl only
        // chooses the Arabic or English text.
        WifiManager manager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) return null;
        if (!manager.isWifiEnabled()) return rtl ? "مغلق" : "Off";
        String ssid = ssid(manager.getConnectionInfo());
        return ssid != null ? ssid : (rtl ? "غير متصل" : "Not connected");
    }

    /**
     * The permission request is asynchronous, so the panel opens at once; until access is granted
     * the scan list may be empty and refresh() shows a hint instead.
     */
    void show() {
        if (wifiManager == null) { open(Settings.ACTION_WIFI_SETTINGS); return; }
        if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Scan results stay empty without location access.
            try { activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 7); }
            catch (Exception ignored) { }
        }

        panel = new CrystalPanel(activity, "Wi-Fi", scale, rtl, dark, regular, semibold,
                false, toPx(40));

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered before the first refresh so no state change between building the list and
        // showing it is missed; the dismiss listener below undoes this.
        activity.registerReceiver(changes, filter);

        // Stops broadcasts and pending scan, timeout and Wi-Fi toggle callbacks once the panel
        // closes.
        panel.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                try { activity.unregisterReceiver(changes); } catch (Exception ignored) { }
                // Passing null clears every runnable on this handler: rescan, timeout and any
                // delayed post from the Wi-Fi toggle.
                handler.removeCallbacksAndMessages(null);
            }
        });

        refresh();
        panel.show();
        scan();
    }

    /**
     * A scan is requested only while Wi-Fi is on, but the 30-second rescan is rescheduled either
     * way, so scanning resumes once Wi-Fi is turned back on.
     */
    private void scan() {
        try { if (wifiManager.isWifiEnabled()) wifiManager.startScan(); } catch (Exception ignored) { }
        // Removing first keeps a single pending rescan even when scan() is also called from the
        // toggle or the "Looking for networks" item.
        handler.removeCallbacks(rescan);
        handler.postDelayed(rescan, 30_000);   // keep scanning while the panel is open
    }

    private final Runnable rescan = new Runnable() {
        @Override public void run() { scan(); }
    };

    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a network-state broadcast can end a join, and only when the now-connected SSID
            // matches the one requested; a connection to some other network leaves the attempt
            // pending.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) && connecting != null) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null && info.isConnected() && connecting.equals(currentSsid())) {
                    connecting = null;
                    // Clearing this keeps the saved network; the still-pending timeout then finds
                    // connecting null and does nothing.
                    typedNetworkId = -1;
                    status = localize("Connected", "تم الاتصال");
                }
            }
            // Every one of the three actions rebuilds the list, including scan results and Wi-Fi
            // on/off changes.
            refresh();
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override public void run() {
            // Only acts if the join has not already succeeded or been replaced.
            if (connecting != null) {
                connecting = null;
                // A wrong password is not kept, so picking the network again asks for it anew.
                if (typedNetworkId >= 0) wifiManager.removeNetwork(typedNetworkId);
                typedNetworkId = -1;
                status = localize("Couldn't connect. Check the password and try again.",
                        "تعذر الاتصال. تأكد من كلمة المرور وحاول مرة أخرى.");
                refresh();
            }
        }
    };

    // --- network list --------------------------------------------------------------------

    private void refresh() {
        if (panel == null) return;

        // Items are added in display order: toggle, status line, current or pending network,
        // scanned networks, empty-list hint, settings link.
        List<CrystalPanel.Item> items = new ArrayList<>();
        // Captured as final so the toggle flips the state that was shown when the list was built.
        final boolean enabled = wifiManager.isWifiEnabled();
        items.add(new CrystalPanel.Item("Wi-Fi",
                enabled ? localize("On", "يعمل") : localize("Off", "مغلق"), null, false,
                new Runnable() {
                    @Override public void run() {
                        try { wifiManager.setWifiEnabled(!enabled); } catch (Exception ignored) { }
                        status = null;
                        // The 1.2-second delay gives the stack time to change state before the
                        // list is rebuilt and a scan requested.
                        handler.postDelayed(new Runnable() {
                            @Override public void run() { refresh(); scan(); }
                        }, 1200);
                    }
                }));

        if (status != null) {
            items.add(new CrystalPanel.Item(status, null, null, false, null));
        }

        // When Wi-Fi is off, no current network is shown even if the connection info still reports
        // one.
        String joined = enabled ? currentSsid() : null;
        if (connecting != null) {
            items.add(new CrystalPanel.Item(connecting,
                    localize("Connecting…", "جارٍ الاتصال…"), bars(3), false, null));
        } else if (joined != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            // ip() returns null for an unassigned address, so the "  ·  address" suffix is then
            // left out.
            String ip = ip(info.getIpAddress());
            items.add(new CrystalPanel.Item(joined,
                    localize("Connected", "متصل") + (ip != null ? "  ·  " + ip : ""),
                    bars(level(info.getRssi())), false, null));
        }

        if (enabled) {
            List<ScanResult> results = new ArrayList<>();
            try { results.addAll(wifiManager.getScanResults()); } catch (Exception ignored) { }
            Collections.sort(results, new Comparator<ScanResult>() {
                // Sorts strongest first, since levels are negative dBm: a at -40 and b at -70 give
                // -70 - (-40) = -30, so a comes first.
                @Override public int compare(ScanResult a, ScanResult b) { return b.level - a.level; }
            });

            Set<String> shown = new HashSet<>();
            if (joined != null) shown.add(joined);
            if (connecting != null) shown.add(connecting);

            for (final ScanResult result : results) {
                final String name = result.SSID;
                // Hidden networks with an empty SSID are skipped. A name already in the set makes
                // add() return false, so only the strongest entry per SSID appears, and the joined
                // or pending network is not listed twice.
                if (name == null || name.isEmpty() || !shown.add(name)) continue;
                final boolean secured = secured(result);
                items.add(new CrystalPanel.Item(name,
                        secured ? localize("Secured", "محمية") : localize("Open", "مفتوحة"),
                        bars(level(result.level)), false,
                        new Runnable() {
                            @Override public void run() { pick(result, name, secured); }
                        }));
            }

            // Tests the raw scan list, so the hint appears only when the scan returned nothing at
            // all; tapping it requests another scan.
            if (results.isEmpty()) {
                boolean permitted = activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                items.add(new CrystalPanel.Item(localize("Looking for networks…", "جارٍ البحث عن الشبكات…"),
                        permitted ? null : localize("Allow location access to see nearby networks",
                                "اسمح بالوصول إلى الموقع لعرض الشبكات القريبة"),
                        null, false,
                        new Runnable() { @Override public void run() { scan(); } }));
            }
        }

        items.add(new CrystalPanel.Item(localize("More Wi-Fi settings", "إعدادات واي فاي إضافية"),
                null, null, true,
                new Runnable() { @Override public void run() { open(Settings.ACTION_WIFI_SETTINGS); } }));

        panel.setItems(items, -1);
    }

    // --- joining -------------------------------------------------------------------------

    private void pick(ScanResult result, String ssid, boolean secured) {
        // Enterprise networks need fields this screen doesn't collect; hand them to the system settings.
        if (result.capabilities != null && result.capabilities.contains("EAP")) {
            open(Settings.ACTION_WIFI_SETTINGS);
            return;
        }

        // A saved configuration is reused directly, so no password is asked for networks the
        // system already knows.
        int known = savedId(ssid);
        if (known >= 0) { start(ssid, known); return; }
        if (!secured) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = quote(ssid);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // addNetwork may return -1; start() turns that into a status message rather than a
            // join.
            start(ssid, wifiManager.addNetwork(config));
            return;
        }
        askPassword(result, ssid);
    }

    private void askPassword(final ScanResult result, final String ssid) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        // Built from the builder's context so the field picks up the dialog theme.
        final EditText field = new EditText(builder.getContext());
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPx(32));
        field.setTextColor(0xFFFFFFFF);
        field.setTypeface(regular);
        field.setHint(localize("Password", "كلمة المرور"));
        field.setHintTextColor(0x80FFFFFF);

        FrameLayout box = new FrameLayout(builder.getContext());
        box.setPadding(toPx(40), toPx(16), toPx(40), 0);
        box.addView(field, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = builder
                .setTitle(ssid)
                .setView(box)
                .setPositiveButton(localize("Connect", "اتصال"), null)   // wired below so a short
                .setNegativeButton(android.R.string.cancel, null)        // password doesn't close it
                .create();

        final Runnable submit = new Runnable() {
            @Override public void run() {
                String password = field.getText().toString();
                // Passwords under 8 characters are refused, leaving the dialog open with an
                // inline error; a WEP text key may also be 5 characters long.
                boolean wep = result.capabilities != null && result.capabilities.contains("WEP");
                // For example, a 5-character key passes on a WEP network but fails on a WPA one,
                // and a 7-character key fails everywhere.
                if (password.length() < 8 && !(wep && password.length() == 5)) {
                    field.setError(localize("At least 8 characters", "٨ أحرف على الأقل"));
                    return;
                }
                dialog.dismiss();
                connect(result, ssid, password);
            }
        };
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) { submit.run(); return true; }
                return false;
            }
        });

        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setBackgroundDrawable(Looks.glass(toPx(26), dark ? 0xF2070C16 : 0xE60E1828,
                0x33FFFFFF, 0x0DFFFFFF, 0x59FFFFFF, Math.max(1, toPx(2))));
        dialog.show();
        // Set after show() so the dialog's own sizing does not override this width; the height
        // stays wrap_content.
        window.setLayout(toPx(800), WindowManager.LayoutParams.WRAP_CONTENT);
        // getButton() returns the button only after show(), so this override has to come after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit.run(); }
        });
        field.requestFocus();
        // Posted so the keyboard request runs after the field is attached and focused in the shown
        // window.
        field.post(new Runnable() {
            @Override public void run() {
                InputMethodManager imm =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Picks key management from the scan capabilities, saves the configuration and starts the
     * join, remembering the new id so a failed join can remove it.
     */
    private void connect(ScanResult result, String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(ssid);
        String caps = result.capabilities == null ? "" : result.capabilities;
        // WPA3-only networks use SAE with protected management frames (API 29+).
        if (caps.contains("SAE") && !caps.contains("PSK") && Build.VERSION.SDK_INT >= 29) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE);
            config.requirePmf = true;
        } else if (caps.contains("WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // The text key goes in slot 0 in quotes, and slot 0 is selected for sending.
            config.wepKeys[0] = quote(password);
            config.wepTxKeyIndex = 0;
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        // SAE and PSK both take the password as the pre-shared key; WEP uses the key slot above
        // instead.
        if (!caps.contains("WEP")) config.preSharedKey = quote(password);
        typedNetworkId = wifiManager.addNetwork(config);
        start(ssid, typedNetworkId);
    }

    /**
     * A negative id means the configuration could not be added, so the status line points to the
     * TV settings instead.
     */
    private void start(String ssid, int id) {
        if (id < 0) {
            status = localize("This network has to be added from the TV settings.",
                    "يجب إضافة هذه الشبكة من إعدادات التلفزيون.");
            refresh();
            return;
        }
        status = null;
        connecting = ssid;
        try {
            // Disconnecting first and passing true to enableNetwork steer the stack to this
            // network instead of any other saved one; reconnect() then starts the attempt.
            wifiManager.disconnect();
            wifiManager.enableNetwork(id, true);
            wifiManager.reconnect();
        } catch (Exception ignored) { }
        // Restarting the timer gives a new attempt its full 25 seconds even if an earlier one was
        // still pending.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, 25_000);
        refresh();
    }

    /**
     * Saved configurations store the SSID in quotes, so the name is quoted before comparing; a
     * null list or any exception yields -1.
     */
    private int savedId(String ssid) {
        try {
            List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
            if (configured != null) {
                for (WifiConfiguration entry : configured) {
                    if (quote(ssid).equals(entry.SSID)) return entry.networkId;
                }
            }
        } catch (Exception ignored) { }
        return -1;
    }

    // --- helpers -------------------------------------------------------------------------

    private String currentSsid() { return ssid(wifiManager.getConnectionInfo()); }

    /**
     * A network id of -1 or the platform's unknown-SSID marker means no usable current network.
     * Surrounding quotes are stripped, so "\"Home\"" becomes "Home"; the length check stops a lone
     * quote character from reaching substring(1, 0).
     */
    private static String ssid(WifiInfo info) {
        if (info == null || info.getNetworkId() == -1) return null;
        String raw = info.getSSID();
        if (raw == null || raw.equals(WifiManager.UNKNOWN_SSID)) return null;
        return raw.length() > 1 && raw.startsWith("\"") && raw.endsWith("\"")
                ? raw.substring(1, raw.length() - 1) : raw;
    }

    /**
     * Any of the four markers counts as secured, so EAP networks reach pick(), which sends them to
     * the system settings.
     */
    private static boolean secured(ScanResult result) {
        String caps = result.capabilities == null ? "" : result.capabilities;
        return caps.contains("WEP") || caps.contains("PSK") || caps.contains("SAE") || caps.contains("EAP");
    }

    /**
     * With 4 levels the result ranges from 0 to 3.
     */
    private static int level(int rssi) { return WifiManager.calculateSignalLevel(rssi, 4); }

    /**
     * Draws the full icon faded (alpha 0x47 of 255) under a solid partial one; levels 0 and 1 both
     * show the smallest shape and 3 the full one.
     */
    private Drawable bars(int index) {
        LineIcon faded = new LineIcon(LineIcon.WIFI);
        faded.setAlpha(0x47);
        int[] shape = index <= 1 ? LineIcon.WIFI_1 : index == 2 ? LineIcon.WIFI_2 : LineIcon.WIFI;
        return new LayerDrawable(new Drawable[]{faded, new LineIcon(shape)});
    }

    private static String ip(int address) {
        if (address == 0) return null;
        // Address bytes are stored lowest first.
        return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "."
                + ((address >> 16) & 0xFF) + "." + ((address >> 24) & 0xFF);
    }

    private static String quote(String text) { return "\"" + text + "\""; }

    /**
     * If the requested settings screen cannot be started, the general settings screen is tried,
     * and a second failure is ignored; NEW_TASK lets the screen start as its own task.
     */
    private void open(String action) {
        try { activity.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) {
            try { activity.startActivity(new Intent(Settings.ACTION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception ignored) { }
        }
    }

    private String localize(String en, String ar) { return rtl ? ar : en; }
    /**
     * For example, scale 1.5 turns 40 into 60 pixels; Math.round keeps fractional results from
     * being cut down.
     */
    private int toPx(int dp) { return Math.round(dp * scale); }
}
