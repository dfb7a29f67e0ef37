/*
 * Builds the TV's settings screens as in-app panels: Bluetooth, sound, picture and screen timeout,
 * installed apps, date and time, device information, and the phone remotes. Each screen fills a
 * CrystalPanel with rows and shows it. Rows carry a click action, or an arrow-key adjuster that
 * returns the row's new subtitle. Live screens keep a Runnable in a one-element array so it can
 * re-post itself, and a dismiss listener ends their polling or broadcast listening. Where a
 * setting can't be read or changed here, a row or the whole screen opens the matching Android
 * settings page, and falls back to the main settings page if that page can't start.
 */
package ai.zid.tv;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Settings screens drawn in the app's own panels: Bluetooth (with live scanning and pairing),
 *  Sound, Picture & display, Apps, Date & time, About and the phone remotes. Anything these
 *  screens can't do falls back to Android's own settings pages. */
final class SystemScreens {

    /**
     * Activity that owns every panel; it also supplies system services, starts other activities
     * and registers the Bluetooth receiver.
     */
    private final Activity a;
    private final float scale;
    /**
     * rtl decides both the layout direction passed to panels and the language: localize returns
     * the Arabic text and num swaps in Arabic-Indic digits whenever it is set.
     */
    private final boolean rtl, dark;
    private final Typeface regular, semibold;
    /**
     * Main-thread handler for every delayed refresh and poll in this class, so removeCallbacks on
     * it cancels any pending redraw of a screen.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    SystemScreens(Activity a, float scale, boolean rtl, boolean dark, Typeface regular, Typeface semibold) {
        this.a = a; this.scale = scale; this.rtl = rtl; this.dark = dark;
        this.regular = regular; this.semibold = semibold;
    }

    /**
     * Scales a layout size by the display factor and rounds it, e.g. 48 at scale 1.5 gives 72.
     */
    private int toPx(int v) { return Math.round(v * scale); }

    /**
     * Every ordinary screen uses the same panel setup with a scaled size of 48; the web-remote and
     * app-control screens build theirs with 300 instead.
     */
    private CrystalPanel panel(String title) {
        return new CrystalPanel(a, title, scale, rtl, dark, regular, semibold, false, toPx(48));
    }

    /**
     * Plain text row with no icon; callers chain adjust() onto the result to make a row respond to
     * the arrow keys.
     */
    private CrystalPanel.Item row(String text, String sub, boolean arrow, Runnable click) {
        return new CrystalPanel.Item(text, sub, null, arrow, click);
    }

    // ── Bluetooth ──────────────────────────────────────────────────────────────

    void bluetooth() {
        // A device with no Bluetooth adapter gets the system Bluetooth page instead of this panel.
        final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null) { open(Settings.ACTION_BLUETOOTH_SETTINGS); return; }
        final CrystalPanel p = panel(localize("Bluetooth & remotes", "البلوتوث وأجهزة التحكم"));
        // Devices found by the current scan that are not bonded yet; the receiver fills it, and
        // starting a new scan empties it.
        final List<BluetoothDevice> found = new ArrayList<>();
        // One-element arrays let the anonymous receiver and click handlers change the scan flag
        // and call the refresh Runnable, which refers to itself.
        final boolean[] scanning = { false };
        final Runnable[] refresh = new Runnable[1];

        // Every matching broadcast redraws the whole list, so adapter on/off, bonding and
        // connection changes show up without polling.
        final BroadcastReceiver rx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (BluetoothDevice.ACTION_FOUND.equals(i.getAction())) {
                    BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bonded devices already have their own rows, and nameless or repeated
                    // discovery results are dropped so the scan list holds each named device once.
                    if (d != null && d.getBondState() != BluetoothDevice.BOND_BONDED
                            && !found.contains(d) && d.getName() != null) found.add(d);
                }
                // A cancelled scan's late broadcast must not end the scan that replaced it.
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(i.getAction())) scanning[0] = bt.isDiscovering();
                refresh[0].run();
            }
        };
        // Rebuilds the full item list from the adapter's current state on each call, rather than
        // patching rows in place.
        refresh[0] = new Runnable() { public void run() {
            List<CrystalPanel.Item> items = new ArrayList<>();
            final boolean on = bt.isEnabled();
            items.add(row("Bluetooth",
                    on ? localize("On", "يعمل") : localize("Off", "مغلق"),
                    false, new Runnable() { public void run() {
                        // Any failure to switch the adapter is ignored; the redraw 1.5 s later
                        // shows whatever state the adapter reached, and a state-change broadcast
                        // may redraw earlier.
                        try { if (on) bt.disable(); else bt.enable(); } catch (Exception ignored) {}
                        ui.postDelayed(refresh[0], 1500);
                    } }));
            if (on) {
                List<BluetoothDevice> bonded = new ArrayList<>();
                // Any failure reading the bonded set leaves the list empty, so only the scan and
                // remote rows appear.
                try { bonded.addAll(bt.getBondedDevices()); } catch (Exception ignored) {}
                for (final BluetoothDevice d : bonded) {
                    // Connection state is read again on each redraw; ACL broadcasts trigger those
                    // redraws when a device connects or disconnects.
                    boolean con = isConnected(d);
                    items.add(row(name(d), kind(d) + "  ·  "
                            + (con ? localize("Connected", "متصل") : localize("Paired", "مقترن")),
                            false, new Runnable() { public void run() { device(d, refresh[0]); } }));
                }
                // Pairing: start discovery; devices are added to the list as they answer.
                items.add(row(scanning[0] ? localize("Searching…", "جارٍ البحث…")
                                : localize("Pair a new device", "إقران جهاز جديد"),
                        localize("Headphones, speakers, keyboards", "سماعات، مكبرات صوت، لوحات مفاتيح"),
                        false, new Runnable() { public void run() {
                            // A fresh scan starts from an empty list. Any running discovery is
                            // cancelled first, and the flag takes startDiscovery's result, so a
                            // scan that fails to start shows the row as not searching.
                            found.clear();
                            try { bt.cancelDiscovery(); scanning[0] = bt.startDiscovery(); }
                            catch (Exception ignored) {}
                            refresh[0].run();
                        } }));
                // Iterates over a copy of the found list so the rows reflect a single snapshot
                // while the list is being built.
                for (final BluetoothDevice d : new ArrayList<>(found))
                    items.add(row(name(d), kind(d) + "  ·  " + localize("Press OK to pair", "اضغط OK للإقران"),
                            false, new Runnable() { public void run() {
                                // Discovery is stopped before bonding starts; the list is redrawn
                                // 2.5 s later, and bond-state broadcasts also move the device into
                                // the bonded rows once pairing completes.
                                try { bt.cancelDiscovery(); d.createBond(); } catch (Exception ignored) {}
                                ui.postDelayed(refresh[0], 2500);
                            } }));
                // Android TV's own remote and gamepad pairing screen, or Bluetooth settings if missing.
                items.add(row(localize("Pair a remote or gamepad", "إقران جهاز تحكم أو يد ألعاب"), null, true,
                        new Runnable() { public void run() {
                            // start reports false when no activity takes this action, and the
                            // general Bluetooth page opens instead.
                            if (!start(new Intent("com.google.android.intent.action.CONNECT_INPUT")))
                                open(Settings.ACTION_BLUETOOTH_SETTINGS);
                        } }));
            }
            // The whole list is replaced on each refresh; -1 is passed here, as in the other live
            // screens, where most one-time screens pass 0.
            p.setItems(items, -1);
        } };
        // The receiver hears the scan results, the end of a scan, adapter on/off, bond changes and
        // connection changes, so each of these causes a redraw.
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        f.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        f.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered only after refresh[0] is assigned, because onReceive calls it without a null
        // check.
        a.registerReceiver(rx, f);
        // Closing the panel stops the broadcasts and any running scan; the try blocks ignore a
        // receiver that is no longer registered.
        p.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) {
            try { a.unregisterReceiver(rx); } catch (Exception ignored) {}
            try { bt.cancelDiscovery(); } catch (Exception ignored) {}
        } });
        // The first fill happens before show so the panel opens with rows already in it.
        refresh[0].run();
        p.show();
    }

    /** One bonded device: forget it. */
    private void device(final BluetoothDevice d, final Runnable back) {
        // Detail panel for one bonded device. It is stacked over the Bluetooth list, and back is
        // that list's refresh Runnable.
        final CrystalPanel p = panel(name(d));
        List<CrystalPanel.Item> items = new ArrayList<>();
        items.add(row(localize("Forget this device", "إلغاء الإقران"),
                localize("You can pair it again later", "يمكنك إقرانه مرة أخرى لاحقاً"),
                true, new Runnable() { public void run() {
                    // removeBond is looked up by name through reflection, and any failure is
                    // silently ignored. The Bluetooth list is redrawn 1.5 s later, whether or not
                    // the device was removed.
                    try { d.getClass().getMethod("removeBond").invoke(d); } catch (Exception ignored) {}
                    ui.postDelayed(back, 1500);
                } }));
        // The Back row has no action of its own.
        items.add(row(localize("Back", "رجوع"), null, true, null));
        p.setItems(items, 0);
        p.show();
    }

    // ── Sound ──────────────────────────────────────────────────────────────────

    void sound() {
        // Without an audio service the system sound page opens instead.
        final AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) { open(Settings.ACTION_SOUND_SETTINGS); return; }
        final CrystalPanel p = panel(localize("Sound", "الصوت"));
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = new Runnable() { public void run() {
            List<CrystalPanel.Item> items = new ArrayList<>();
            // Arrow presses change the music stream one step at a time. A positive step raises the
            // volume and any other value lowers it, and the new dots-and-percentage text becomes
            // the row's subtitle.
            items.add(row(localize("Volume", "مستوى الصوت"), volume(am), false, null)
                    .adjust(new CrystalPanel.Adjust() { public String by(int d) {
                        try { am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                d > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                                AudioManager.FLAG_PLAY_SOUND); } catch (Exception ignored) {}
                        return volume(am);
                    } }));
            // The mute state is captured when the row is built, so a click reverses what the label
            // shows, and the refresh afterward flips the label.
            final boolean muted = isMuted(am);
            items.add(row(muted ? localize("Unmute", "إلغاء الكتم") : localize("Mute", "كتم الصوت"),
                    null, false, new Runnable() { public void run() {
                        try { am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                muted ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0); }
                        catch (Exception ignored) {}
                        refresh[0].run();
                    } }));
            // Output format and Dolby are left to Android's own sound page.
            items.add(row(localize("Sound output and Dolby", "مخرج الصوت ودولبي"),
                    localize("Speakers, soundbar, surround", "السماعات، مكبر الصوت، المحيطي"),
                    true, new Runnable() { public void run() { open(Settings.ACTION_SOUND_SETTINGS); } }));
            // Only the volume subtitle updates in place through the adjuster; muting rebuilds the
            // whole list.
            p.setItems(items, -1);
        } };
        refresh[0].run();
        p.show();
    }

    /**
     * Builds the subtitle text, e.g. volume 7 of 15 gives pct = round(46.67) = 47 and dots =
     * round(4.7) = 5, so the text is five filled dots, five empty ones and "47%".
     */
    private String volume(AudioManager am) {
        int v = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A maximum below 1 is raised to 1 so the division can't be by zero.
        int max = Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int pct = Math.round(v * 100f / max);
        // Ten dots fill as the volume rises, followed by the exact percentage.
        StringBuilder s = new StringBuilder();
        int dots = Math.round(pct / 10f);
        for (int i = 0; i < 10; i++) s.append(i < dots ? '●' : '○');
        s.append("   ").append(num(pct)).append("%   ")
                .append(localize("◀ ▶ to change", "◀ ▶ للتغيير"));
        return s.toString();
    }

    /**
     * Stream mute can only be read from API 23 on; older devices and any exception report not
     * muted, so the row offers Mute.
     */
    private static boolean isMuted(AudioManager am) {
        try { return Build.VERSION.SDK_INT >= 23 && am.isStreamMute(AudioManager.STREAM_MUSIC); }
        catch (Exception e) { return false; }
    }

    // ── Display ────────────────────────────────────────────────────────────────

    /** Picture settings and the screen-off timeout, read from the live settings each time and
     *  changed with the arrows once the app may write system settings. */
    void display(final Runnable pictureSettings) {
        // Picture row is present only when the caller passes a runnable for it.
        final CrystalPanel p = panel(localize("Picture & display", "الصورة والعرض"));
        final Runnable[] refresh = new Runnable[1];
        // Steps the arrows move between; the final -1 stands for never and is written as
        // Integer.MAX_VALUE.
        final int[] sleeps = { 5, 15, 30, 60, 120, 240, -1 }; // minutes, -1 = never
        refresh[0] = new Runnable() { public void run() {
            List<CrystalPanel.Item> items = new ArrayList<>();
            if (pictureSettings != null) items.add(row(
                    localize("Picture mode & brightness", "وضع الصورة والسطوع"),
                    localize("Colours, backlight, contrast", "الألوان، الإضاءة، التباين"),
                    true, pictureSettings));

            // Before API 23 writing system settings needs no runtime grant. From API 23 on,
            // without the grant the row becomes a button that asks for it and has no adjuster.
            boolean writable = Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(a);
            items.add(row(localize("Turn off screen after", "إيقاف الشاشة بعد"),
                    writable ? (sleepLabel() + "   " + localize("◀ ▶ to change", "◀ ▶ للتغيير"))
                            : localize("Press OK to allow Zid TV to change this",
                                "اضغط OK للسماح لـ Zid TV بالتغيير"),
                    false, writable ? null : new Runnable() { public void run() {
                        // Opens the write-settings grant page for this package; if that can't
                        // start, the display settings page opens instead.
                        try { a.startActivity(new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                android.net.Uri.parse("package:" + a.getPackageName()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                        catch (Exception e) { open(Settings.ACTION_DISPLAY_SETTINGS); }
                    } }).adjust(!writable ? null : new CrystalPanel.Adjust() { public String by(int d) {
                        // Finds the smallest step at or above the current timeout, then moves by
                        // d. E.g. the unset default of 600000 ms (10 min) matches 15 min at index
                        // 1, and one right press moves it to index 2, 30 min.
                        int cur = Settings.System.getInt(a.getContentResolver(),
                                Settings.System.SCREEN_OFF_TIMEOUT, 600000);
                        // Zero and negative timeouts, like sleepLabel's, stand at "never".
                        int idx = sleeps.length - 1;
                        for (int i = 0; i < sleeps.length; i++)
                            if (sleeps[i] > 0 && cur > 0 && cur <= sleeps[i] * 60000) { idx = i; break; }
                        // Clamped so presses past either end stay on 5 minutes or never. A value
                        // above 240 min matches no step and starts at never, so one left press
                        // gives 240 min.
                        idx = Math.max(0, Math.min(sleeps.length - 1, idx + d));
                        // Never is written as Integer.MAX_VALUE. sleepLabel treats anything of one
                        // day or more as Never, so it reads back as Never.
                        int ms = sleeps[idx] > 0 ? sleeps[idx] * 60000 : Integer.MAX_VALUE;
                        try { Settings.System.putInt(a.getContentResolver(),
                                Settings.System.SCREEN_OFF_TIMEOUT, ms); } catch (Exception ignored) {}
                        // The label is read back from the setting, so a rejected write shows the
                        // unchanged value.
                        return sleepLabel() + "   " + localize("◀ ▶ to change", "◀ ▶ للتغيير");
                    } }));
            p.setItems(items, -1);
        } };
        refresh[0].run();
        p.show();
    }

    /**
     * Formats the current screen-off timeout, reading 600000 ms (10 minutes) when the setting is
     * absent.
     */
    private String sleepLabel() {
        int ms = Settings.System.getInt(a.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 600000);
        // Zero, negative, and one day or longer all read as Never.
        if (ms <= 0 || ms >= 86400000) return localize("Never", "أبداً");
        int mins = Math.round(ms / 60000f);
        // Whole hours print as hours, e.g. 120 min gives "2 hours" and 60 gives "1 hour"; 90 min
        // stays "90 minutes".
        if (mins >= 60 && mins % 60 == 0)
            return num(mins / 60) + " " + localize(mins == 60 ? "hour" : "hours", "ساعة");
        return num(mins) + " " + localize("minutes", "دقيقة");
    }

    // ── Apps ───────────────────────────────────────────────────────────────────

    void apps(final Home home, final List<String> onHome) {
        // Lists launchable apps other than this one, sorted by label. Each row opens a detail
        // panel for its package.
        final CrystalPanel p = panel(localize("Apps", "التطبيقات"));
        final PackageManager pm = a.getPackageManager();
        List<ResolveInfo> all = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // TV launcher entries are queried before ordinary launcher entries, so a package that has
        // both keeps its TV entry.
        for (String cat : new String[] { Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER }) {
            try {
                for (ResolveInfo r : pm.queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(cat), 0)) {
                    // The seen set keeps one row per package, even when a package has several
                    // launchable activities.
                    if (seen.add(r.activityInfo.packageName)
                            && !r.activityInfo.packageName.equals(a.getPackageName()))
                        all.add(r);
                }
            } catch (Exception ignored) {}
        }
        // The sort is by visible label, ignoring case; labels are loaded again on each comparison.
        Collections.sort(all, new Comparator<ResolveInfo>() { public int compare(ResolveInfo x, ResolveInfo y) {
            return String.valueOf(x.loadLabel(pm)).compareToIgnoreCase(String.valueOf(y.loadLabel(pm)));
        } });
        List<CrystalPanel.Item> items = new ArrayList<>();
        for (final ResolveInfo r : all) {
            final String pkg = r.activityInfo.packageName;
            String label = String.valueOf(r.loadLabel(pm));
            Drawable icon = null;
            // A failed icon load leaves the row without an icon rather than dropping it.
            try { icon = r.loadIcon(pm); } catch (Exception ignored) {}
            String version = "";
            // The version name is appended to the subtitle only when one exists.
            try { PackageInfo pi = pm.getPackageInfo(pkg, 0);
                  version = pi.versionName == null ? "" : pi.versionName; }
            catch (Exception ignored) {}
            // onHome is the caller's live list of packages on the home screen; the detail panel
            // changes it directly.
            boolean shown = onHome.contains(pkg);
            String sub = (shown ? localize("On home screen", "على الشاشة الرئيسية")
                                : localize("Not on home screen", "ليس على الشاشة الرئيسية"))
                    + (version.isEmpty() ? "" : ("  ·  " + version));
            // The label is captured for the detail panel's title.
            items.add(new CrystalPanel.Item(label, sub, icon, false,
                    new Runnable() { public void run() { app(pkg, label, home, onHome); } }));
        }
        p.setItems(items, 0);
        p.show();
    }

    /**
     * Actions for one package: open, home-screen membership, uninstall and the system app-details
     * page.
     */
    private void app(final String pkg, final String label, final Home home, final List<String> onHome) {
        final CrystalPanel p = panel(label);
        List<CrystalPanel.Item> items = new ArrayList<>();
        items.add(row(localize("Open", "فتح"), null, true, new Runnable() { public void run() {
            // The TV launch activity is preferred over the ordinary one; if a package has neither,
            // Open does nothing.
            Intent i = a.getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
            if (i == null) i = a.getPackageManager().getLaunchIntentForPackage(pkg);
            if (i != null) start(i);
        } }));
        // Membership is read once when the panel opens, so the row's action and label match each
        // other.
        final boolean on = onHome.contains(pkg);
        items.add(row(on ? localize("Remove from home screen", "إزالة من الشاشة الرئيسية")
                         : localize("Add to home screen", "إضافة إلى الشاشة الرئيسية"),
                null, true, new Runnable() { public void run() {
                    // Adding checks for a duplicate first; home.changed tells the owner that the
                    // shared list was changed.
                    if (on) onHome.remove(pkg); else if (!onHome.contains(pkg)) onHome.add(pkg);
                    home.changed();
                } }));
        boolean system = false;
        // Only apps flagged as system apps lose the Uninstall row; if the flags can't be read, the
        // app is treated as removable.
        try { system = (a.getPackageManager().getApplicationInfo(pkg, 0).flags
                & ApplicationInfo.FLAG_SYSTEM) != 0; } catch (Exception ignored) {}
        if (!system) items.add(row(localize("Uninstall", "إلغاء التثبيت"), null, true,
                new Runnable() { public void run() {
                    // Hands off to the system uninstall flow for this package.
                    start(new Intent(Intent.ACTION_DELETE, android.net.Uri.parse("package:" + pkg)));
                } }));
        items.add(row(localize("Storage, permissions and more", "التخزين والأذونات والمزيد"), null, true,
                new Runnable() { public void run() {
                    start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.parse("package:" + pkg)));
                } }));
        p.setItems(items, 0);
        p.show();
    }

    // ── Date & time ────────────────────────────────────────────────────────────

    void dateTime(final Runnable timeFormat) {
        // Shows the time, date and zone as they were when the panel opened; these rows don't
        // update while it stays open.
        final CrystalPanel p = panel(localize("Date & time", "التاريخ والوقت"));
        List<CrystalPanel.Item> items = new ArrayList<>();
        Date now = new Date();
        String date = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL,
                Locale.getDefault()).format(now);
        items.add(row(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT,
                Locale.getDefault()).format(now), date, false, null));
        TimeZone tz = TimeZone.getDefault();
        // The offset in minutes includes daylight saving at this moment. E.g. 330 gives "GMT+5:30"
        // and -300 gives "GMT−5", with a typographic minus and no minutes part when the offset is
        // a whole hour.
        int off = tz.getOffset(now.getTime()) / 60000;
        String gmt = "GMT" + (off >= 0 ? "+" : "−") + num(Math.abs(off) / 60)
                + (Math.abs(off) % 60 == 0 ? "" : (":" + num(Math.abs(off) % 60)));
        items.add(row(localize("Time zone", "المنطقة الزمنية"),
                tz.getDisplayName(false, TimeZone.LONG, Locale.getDefault()) + "  ·  " + gmt,
                true, new Runnable() { public void run() { open(Settings.ACTION_DATE_SETTINGS); } }));
        // A missing AUTO_TIME setting counts as on.
        boolean auto = Settings.Global.getInt(a.getContentResolver(),
                Settings.Global.AUTO_TIME, 1) == 1;
        items.add(row(localize("Set automatically", "الضبط تلقائياً"),
                auto ? localize("On, from the internet", "يعمل، من الإنترنت") : localize("Off", "مغلق"),
                true, new Runnable() { public void run() { open(Settings.ACTION_DATE_SETTINGS); } }));
        // The time-format row runs the caller's runnable rather than opening a system page.
        items.add(row(localize("Time format", "نظام الوقت"),
                localize("12-hour or 24-hour", "١٢ ساعة أو ٢٤ ساعة"), true, timeFormat));
        p.setItems(items, 0);
        p.show();
    }

    // ── About ──────────────────────────────────────────────────────────────────

    void about(final Runnable update, final Runnable terms) {
        // Read-only device facts, with rows that open the update check, the terms, and the system
        // pages for storage and device info.
        final CrystalPanel p = panel(localize("About this TV", "حول التلفزيون"));
        List<CrystalPanel.Item> items = new ArrayList<>();
        String vendor = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // Only the manufacturer's first letter is upper-cased, using the root locale so it doesn't
        // depend on the device language.
        vendor = vendor.isEmpty() ? vendor
                : vendor.substring(0, 1).toUpperCase(Locale.ROOT) + vendor.substring(1);
        items.add(row(localize("Model", "الطراز"), vendor + " " + Build.MODEL, false, null));
        // The app version comes from Updater and is shown next to the Android release.
        items.add(row(localize("Software", "النظام"),
                "Zid TV " + Updater.myVersionName(a) + "  ·  Android TV " + Build.VERSION.RELEASE,
                false, null));
        items.add(row(localize("Check for Zid TV updates", "التحقق من تحديثات Zid TV"),
                null, true, update));
        // If the memory query fails, the fields keep their zero defaults and the row shows 0.0 GB.
        android.app.ActivityManager.MemoryInfo mem = new android.app.ActivityManager.MemoryInfo();
        try { ((android.app.ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem); }
        catch (Exception ignored) {}
        items.add(row(localize("Memory", "الذاكرة"),
                gb(mem.availMem) + " " + localize("free of", "متاحة من") + " " + gb(mem.totalMem),
                false, null));
        // Storage is measured on the data partition, and the whole row is left out if the
        // measurement throws.
        try {
            android.os.StatFs s = new android.os.StatFs(Environment.getDataDirectory().getPath());
            items.add(row(localize("Storage", "التخزين"),
                    gb(s.getAvailableBytes()) + " " + localize("free of", "متاحة من") + " "
                            + gb(s.getTotalBytes()),
                    true, new Runnable() { public void run() {
                        open(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                    } }));
        } catch (Exception ignored) {}
        String wifi = null, ip = null;
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                    a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi address int holds the first octet in its lowest byte, e.g. 0x0101A8C0
            // prints as 192.168.1.1. An address of 0 means none and leaves the IP row out.
            int address = wm.getConnectionInfo().getIpAddress();
            if (address != 0) ip = (address & 0xff) + "." + ((address >> 8) & 0xff) + "."
                    + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
            wifi = WifiScreen.summary(a, rtl);
        } catch (Exception ignored) {}
        // The network row is always shown, with an empty subtitle when no Wi-Fi summary was
        // obtained.
        items.add(row(localize("Network", "الشبكة"), wifi == null ? "" : wifi, false, null));
        if (ip != null) items.add(row(localize("IP address", "عنوان IP"), ip, false, null));
        items.add(row(localize("Terms & privacy", "الشروط والخصوصية"), null, true, terms));
        items.add(row(localize("Name, system updates, reset and more", "الاسم وتحديثات النظام وإعادة الضبط والمزيد"),
                null, true, new Runnable() { public void run() { open(Settings.ACTION_DEVICE_INFO_SETTINGS); } }));
        p.setItems(items, 0);
        p.show();
    }

    // ── Phone remote ───────────────────────────────────────────────────────────

    /** Website remote, no app required: a QR code and address for the phone's browser, the
     *  in-app control state, and a way to issue a new code. */
    void webRemote() {
        // The remote is started before reading its URL, so the address can exist by the time the
        // panel fills.
        final PhoneRemote r = PhoneRemote.get(a);
        r.start();
        final CrystalPanel p = new CrystalPanel(a,
                localize("Website remote", "ريموت من المتصفح"), scale, rtl, dark,
                regular, semibold, false, toPx(300));
        // The fill Runnable keeps a reference to itself so the New code row can redraw the panel.
        final Runnable[] fill = new Runnable[1];
        fill[0] = new Runnable() { public void run() {
            List<CrystalPanel.Item> items = new ArrayList<>();
            // A null URL means there is no address to offer, and the panel shows only the Wi-Fi
            // hint.
            String url = r.webUrl();
            if (url == null) {
                items.add(row(localize("Connect the TV to Wi-Fi first", "اربط التلفزيون بالواي فاي أولاً"),
                        null, false, null));
            } else {
                // The QR image row has a single-space label; its icon is null if encoding fails.
                items.add(new CrystalPanel.Item(" ", null, qrDrawable(url), false, null));
                items.add(row(localize("Scan with your phone's camera", "امسح الرمز بكاميرا جوالك"),
                        localize("Your phone has to be on the same Wi-Fi", "لازم الجوال يكون على نفس الواي فاي"),
                        false, null));
                // The left-to-right mark keeps the address in order in an Arabic layout, and the
                // scheme is dropped so there is less to type.
                items.add(row("\u200E" + url.replace("http://", ""),
                        localize("Can't scan? Type this in Safari", "ما قدرت تمسح؟ اكتب هذا في سفاري"),
                        false, null));
                // The row reads Ready only when the state is exactly "ready"; any other state
                // sends the user to the guided setup.
                String app = r.appControl();
                items.add(row(localize("Inside apps", "داخل التطبيقات"),
                        "ready".equals(app) ? localize("Ready", "جاهز")
                                : localize("Turn it on: one setting, press OK", "فعّله بإعداد واحد، اضغط OK"),
                        false, new Runnable() { public void run() { appControl(); } }));
                items.add(row(localize("Your own wallpaper", "خلفيتك الخاصة"),
                        localize("Tap the photo button on the phone remote", "اضغط زر الصورة في ريموت الجوال"),
                        false, null));
                // Issues a new web key and redraws at once, so the QR code and address shown match
                // the new key.
                items.add(row(localize("New code", "رمز جديد"),
                        localize("Disconnects phones that used the old code", "يفصل الجوالات اللي استخدمت الرمز القديم"),
                        false, new Runnable() { public void run() { r.newWebKey(); fill[0].run(); } }));
            }
            // Passes 1, the row just after the QR image, when an address exists, and 0 for the
            // lone hint row.
            p.setItems(items, url != null ? 1 : 0);
        } };
        fill[0].run();
        p.show();
    }

    /** Walks the user through enabling in-app control from the phone, polling its state while
     *  the panel is open and redrawing only when the state changes. */
    void appControl() {
        // kickAdb is called on open, before each settings step, and by step three, so the
        // connection is prompted again at each point in the walkthrough.
        final PhoneRemote r = PhoneRemote.get(a);
        r.start();
        r.kickAdb();
        final CrystalPanel p = new CrystalPanel(a,
                localize("Control apps from your phone", "تحكم بالتطبيقات من جوالك"),
                scale, rtl, dark, regular, semibold, false, toPx(300));
        // open stops the poll chain after dismissal. shown holds the last drawn state, so
        // unchanged states don't rebuild the list.
        final boolean[] open = { true };
        final String[] shown = { null };
        final Runnable[] poll = { new Runnable() { public void run() {
            if (!open[0]) return;
            String state = r.appControl();
            // appControl must return a non-null state here, since equals is called on it directly.
            if (!state.equals(shown[0])) {
                // Only the first draw passes 1 to setItems while not ready; later redraws and the
                // ready state pass 0.
                boolean first = (shown[0] == null);
                shown[0] = state;
                List<CrystalPanel.Item> items = new ArrayList<>();
                String title, body;
                // Three cases: "ready", "asking" (waiting for the TV's allow prompt), and any
                // other value, which shows the not-yet-enabled text.
                if ("ready".equals(state)) {
                    title = localize("All set", "تمام، جاهز");
                    body  = localize("Your phone now controls every app on this TV",
                            "جوالك الحين يتحكم بكل التطبيقات في هذا التلفزيون");
                } else if ("asking".equals(state)) {
                    title = localize("Press Allow on the TV",
                            "\u0627\u0636\u063a\u0637 \u0633\u0645\u0627\u062d \u0641\u064a \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646");
                    body  = localize("Tick \"Always allow from this computer\", then Allow",
                            "\u0639\u0644\u0651\u0645 \u0639\u0644\u0649 \"\u0627\u0644\u0633\u0645\u0627\u062d \u062f\u0627\u0626\u0645\u0627\u064b \u0645\u0646 \u0647\u0630\u0627 \u0627\u0644\u0643\u0645\u0628\u064a\u0648\u062a\u0631\" \u062b\u0645 \u0627\u0636\u063a\u0637 \u0633\u0645\u0627\u062d");
                } else {
                    title = localize("Not on yet","لسا ما تفعّل");
                    body  = localize("Do these 3 steps once. It stays on after that",
                            "سوّ هالثلاث خطوات مرة وحدة بس، وبعدها يظل شغال");
                }
                items.add(row(title, body, false, null));

                // The three numbered steps are hidden once the state is ready.
                if (!"ready".equals(state)) {
                    items.add(row(localize("1. Turn on Developer options","١. فعّل خيارات المطوّر"),
                            localize("Press OK, open About, then press OK on \"Build\" 7 times until it says you're a developer",
                                "\u0627\u0636\u063a\u0637 OK\u060c \u0627\u0641\u062a\u062d \"\u0644\u0645\u062d\u0629\" \u0648\u0628\u0639\u062f\u0647\u0627 \u0627\u0636\u063a\u0637 OK \u0639\u0644\u0649 \"\u0627\u0644\u0625\u0635\u062f\u0627\u0631\" \u0623\u0648 \"Build\" \u0667 \u0645\u0631\u0627\u062a \u0644\u064a\u0646 \u064a\u0642\u0648\u0644 \u0635\u0631\u062a \u0645\u0637\u0648\u0651\u0631"),
                            false, new Runnable() { public void run() {
                                // Step one opens the device info page, where the build entry is
                                // pressed to unlock developer options.
                                openSettings(Settings.ACTION_DEVICE_INFO_SETTINGS);
                            } }));
                    items.add(row(localize("2. Turn on USB debugging","٢. فعّل تصحيح أخطاء USB"),
                            localize("Press OK, then switch on USB debugging (and Network debugging if you see it)",
                                "\u0627\u0636\u063a\u0637 OK\u060c \u0648\u0641\u0639\u0651\u0644 \"\u062a\u0635\u062d\u064a\u062d \u0623\u062e\u0637\u0627\u0621 USB\" (\u0648\"\u062a\u0635\u062d\u064a\u062d \u0627\u0644\u0623\u062e\u0637\u0627\u0621 \u0639\u0628\u0631 \u0627\u0644\u0634\u0628\u0643\u0629\" \u0625\u0630\u0627 \u0644\u0642\u064a\u062a\u0647)"),
                            false, new Runnable() { public void run() {
                                openSettings(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                            } }));
                    items.add(row(localize("3. Come back and press Allow",
                                "\u0663. \u0627\u0631\u062c\u0639 \u0647\u0646\u0627 \u0648\u0627\u0636\u063a\u0637 \u0633\u0645\u0627\u062d"),
                            localize("Press Back to return. When the TV asks, tick Always allow, then Allow",
                                "\u0627\u0636\u063a\u0637 \u0631\u062c\u0648\u0639 \u0644\u064a\u0646 \u062a\u0631\u062c\u0639 \u0647\u0646\u0627. \u0644\u0645\u0627 \u064a\u0633\u0623\u0644\u0643 \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u0639\u0644\u0651\u0645 \u0639\u0644\u0649 \u0627\u0644\u0633\u0645\u0627\u062d \u062f\u0627\u0626\u0645\u0627\u064b \u062b\u0645 \u0627\u0636\u063a\u0637 \u0633\u0645\u0627\u062d"),
                            false, new Runnable() { public void run() {
                                // Step three opens nothing; it only prompts the connection again
                                // so the allow prompt can appear.
                                r.kickAdb();
                            } }));
                }

                // setItems is called only when the state changes; other ticks leave the panel as
                // it is.
                p.setItems(items, !first || "ready".equals(state) ? 0 : 1);
            }
            // Polls every 1.5 s. After dismissal the next tick returns early and posts nothing,
            // which ends the chain.
            ui.postDelayed(this, 1500);
        } } };
        // Dismissal only clears the flag; one already-posted tick may still run and then stop.
        p.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) { open[0] = false; }
        });
        poll[0].run();
        p.show();
    }

    /** Opens a system settings screen after nudging the ADB connection; falls back to the main
     *  settings page if the screen doesn't exist. */
    private void openSettings(final String action) {
        // Prompts the connection before leaving the app, then opens the page; if the action isn't
        // available, the main settings page opens instead.
        PhoneRemote.get(a).kickAdb();
        try { a.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) {
            try { a.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception ignored) {}
        }
    }

    /** QR code drawn as 8px cells on a white rounded card with a four-cell quiet zone. */
    private Drawable qrDrawable(String url) {
        // A null matrix means the URL couldn't be encoded, and no image is shown.
        boolean[][] m = Qr.encode(url);
        if (m == null) return null;
        int n = m.length, cell = 8, border = 4;
        // Side length in pixels, with the four-cell border on each side, e.g. a 25-module code
        // gives (25 + 8) × 8 = 264 px.
        int px = (n + border * 2) * cell;
        Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setColor(0xFFFFFFFF);
        // White rounded card with a 16 px corner radius, drawn under the modules.
        c.drawRoundRect(new RectF(0, 0, px, px), 16, 16, bg);
        Paint dot = new Paint();
        dot.setColor(0xFF0B1220);
        // Each set module fills one 8 px square, shifted inward by the border so the quiet zone
        // stays white.
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++)
            if (m[y][x]) c.drawRect((x + border) * cell, (y + border) * cell,
                    (x + border + 1) * cell, (y + border + 1) * cell, dot);
        BitmapDrawable d = new BitmapDrawable(a.getResources(), b);
        d.setFilterBitmap(false); // crisp edges when the panel scales it
        return d;
    }

    /**
     * Hub for the phone remotes: links to the website remote, toggles the paired remote, shows its
     * pairing code or connected phones, and sets up arrow-key control. It is re-read every second
     * while open.
     */
    void phoneRemote() {
        final PhoneRemote r = PhoneRemote.get(a);
        final CrystalPanel p = panel(localize("iPhone remote", "ريموت الآيفون"));
        // open ends refreshing after dismissal; shown holds a text signature of the last drawn
        // rows.
        final boolean[] open = { true };
        final String[] shown = { null };
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = new Runnable() { public void run() {
            if (!open[0]) return;
            List<CrystalPanel.Item> items = new ArrayList<>();
            StringBuilder sig = new StringBuilder();
            // The enabled state is captured for this pass, so the toggle row flips exactly what
            // its label shows.
            final boolean on = r.enabled();
            items.add(row(localize("Website remote", "ريموت من المتصفح"),
                    localize("Any phone: scan a code, no app needed", "أي جوال: امسح الرمز بدون تطبيق"),
                    false, new Runnable() { public void run() { webRemote(); } }));

            items.add(row(localize("iPhone remote", "ريموت الآيفون"),
                    on ? localize("On", "يعمل") : localize("Off", "متوقف"),
                    false, new Runnable() { public void run() {
                        // A quick 300 ms redraw shows the new state without waiting for the
                        // one-second tick.
                        r.setEnabled(!on); ui.postDelayed(refresh[0], 300);
                    } }));

            if (on) {
                // With no phones connected, the pairing code and steps are shown; otherwise the
                // count and where to find the remote.
                int n = r.phones();
                if (n <= 0) {
                    // The left-to-right mark keeps the code's characters in order in an Arabic
                    // layout.
                    items.add(row("\u200E" + r.code(),
                            localize("On your iPhone: Home app \u2192 + \u2192 Add Accessory \u2192 "
                                    + "More options \u2192 ", "في الآيفون: تطبيق المنزل ← + ← إضافة ملحق "
                                    + "← خيارات إضافية ← ") + r.name()
                                    + localize(", then type this code", "، ثم اكتب هذا الرمز"),
                            false, null));
                } else {
                    items.add(row(n == 1 ? localize("Connected to 1 iPhone", "متصل بآيفون واحد")
                                                 : localize("Connected to " + n + " iPhones",
                                        "متصل بـ " + num(n) + " أجهزة آيفون"),
                            localize("Control Center \u2192 Remote \u2192 ", "مركز التحكم ← الريموت ← ") + r.name(),
                            false, null));
                }

                // The first matching condition decides the text: ready, setting up, Home button
                // unavailable, no screen access, last attempt failed, and otherwise ready to
                // start.
                String buttons = r.buttonsReady()
                        ? localize("Ready", "جاهزة")
                        : r.settingUpButtons()
                        ? localize("Setting up… a code shows on the TV for a second",
                                "جارٍ الإعداد… سيظهر رمز على الشاشة لثانية")
                        : !HomeButton.available(a)
                        ? localize("Use Back and Home on the TV remote", "استخدم زري الرجوع والرئيسية في ريموت التلفزيون")
                        : !r.canReadScreen()
                        ? localize("Turn on the Zid TV Home button first, then press OK", "فعّل Zid TV Home button أولاً ثم اضغط OK")
                        : (r.buttonsError() != null ? localize("That didn't work. Press OK to try again", "لم ينجح ذلك. اضغط OK للمحاولة مجدداً")
                        : localize("Press OK to set up", "اضغط OK للإعداد"));
                items.add(row(localize("Arrows and OK", "الأسهم وزر OK"), buttons, false,
                        new Runnable() { public void run() {
                            // Clicks do nothing while set-up is done or running, or when the Home
                            // button feature is unavailable.
                            if (r.buttonsReady() || r.settingUpButtons()) return;
                            if (!HomeButton.available(a)) return;
                            // Without screen access the accessibility settings are opened instead.
                            if (!r.canReadScreen()) {
                                open(Settings.ACTION_ACCESSIBILITY_SETTINGS); return;
                            }
                            // Starts set-up and redraws 300 ms later so the setting-up text shows
                            // promptly.
                            r.setUpButtons();
                            ui.postDelayed(refresh[0], 300);
                        } }));
                // Removing phones is offered only when at least one is connected, and the list is
                // redrawn 600 ms later.
                if (n > 0)
                    items.add(row(localize("Remove all iPhones", "إزالة كل أجهزة الآيفون"),
                            localize("You'll get a new code", "ستحصل على رمز جديد"), false,
                            new Runnable() { public void run() { r.forgetPhones(); ui.postDelayed(refresh[0], 600); } }));
            }
            // The signature joins each row's text and subtitle. Comparing it with the last one
            // skips setItems when nothing visible changed, so the panel isn't redrawn every
            // second.
            for (CrystalPanel.Item it : items) sig.append(it.text).append('|').append(it.sub).append('\n');
            if (!sig.toString().equals(shown[0])) {
                shown[0] = sig.toString();
                p.setItems(items, -1);
            }
            // Re-read once a second while the panel is open.
            ui.removeCallbacks(refresh[0]);
            // Together with the removeCallbacks before it, this keeps a single pending refresh,
            // even when a click has already posted an earlier one.
            ui.postDelayed(refresh[0], 1000);
        } };
        // Dismissal both clears the flag and cancels the pending refresh, so no more ticks run.
        p.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                open[0] = false;
                ui.removeCallbacks(refresh[0]);
            }
        });
        refresh[0].run();
        p.show();
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    private String gb(long bytes) {
        // Divides by 1024³. Ten or more prints as a rounded whole and less prints with one
        // decimal, e.g. 3.5e9 bytes gives 3.26 and "3.3 GB", and 32e9 gives 29.8 and "30 GB".
        double g = bytes / (1024d * 1024 * 1024);
        return num(g >= 10 ? String.valueOf(Math.round(g)) : String.format(Locale.ROOT, "%.1f", g)) + " GB";
    }

    private static boolean isConnected(BluetoothDevice d) {
        // isConnected is looked up through reflection, and any failure reports not connected, so
        // the row reads Paired.
        try { return (Boolean) d.getClass().getMethod("isConnected").invoke(d); }
        catch (Exception e) { return false; }
    }

    private String name(BluetoothDevice d) {
        String n = null;
        try { n = d.getName(); } catch (Exception ignored) {}
        // A missing or empty name falls back to the hardware address so each row has a label.
        return n == null || n.isEmpty() ? d.getAddress() : n;
    }

    private String kind(BluetoothDevice d) {
        BluetoothClass bc = null;
        try { bc = d.getBluetoothClass(); } catch (Exception ignored) {}
        // Only the major device class is used, and an unreadable class counts as 0 and gets the
        // generic label.
        int mj = bc == null ? 0 : bc.getMajorDeviceClass();
        return mj == BluetoothClass.Device.Major.AUDIO_VIDEO ? localize("Audio", "صوت")
                : mj == BluetoothClass.Device.Major.PERIPHERAL ? localize("Remote or keyboard", "جهاز تحكم أو لوحة مفاتيح")
                : mj == BluetoothClass.Device.Major.PHONE ? localize("Phone", "هاتف")
                : mj == BluetoothClass.Device.Major.COMPUTER ? localize("Computer", "حاسوب")
                : localize("Device", "جهاز");
    }

    private String num(Object n) {
        String s = String.valueOf(n);
        // In right-to-left mode each ASCII digit is replaced by the character at the same index in
        // the digit string, unless the locale tag asks for Latin digits with nu-latn.
        if (rtl && !Locale.getDefault().toLanguageTag().contains("nu-latn")) {
            StringBuilder b = new StringBuilder();
            for (char c : s.toCharArray())
                b.append(c >= '0' && c <= '9' ? "٠١٢٣٤٥٦٧٨٩".charAt(c - '0') : c);
            return b.toString();
        }
        return s;
    }

    private boolean start(Intent i) {
        // Adds NEW_TASK and reports false on any exception, such as no activity for the intent, so
        // callers can choose another page.
        try { a.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
        catch (Exception e) { return false; }
    }

    private void open(String action) {
        // Tries the requested settings action, and if it can't start, the main settings page.
        if (!start(new Intent(action))) start(new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * The rtl flag alone picks the language, so right-to-left always means Arabic text.
     */
    private String localize(String en, String ar) { return rtl ? ar : en; }

    /** Notified when the list of apps on the home screen changes. */
    interface Home { void changed(); }
}
