/*
 * Runs one background controller, on its own handler thread, that starts a HomeKit television
 * accessory, a web remote page, an adb channel and an Android TV remote client, and advertises the
 * HomeKit service over DNS-SD. Key, volume, power, text and app-launch requests from HomeKit and
 * the page go to the TV through these channels in a fixed order: adb first, then the paired TV
 * remote, then accessibility global actions or focus moves, then the audio manager. Pairing with
 * the TV remote reads a six character hex code from the accessibility tree, ignoring codes that
 * were on screen before pairing began. start, stop and advertising post their work to the handler
 * thread, where the registration fields reg, waitingUnregister and advertiseAgain are kept. The
 * store adapter gives HomeKit and TvRemote their saved values in the same "phone_remote"
 * preferences.
 */
package ai.zid.tv;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Shows the TV to phones as a HomeKit television and as a web page, and
    carries their keys to it through adb, Android TV remote pairing or the
    accessibility service. */
final class PhoneRemote implements HomeKitTv.Actions, HomeKit.Listener, WebRemote.Host {

  /**
   * TCP port handed to the HomeKit server in start(); the advertised port is read back from
   * hk.port().
   */
  static final int PORT = 51830;

  /**
   * Always the application context, because get() unwraps whatever context it is given, so the
   * long-lived singleton holds no activity or service.
   */
  private final Context app;
  /**
   * Holds "on" and "web_key" here, and through the store also the HomeKit values read as "code",
   * "pairings" and "id".
   */
  private final SharedPreferences prefs;
  /**
   * Every put uses commit(), so the value is written before put returns.
   */
  private final HomeKit.Store store;
  /**
   * One looper thread, "phone-remote"; runnables posted here run one at a time in order, which is
   * what lets the registration fields stay plain fields.
   */
  private final Handler handler;

  private NsdManager nsd;
  /**
   * Listener of the current DNS-SD registration; set back to null as soon as an unregister is
   * requested.
   */
  private NsdManager.RegistrationListener reg;
  // Both only touched on the handler thread.
  private boolean waitingUnregister, advertiseAgain;

  /**
   * Guarded by the class lock taken in get().
   */
  private static PhoneRemote instance;
  /**
   * Counts TV pairings that succeeded in this process; autoPair stops trying once it reaches two.
   */
  private volatile int pairsWithoutSession;

  /**
   * Created once, on the handler thread, by the first start().
   */
  private Adb adb;
  private volatile HomeKit hk;
  private volatile HomeKitTv tv;
  private volatile TvRemote remote;

  /**
   * Starts the handler thread at once, so work can be posted before start() is called.
   */
  private PhoneRemote(Context app) {
    this.app = app;
    prefs = app.getSharedPreferences("phone_remote", Context.MODE_PRIVATE);
    store = new HomeKit.Store() {
      @Override public String get(String key) { return prefs.getString(key, null); }
      @Override public void put(String key, String value) { prefs.edit().putString(key, value).commit(); }
    };
    HandlerThread t = new HandlerThread("phone-remote");
    t.start();
    handler = new Handler(t.getLooper());
  }

  static synchronized PhoneRemote get(Context context) {
    // Later calls return the first instance whatever context they pass.
    if (instance == null) instance = new PhoneRemote(context.getApplicationContext());
    return instance;
  }

  /**
   * True until "on" has been written, so the remote is on by default.
   */
  boolean enabled() { return prefs.getBoolean("on", true); }
  void setEnabled(boolean on) {
    // Written before start() because start() reads enabled() and would return early on the old
    // value.
    prefs.edit().putBoolean("on", on).commit();
    if (on) start();
    else stop();
  }

  /**
   * Returns without doing anything when disabled; the rest runs on the handler thread.
   */
  void start() {
    if (!enabled()) return;
    handler.post(new Runnable() { public void run() {
      if (adb == null) { adb = new Adb(app); adb.start(); }
      startWeb();
      // A non-null hk means HomeKit and the TV remote are already up, so a repeated start only
      // makes sure adb and the page are running.
      if (hk != null) return;
      try {
        HomeKit k = new HomeKit(store, PhoneRemote.this);
        // tv is built before k.start, and hk is assigned only after k.start returns, so running()
        // stays false if the server fails to start.
        tv = new HomeKitTv(k, PhoneRemote.this, "Zid TV",
            Updater.myVersionName(app), apps());
        k.start(PORT);
        hk = k;
        String vendor = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // The TV remote is given the loopback address followed by every IPv4 address of the
        // device's up, non-loopback interfaces.
        remote = new TvRemote(store, hosts(),
            Build.MODEL == null ? "TV" : Build.MODEL, vendor);
        remote.start();
        advertiseNow();
        watchScreen();
        // Pairing is scheduled 4 seconds later and goes through autoPair's checks.
        if (!remote.paired()) autoPair(4000);
      } catch (Exception e) {
        Log.w(TAG, "start", e);
        // What started before the failure is stopped, so its port is free for the next start.
        if (hk != null) hk.stop();
        if (remote != null) remote.stop();
        hk = null; remote = null;
      }
    } });
  }

  /** Unregister before anything else is torn down. */
  void stop() {
    // Posted, so it runs after any start already queued on the handler thread.
    handler.post(new Runnable() { public void run() {
      if (reg != null) {
        // The flag makes a later advertiseNow wait for the unregister callback or the timeout
        // before registering again; advertiseAgain is cleared so no new registration follows the
        // stop.
        waitingUnregister = true;
        advertiseAgain = false;
        // If unregisterService throws, no callback will come, so the wait ends at once.
        try { nsd.unregisterService(reg); } catch (Exception e) { waitingUnregister = false; }
        reg = null;
        // Stop waiting for the unregister callback after three seconds.
        handler.postDelayed(new Runnable() { public void run() {
          if (waitingUnregister) {
            waitingUnregister = false;
            if (advertiseAgain) { advertiseAgain = false; advertiseNow(); }
          }
        } }, 3000);
      }
      if (hk != null) hk.stop();
      if (remote != null) remote.stop();
      if (web != null) web.stop();
      // Clearing hk makes running() false and makes advertiseNow return early until the next
      // start.
      web = null; hk = null; tv = null; remote = null;
    } });
  }

  void attach(AccessibilityService s) {
    // Set before start() so that start's runnable, which runs later on the handler thread, already
    // sees the service and can schedule pairing.
    service = s;
    start();
    // A second attempt after 5 seconds covers the case where remote did not exist yet; pairTvLater
    // drops it if pairing is already running or done.
    handler.postDelayed(new Runnable() { public void run() {
      TvRemote r = remote;
      if (r != null && !r.paired()) autoPair(0);
    } }, 5000);
  }
  /**
   * Clears only the matching service, so a late detach of an older service does not drop a newer
   * one.
   */
  void detach(AccessibilityService s) { if (service == s) service = null; }

  void windowChanged(CharSequence pkg) {
    // Checked here to avoid posting needlessly, and again on the handler thread because stop() may
    // clear tv in between.
    if (tv == null || pkg == null) return;
    final String name = pkg.toString();
    handler.post(new Runnable() { public void run() {
      HomeKitTv t = tv; if (t == null) return;
      // Our own activity shows as home.
      t.showing(name.equals(app.getPackageName()) ? "home" : name);
    } });
  }

  /**
   * Stays true after stop(), so the screen receiver is registered at most once per process; it is
   * reset only when registration throws.
   */
  private boolean watching;

  private void watchScreen() {
    if (watching) return;
    watching = true;
    IntentFilter f = new IntentFilter();
    f.addAction(Intent.ACTION_SCREEN_ON);
    f.addAction(Intent.ACTION_SCREEN_OFF);
    try {
      app.registerReceiver(new BroadcastReceiver() {
        public void onReceive(Context c, final Intent i) {
          handler.post(new Runnable() { public void run() {
            HomeKitTv t = tv; if (t == null) return;
            // The screen-on broadcast reports the TV as active, screen-off as inactive.
            t.active(Intent.ACTION_SCREEN_ON.equals(i.getAction()));
          } });
        }
      }, f);
    } catch (Exception e) { watching = false; }
  }

  /** Pairs with the TV by reading its code off the screen, unless adb is
      ready or asking, pairing has already succeeded twice, or there is no
      accessibility service to read with. */
  private void autoPair(long delay) {
    // adb can press keys without pairing, so a ready or asking adb makes pairing unneeded.
    Adb a = adb;
    if (a != null && (a.ready() || a.asking())) return;
    if (pairsWithoutSession >= 2) return;
    // Without an accessibility service no code can be read, so nothing is scheduled.
    if (service != null) pairTvLater(delay);
  }

  boolean running() { return hk != null; }
  /**
   * Empty string until HomeKit has stored a setup code.
   */
  String code() { String k = store.get("code"); return k == null ? "" : k; }
  /**
   * Counts the non-blank lines of the stored pairings; for example "a\n\nb\n" gives 2, and no
   * stored value gives 0.
   */
  int phones() {
    String p = store.get("pairings");
    if (p == null) return 0;
    int n = 0;
    for (String line : p.split("\n")) if (!line.trim().isEmpty()) n++;
    return n;
  }
  /**
   * Used as the DNS-SD service name. For example an id "AB:CD:EF:12:34:56" gives "Zid TV 3456"; an
   * id with fewer than four characters once colons are removed gives plain "Zid TV".
   */
  String name() {
    String id = store.get("id");
    if (id == null) id = "";
    String tail = id.replace(":", "");
    if (tail.length() >= 4) tail = " " + tail.substring(tail.length() - 4);
    else tail = "";
    return "Zid TV" + tail;
  }

  // ── what decides whether the buttons do anything ──

  boolean buttonsReady() { TvRemote r = remote; return r != null && r.paired(); }
  boolean settingUpButtons() { return pairingTv; }
  String buttonsError() { return tvError; }
  boolean canReadScreen() { return service != null; }

  /**
   * Runs on the handler thread; when HomeKit is not running the pairings and setup code are
   * removed straight from the preferences.
   */
  void forgetPhones() {
    handler.post(new Runnable() { public void run() {
      if (hk != null) hk.resetPairings();
      else prefs.edit().remove("pairings").remove("code").commit();
    } });
  }

  /**
   * Starts pairing now and skips autoPair's checks on adb, earlier pairings and the accessibility
   * service.
   */
  void setUpButtons() { pairTvLater(0); }
  /**
   * pairingTv is true while the pairing thread runs; tvTried is the elapsedRealtime of the last
   * attempt, used for the once-a-minute retry; tvError holds the last error, null after success.
   */
  private volatile boolean pairingTv; private volatile long tvTried; private volatile String tvError;

  private void pairTvLater(long delay) {
    handler.postDelayed(new Runnable() { public void run() {
      // The check and set of pairingTv happen on the handler thread, so two queued attempts cannot
      // both start a pairing thread.
      final TvRemote r = remote; if (r == null || pairingTv || r.paired()) return;
      pairingTv = true;
      tvError = null;
      tvTried = SystemClock.elapsedRealtime();
      // Pairing runs on its own thread because readCode sleeps while polling and would otherwise
      // stall the handler thread for up to 30 seconds per code.
      new Thread(new Runnable() { public void run() {
        // Codes already on screen before pairing began are not ours.
        final java.util.Set<String> before = new java.util.HashSet<String>(screenCodes());
        // Each code the callback returns is new to the caller's tried set, so a rejected code is
        // not offered again.
        String err = r.pair(new TvRemote.Codes() {
          public String next(long timeout, java.util.Set<String> tried) {
            return readCode(timeout, tried, before);
          }
        });
        // tvError is written before pairingTv is cleared, so a reader that sees pairingTv false
        // through the volatile field also sees the final error.
        tvError = err; pairingTv = false;
        if (err == null) pairsWithoutSession++;
        Log.i(TAG, "tv pairing " + (err == null ? "ok" : err));
      } }, "tv-pair").start();
    } }, delay);
  }

  /** Polls the screen, for at most 30 seconds, for a code that is neither
      among those already tried nor among those there before pairing. */
  private String readCode(long timeout, java.util.Set<String> tried, java.util.Set<String> before) {
    // The wait is capped: a timeout of 60000 becomes 30000, which at 250 ms per scan is about 120
    // scans; a timeout of zero or less returns null without scanning.
    long stop = SystemClock.elapsedRealtime() + Math.min(timeout, 30000);
    while (SystemClock.elapsedRealtime() < stop) {
      // The first new code in scan order wins.
      for (String c : screenCodes()) { if (!tried.contains(c) && !before.contains(c)) return c; }
      SystemClock.sleep(250);
    }
    return null;
  }

  /**
   * Returns an empty list without a service; if reading the windows throws, it returns whatever
   * was found before the throw.
   */
  private List<String> screenCodes() {
    List<String> found = new ArrayList<String>();
    AccessibilityService s = service;
    if (s == null) return found;
    try {
      // Every window, then the active one.
      List<android.view.accessibility.AccessibilityNodeInfo> roots =
          new ArrayList<android.view.accessibility.AccessibilityNodeInfo>();
      for (android.view.accessibility.AccessibilityWindowInfo w : s.getWindows()) {
        android.view.accessibility.AccessibilityNodeInfo r = w.getRoot();
        if (r != null) roots.add(r);
      }
      android.view.accessibility.AccessibilityNodeInfo cur = s.getRootInActiveWindow();
      if (cur != null) roots.add(cur);
      // The active window may also appear among the windows; duplicates are dropped because find
      // checks out.contains before adding.
      for (android.view.accessibility.AccessibilityNodeInfo r : roots) find(r, 0, found);
    } catch (Exception e) { }
    return found;
  }

  /**
   * Depth past 30 stops the walk, which bounds recursion on deep or cyclic trees.
   */
  private static void find(android.view.accessibility.AccessibilityNodeInfo n, int depth, List<String> out) {
    if (n == null || depth > 30) return;
    String t = clean(n.getText());
    if (t != null && !out.contains(t)) out.add(t);
    String d = clean(n.getContentDescription());
    if (d != null && !out.contains(d)) out.add(d);
    /* A code may also be split over two or more children of one or two
       characters each, read in order. */
    StringBuilder joined = new StringBuilder();
    // Joining counts only when there are at least two children and every child has one or two
    // characters once spaces are removed. Children "4","b","2D","9","1" give "4B2D91". A null or
    // empty child breaks the join. Letters are allowed too; CODE decides.
    boolean joinable = n.getChildCount() >= 2;
    for (int i = 0; i < n.getChildCount(); i++) {
      android.view.accessibility.AccessibilityNodeInfo c = n.getChild(i);
      // Each child is searched on its own before its text is used for the join.
      find(c, depth + 1, out);
      CharSequence t2 = c == null ? null : c.getText();
      // A null child or null text becomes "", whose length of zero makes joinable false.
      String s2 = t2 == null ? "" : t2.toString().replaceAll("\\s", "");
      if (s2.length() == 1 || s2.length() == 2) joined.append(s2);
      else joinable = false;
    }
    if (joinable) {
      String j = joined.toString().toUpperCase(Locale.US);
      // The join must still be exactly six hex characters: children "12","34","56" give "123456",
      // while "1","2","3" give "123" and are dropped.
      if (CODE.matcher(j).matches() && !out.contains(j)) out.add(j);
    }
  }

  /**
   * Removes all whitespace and uppercases before matching, so "4b 2d 91" gives "4B2D91", while
   * "4B2D9" gives null.
   */
  private static String clean(CharSequence t) {
    if (t == null) return null;
    String s = t.toString().replaceAll("\\s", "").toUpperCase(Locale.US);
    return CODE.matcher(s).matches() ? s : null;
  }

  /**
   * Exactly six characters, each a digit or uppercase A to F.
   */
  private static final Pattern CODE = Pattern.compile("^[0-9A-F]{6}$");

  /**
   * Loopback always comes first; if listing interfaces throws, the addresses collected so far are
   * returned, at least the loopback one.
   */
  private static List<String> hosts() {
    List<String> out = new ArrayList<String>();
    out.add("127.0.0.1");
    try {
      for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!i.isUp() || i.isLoopback()) continue;
        for (InetAddress a : Collections.list(i.getInetAddresses())) {
          if (a instanceof Inet4Address) out.add(a.getHostAddress());
        }
      }
    } catch (Exception e) { }
    return out;
  }

  /** Launchable apps as package and label pairs. */
  private List<String[]> apps() {
    // The "apps" value in the "config" preferences replaces Apps.LIST; it is split on commas and
    // whitespace, so "a.b, c.d" gives two packages.
    PackageManager pm = app.getPackageManager();
    SharedPreferences cfg = app.getSharedPreferences("config", Context.MODE_PRIVATE);
    String list = cfg.getString("apps", null);
    String[] pkgs = list == null ? Apps.LIST : list.split("[,\\s]+");
    List<String[]> out = new ArrayList<String[]>();
    for (String p : pkgs) {
      // A leading separator yields an empty first entry, skipped here, as is any package with no
      // launch intent.
      if (p.isEmpty() || launch(pm, p) == null) continue;
      String name;
      try { name = pm.getApplicationLabel(pm.getApplicationInfo(p, 0)).toString(); }
      catch (Exception e) { name = p; }
      out.add(new String[]{ p, name });
    }
    return out;
  }

  /**
   * The leanback intent used by TV launchers is tried first, then the regular launcher intent;
   * null when neither exists or both throw.
   */
  private static Intent launch(PackageManager pm, String pkg) {
    Intent i;
    try { i = pm.getLeanbackLaunchIntentForPackage(pkg); } catch (Exception e) { i = null; }
    if (i == null) { try { i = pm.getLaunchIntentForPackage(pkg); } catch (Exception e) { } }
    return i;
  }

  // HomeKit.Listener ──────────────────────────────────────────────────────

  public void advertise() {
    // Re-advertising is delayed 2.5 seconds and posted, so advertiseNow runs on the handler
    // thread.
    handler.postDelayed(new Runnable() { public void run() { advertiseNow(); } }, 2500);
    HomeKit k = hk;
    // Once a phone has paired with HomeKit but the TV remote is still unpaired, pairing is tried 6
    // seconds later.
    if (k != null && k.paired() && remote != null && !remote.paired()) autoPair(6000);
  }

  public void log(String line) { Log.i(TAG, line); }

  /**
   * Must run on the handler thread, where the registration fields are kept. At most one
   * registration exists; replacing it means unregistering first and registering again from the
   * callback or the 3 second timeout.
   */
  private void advertiseNow() {
    if (hk == null) return;
    if (nsd == null) nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
    if (nsd == null) return;
    // An unregister is still pending, so only a re-advertise is noted; the callback or timeout
    // calls back here.
    if (waitingUnregister) { advertiseAgain = true; return; }
    if (reg != null) {
      waitingUnregister = true;
      advertiseAgain = true;
      // If unregisterService throws, waitingUnregister is false again and the check below falls
      // through to register at once.
      try { nsd.unregisterService(reg); } catch (Exception e) { waitingUnregister = false; }
      reg = null;
      handler.postDelayed(new Runnable() { public void run() {
        if (waitingUnregister) {
          waitingUnregister = false;
          if (advertiseAgain) { advertiseAgain = false; advertiseNow(); }
        }
      } }, 3000);
      if (waitingUnregister) return;
    }
    NsdServiceInfo s = new NsdServiceInfo();
    s.setServiceName(name());
    s.setServiceType("_hap._tcp");
    s.setPort(hk.port());
    s.setAttribute("c#", String.valueOf(hk.configNumber()));
    s.setAttribute("ff", "0");
    s.setAttribute("id", hk.id);
    s.setAttribute("md", "Zid TV");
    s.setAttribute("pv", "1.1");
    s.setAttribute("s#", "1");
    // "sf" is "1" until a phone has paired with HomeKit, then "0".
    s.setAttribute("sf", hk.paired() ? "0" : "1");
    s.setAttribute("ci", "31");
    reg = new NsdManager.RegistrationListener() {
      public void onRegistrationFailed(NsdServiceInfo i, int e) { Log.w(TAG, "mdns failed " + e); }
      // A failed unregister is treated like a finished one, so re-advertising does not wait for
      // the timeout.
      public void onUnregistrationFailed(NsdServiceInfo i, int e) { unregistered(); }
      public void onServiceRegistered(NsdServiceInfo i) { Log.i(TAG, "mdns " + i.getServiceName()); }
      public void onServiceUnregistered(NsdServiceInfo i) { unregistered(); }
    };
    try { nsd.registerService(s, NsdManager.PROTOCOL_DNS_SD, reg); }
    catch (Exception e) { Log.w(TAG, "mdns", e); }
  }

  /**
   * Callbacks arrive on the NSD thread, so the work is posted; if the timeout has already cleared
   * the flag, the callback does nothing, which avoids registering twice.
   */
  private void unregistered() {
    handler.post(new Runnable() { public void run() {
      if (!waitingUnregister) return;
      waitingUnregister = false;
      if (advertiseAgain) { advertiseAgain = false; advertiseNow(); }
    } });
  }

  // HomeKitTv.Actions ─────────────────────────────────────────────────────

  private volatile AccessibilityService service;
  /**
   * False when there is no service or the system refuses the action.
   */
  private boolean global(int action) {
    AccessibilityService s = service;
    return s != null && s.performGlobalAction(action);
  }

  /** What answered the last key press. */
  private volatile String lastPath = "";

  // Tries adb, the paired TV remote, a global action, then moving focus.
  private boolean press(int code, int globalAction) {
    Adb a = adb;
    if (a != null && a.key(code)) { lastPath = "adb"; return true; }
    TvRemote r = remote;
    if (r != null && r.press(code)) { lastPath = "tv"; return true; }
    // The DPAD global actions exist only from API 33, so older systems skip to the focus move.
    if (globalAction > 0 && Build.VERSION.SDK_INT >= 33
        && global(globalAction)) { lastPath = "global"; return true; }
    if (focusMove(code)) { lastPath = "focus"; return true; }
    lastPath = "none";
    // Nothing answered: try pairing with the TV again, at most once a minute.
    if (r != null && !r.paired() && !pairingTv
        && SystemClock.elapsedRealtime() - tvTried > 60000) autoPair(0);
    return false;
  }

  private String adbState() {
    Adb a = adb;
    if (a == null) return "none";
    if (a.ready()) return "ready";
    if (a.asking()) return "asking";
    if (a.refused()) return "off";
    return "wait";
  }

  /** Media keys: adb, then the paired TV remote, then the audio manager. */
  private void media(int code) {
    Adb a = adb;
    // adb and the TV remote take the key code as it is; only when neither answers is the key
    // dispatched locally.
    if (a != null && a.key(code)) return;
    TvRemote r = remote;
    if (r != null && r.press(code)) return;
    AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    if (am == null) return;
    long now = SystemClock.uptimeMillis();
    // Down and up carry the same timestamps so the receiver sees one press.
    am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
    am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
  }

  private void home() {
    // The accessibility service's context is used when attached, else the application context; the
    // new-task flag lets either start the activity.
    Context c = service != null ? service : app;
    try {
      c.startActivity(new Intent(c, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    } catch (Exception e) { }
  }

  // HomeKit remote key numbers.
  public void key(int key) {
    // Numbers 0 to 3 and 11 are media keys, 4 to 8 the d-pad and select, 9 back, 10 and 15 home;
    // any other number is ignored.
    switch (key) {
      case 0: media(KeyEvent.KEYCODE_MEDIA_REWIND); break;
      case 1: media(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD); break;
      case 2: media(KeyEvent.KEYCODE_MEDIA_NEXT); break;
      case 3: media(KeyEvent.KEYCODE_MEDIA_PREVIOUS); break;
      case 4: press(KeyEvent.KEYCODE_DPAD_UP, AccessibilityService.GLOBAL_ACTION_DPAD_UP); break;
      case 5: press(KeyEvent.KEYCODE_DPAD_DOWN, AccessibilityService.GLOBAL_ACTION_DPAD_DOWN); break;
      case 6: press(KeyEvent.KEYCODE_DPAD_LEFT, AccessibilityService.GLOBAL_ACTION_DPAD_LEFT); break;
      case 7: press(KeyEvent.KEYCODE_DPAD_RIGHT, AccessibilityService.GLOBAL_ACTION_DPAD_RIGHT); break;
      case 8: press(KeyEvent.KEYCODE_DPAD_CENTER, AccessibilityService.GLOBAL_ACTION_DPAD_CENTER); break;
      case 9: {
        // Back has no focus-move fallback; its global action is tried last with no API check.
        if (adb != null && adb.key(KeyEvent.KEYCODE_BACK)) break;
        TvRemote r = remote;
        if (r != null && r.press(KeyEvent.KEYCODE_BACK)) break;
        global(AccessibilityService.GLOBAL_ACTION_BACK);
        break;
      }
      case 10: case 15: home(); break;
      case 11: media(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); break;
      default: break;
    }
  }

  public void power(boolean on) {
    TvRemote r = remote;
    if (on) {
      // Waking goes only through the TV remote; the result is not checked.
      if (r != null) r.press(KeyEvent.KEYCODE_WAKEUP);
      // After 1.5 seconds the TV is reported active only if the screen has really turned on.
      handler.postDelayed(new Runnable() { public void run() {
        HomeKitTv t = tv; PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (t != null && pm != null && pm.isInteractive()) t.active(true);
      } }, 1500);
    } else {
      // When the TV remote does not answer, the screen is locked through the accessibility service
      // on API 28 and later; below that nothing happens.
      if (r != null && r.press(KeyEvent.KEYCODE_SLEEP)) return;
      if (Build.VERSION.SDK_INT >= 28) global(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
    }
  }

  public void volume(boolean up) {
    if (adb != null && adb.key(up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN)) return;
    TvRemote r = remote;
    // The TV remote is used only when ready(), not merely paired; otherwise the music stream is
    // changed here with the system volume UI.
    if (r != null && r.ready() && r.press(up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN)) return;
    AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
  }

  public void mute(boolean muted) {
    AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // ADJUST_MUTE and ADJUST_UNMUTE exist from API 23, so below that the call does nothing.
    if (am != null && Build.VERSION.SDK_INT >= 23) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
  }

  public boolean muted() {
    AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // False below API 23 or without an audio manager, whatever the real state.
    return am != null && Build.VERSION.SDK_INT >= 23 && am.isStreamMute(AudioManager.STREAM_MUSIC);
  }

  public void open(String pkg) {
    // "home" is the name windowChanged reports for this app, so opening it brings MainActivity
    // forward.
    if ("home".equals(pkg)) { home(); return; }
    Intent i = launch(app.getPackageManager(), pkg);
    // Packages without any launch intent are ignored without error.
    if (i == null) return;
    Context c = service != null ? service : app;
    try { c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e) { }
  }

  public void settings() {
    Context c = service != null ? service : app;
    try {
      // The "open" extra "remote" asks MainActivity for its remote screen.
      c.startActivity(new Intent(c, MainActivity.class).putExtra("open", "remote")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    } catch (Exception e) { }
  }

  private boolean focusMove(int key) {
    AccessibilityService s = service; if (s == null) return false;
    android.view.accessibility.AccessibilityNodeInfo root = null;
    try { root = s.getRootInActiveWindow(); } catch (Exception e) { }
    if (root == null) return false;
    android.view.accessibility.AccessibilityNodeInfo cur =
        root.findFocus(android.view.accessibility.AccessibilityNodeInfo.FOCUS_INPUT);
    if (cur == null) cur = root.findFocus(android.view.accessibility.AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
    // Select clicks the focused node or its nearest clickable ancestor.
    if (key == KeyEvent.KEYCODE_DPAD_CENTER) {
      // Walks up from the focused node until a clickable one is found; false when none is
      // clickable or nothing is focused.
      while (cur != null) {
        if (cur.isClickable()) return cur.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        cur = cur.getParent();
      }
      return false;
    }
    int dir;
    switch (key) {
      case KeyEvent.KEYCODE_DPAD_UP: dir = View.FOCUS_UP; break;
      case KeyEvent.KEYCODE_DPAD_DOWN: dir = View.FOCUS_DOWN; break;
      case KeyEvent.KEYCODE_DPAD_LEFT: dir = View.FOCUS_LEFT; break;
      case KeyEvent.KEYCODE_DPAD_RIGHT: dir = View.FOCUS_RIGHT; break;
      // Keys other than the four directions are not moved.
      default: return false;
    }
    // With nothing focused, the first focusable visible node is focused instead of moving.
    if (cur == null) {
      cur = firstFocusable(root, 0);
      return cur != null && cur.performAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_FOCUS);
    }
    android.view.accessibility.AccessibilityNodeInfo next = null;
    // A throwing search counts as no next node, so the press falls through as unanswered.
    try { next = cur.focusSearch(dir); } catch (Exception e) { }
    return next != null && next.performAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_FOCUS);
  }

  /**
   * Depth-first and parent before children, so the topmost, first-listed focusable visible node
   * wins; depth is capped at 30.
   */
  private static android.view.accessibility.AccessibilityNodeInfo firstFocusable(
      android.view.accessibility.AccessibilityNodeInfo n, int depth) {
    if (n == null || depth > 30) return null;
    if (n.isFocusable() && n.isVisibleToUser()) return n;
    for (int i = 0; i < n.getChildCount(); i++) {
      android.view.accessibility.AccessibilityNodeInfo hit = firstFocusable(n.getChild(i), depth + 1);
      if (hit != null) return hit;
    }
    return null;
  }

  // The page ─────────────────────────────────────────────────────────────

  private WebRemote web;

  private void startWeb() {
    // The same WebRemote is reused until stop() drops it.
    if (web == null) web = new WebRemote(this);
    web.start();
  }

  /** Prefers a 192.168. or 10. address, else the first other non-loopback one. */
  String webUrl() {
    String host = null;
    for (String h : hosts()) {
      if (!"127.0.0.1".equals(h) && (host == null || h.startsWith("192.168.") || h.startsWith("10.")))
        host = h;
    }
    return host == null ? null : "http://" + host + ":" + WebRemote.PORT + "/?k=" + key();
  }

  boolean webRunning() { return web != null && web.running(); }

  /**
   * Made on first use and saved, so the page URL stays the same across restarts until newWebKey.
   */
  public String key() {
    String k = prefs.getString("web_key", null);
    if (k == null) {
      // A random five digit number.
      k = String.valueOf(new java.security.SecureRandom().nextInt(90000) + 10000);
      prefs.edit().putString("web_key", k).commit();
    }
    return k;
  }

  /**
   * The old key is removed and a new one is made and saved at once, so webUrl changes and pages
   * using the old key stop matching it.
   */
  void newWebKey() { prefs.edit().remove("web_key").commit(); key(); }

  /**
   * Known names return true whether or not any channel answered; null or unknown names return
   * false.
   */
  public boolean press(String name) {
    if (name == null) return false;
    switch (name) {
      case "up": key(4); return true;
      case "down": key(5); return true;
      case "left": key(6); return true;
      case "right": key(7); return true;
      case "ok": key(8); return true;
      case "back": key(9); return true;
      case "home":
        // Home is sent through adb first; MainActivity is opened only when adb is missing or
        // refuses.
        if (adb == null || !adb.key(KeyEvent.KEYCODE_HOME)) home();
        return true;
      case "play": media(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); return true;
      case "volup": volume(true); return true;
      case "voldown": volume(false); return true;
      // Mute toggles; the audio manager fallback needs API 23 for ADJUST_TOGGLE_MUTE.
      case "mute": {
        if (adb != null && adb.key(KeyEvent.KEYCODE_VOLUME_MUTE)) return true;
        TvRemote r = remote;
        if (r != null && r.ready() && r.press(KeyEvent.KEYCODE_VOLUME_MUTE)) return true;
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && Build.VERSION.SDK_INT >= 23)
          am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI);
        return true;
      }
      // The page's power button only turns the TV off.
      case "power": power(false); return true;
      default: return false;
    }
  }

  /** Through adb, or else appended to the focused field, or to the first
      editable one on screen. adb's input text has keys for printable ASCII only. */
  public boolean type(String text) {
    // The regex needs at least one character, so empty text skips adb.
    if (adb != null && text != null && text.matches("[\\x20-\\x7E]+") && adb.text(text)) return true;
    AccessibilityService s = service; if (s == null || text == null || text.isEmpty()) return false;
    android.view.accessibility.AccessibilityNodeInfo root = null;
    try { root = s.getRootInActiveWindow(); } catch (Exception e) { }
    if (root == null) return false;
    android.view.accessibility.AccessibilityNodeInfo f =
        root.findFocus(android.view.accessibility.AccessibilityNodeInfo.FOCUS_INPUT);
    // The focused node is used only when editable; otherwise the first visible editable node in
    // the tree.
    if (f == null || !f.isEditable()) f = firstEditable(root, 0);
    if (f == null) return false;
    CharSequence cur = f.getText();
    // Text is appended, so a field holding "abc" typed "d" becomes "abcd"; on API 26 and later,
    // hint text shown in an empty field is replaced rather than appended to.
    String now = (cur != null && (Build.VERSION.SDK_INT < 26 || !f.isShowingHintText())
        ? cur.toString() : "") + text;
    Bundle b = new Bundle();
    b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, now);
    return f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b);
  }

  /**
   * Same depth-first search and depth cap as firstFocusable, for editable nodes.
   */
  private static android.view.accessibility.AccessibilityNodeInfo firstEditable(
      android.view.accessibility.AccessibilityNodeInfo n, int depth) {
    if (n == null || depth > 30) return null;
    if (n.isEditable() && n.isVisibleToUser()) return n;
    for (int i = 0; i < n.getChildCount(); i++) {
      android.view.accessibility.AccessibilityNodeInfo hit = firstEditable(n.getChild(i), depth + 1);
      if (hit != null) return hit;
    }
    return null;
  }

  public boolean launchApp(String pkg) {
    // Checked first so that a package with no launch intent gives false instead of a silent no-op
    // in open().
    if (pkg == null || launch(app.getPackageManager(), pkg) == null) return false;
    open(pkg); return true;
  }

  public String stateJson() {
    Adb a = adb;
    boolean adbReady = a != null && a.ready(), adbAsking = a != null && a.asking();
    boolean screen = service != null;
    // Buttons count as working if adb is ready, if API 33 or later has the accessibility service
    // for global actions, or if the TV remote is paired and ready.
    boolean ready = adbReady
        || (Build.VERSION.SDK_INT >= 33 && screen)
        || buttonsReady() && remote != null && remote.ready();
    // Polling the state also retries pairing at most once a minute while the buttons don't work.
    if (!ready && screen && !pairingTv
        && SystemClock.elapsedRealtime() - tvTried > 60000) autoPair(0);
    // Builds the JSON by hand; every string value goes through Json.quote, and numbers and
    // booleans are written as they are.
    return "{\"name\":" + Json.quote(name()) + ",\"ok\":true"
        + ",\"buttons\":" + ready + ",\"access\":" + screen + ",\"pairing\":" + pairingTv
        + ",\"allow\":" + adbAsking
        + ",\"wall\":" + Json.quote(MainActivity.wallKind(app))
        + ",\"apps\":" + Json.quote(appControl())
        + ",\"adb\":" + Json.quote(adbState()) + ",\"sdk\":" + Build.VERSION.SDK_INT
        + ",\"path\":" + Json.quote(lastPath)
        + ",\"tv\":" + Json.quote(remote == null ? "none"
            : remote.ready() ? "ready" : remote.paired() ? "paired" : "no") + "}";
  }

  /**
   * adb readiness comes first; an API 33 service counts as ready only when adb is neither ready
   * nor asking.
   */
  String appControl() {
    Adb a = adb;
    return a != null && a.ready() ? "ready"
        : a != null && a.asking() ? "asking"
        : Build.VERSION.SDK_INT >= 33 && service != null ? "ready"
        : a != null && a.refused() ? "off" : "wait";
  }

  /**
   * If adb did not exist, start() only posts its creation, so adb can still be null here and kick
   * is skipped this time.
   */
  void kickAdb() { if (adb == null) { start(); } Adb a = adb; if (a != null) a.kick(); }

  public boolean guide() {
    kickAdb();
    Context c = service != null ? service : app;
    try {
      c.startActivity(new Intent(c, MainActivity.class).putExtra("open", "appcontrol")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
      return true;
    } catch (Exception e) { return false; }
  }

  public String appsJson() {
    // Gives for example {"apps":[{"pkg":"a.b","name":"B"}]}, or {"apps":[]} when no listed app can
    // be launched.
    StringBuilder b = new StringBuilder("{\"apps\":[");
    List<String[]> list = apps();
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) b.append(',');
      b.append("{\"pkg\":").append(Json.quote(list.get(i)[0]))
          .append(",\"name\":").append(Json.quote(list.get(i)[1])).append('}');
    }
    return b.append("]}").toString();
  }

  // Icons are drawn once per package and kept, failures included.
  private final java.util.Map<String, byte[]> icons = new java.util.HashMap<String, byte[]>();

  public byte[] icon(String pkg) {
    if (pkg == null) return null;
    // The lock covers only the lookup and the store; drawing happens outside it, so two threads
    // may draw the same package and the later put wins.
    synchronized (icons) { if (icons.containsKey(pkg)) return icons.get(pkg); }
    byte[] png = null;
    try {
      PackageManager pm = app.getPackageManager();
      // The banner if there is one, else the icon.
      Drawable d = pm.getApplicationBanner(pkg);
      if (d == null) d = pm.getApplicationIcon(pkg);
      // Width is the drawable's own width capped at 320, or 320 when unknown; height keeps the
      // aspect ratio, so a 640 by 360 banner becomes 320 by 180, and an unknown height gives 180.
      int w = Math.max(1, Math.min(320, d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 320));
      int h = Math.max(1, d.getIntrinsicHeight() > 0
          ? Math.round((float) (d.getIntrinsicHeight() * w) / Math.max(1, d.getIntrinsicWidth())) : 180);
      Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(bmp);
      d.setBounds(0, 0, w, h);
      d.draw(c);
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
      png = out.toByteArray();
    } catch (Exception e) { png = null; }
    synchronized (icons) { icons.put(pkg, png); }
    return png;
  }

  /**
   * Returns the whole asset as bytes, or null if it cannot be opened or read.
   */
  public byte[] asset(String name) {
    // Shared files sit at the root of the assets, the rest under remote/.
    String path = SHARED.contains(name) ? name : "remote/" + name;
    java.io.InputStream in = null;
    try {
      in = app.getAssets().open(path);
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[16384];
      // Reading stops when read returns -1 at end of stream, or 0.
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    } finally { if (in != null) try { in.close(); } catch (Exception e) { } }
  }

  private static final java.util.Set<String> SHARED = new java.util.HashSet<String>(java.util.Arrays.asList(
      "sky.jpg", "sky-night.jpg", "sky-mnight.jpg", "land.webp", "land-night.webp", "land-mnight.webp", "thm-regular.otf", "thm-medium.otf", "thm-bold.otf"));

  /** Whether our accessibility service is enabled. */
  static boolean homeButtonOn(Context c) {
    String enabled = Settings.Secure.getString(c.getContentResolver(),
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    return enabled != null && enabled.contains(c.getPackageName() + "/");
  }

  public boolean wallpaper(byte[] bytes) {
    // Fewer than 100 bytes, or bytes whose size cannot be decoded, are refused before anything is
    // written.
    if (bytes == null || bytes.length < 100) return false;
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    // Decodes only the size, so no full bitmap is made just for the check.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
    if (o.outWidth <= 0 || o.outHeight <= 0) return false;
    File f = MainActivity.photoFile(app);
    // Writing to a ".part" file and renaming replaces the photo only once the whole image is on
    // disk.
    File tmp = new File(f.getPath() + ".part");
    try {
      java.io.FileOutputStream out = new java.io.FileOutputStream(tmp);
      try { out.write(bytes); } finally { out.close(); }
      if (!tmp.renameTo(f)) return false;
    } catch (java.io.IOException e) { return false; }
    // Called only after the rename succeeded.
    MainActivity.photoArrived(app);
    return true;
  }

  /**
   * Log tag for every message from this class.
   */
  private static final String TAG = "ZidRemote";
}
