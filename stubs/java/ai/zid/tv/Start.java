package ai.zid.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import ai.zid.tv.stubs.Accessibility;
import ai.zid.tv.stubs.Adbd;
import ai.zid.tv.stubs.Installer;
import ai.zid.tv.stubs.Permissions;
import ai.zid.tv.stubs.Radios;
import ai.zid.tv.stubs.RemoteService;
import ai.zid.tv.stubs.Sound;
import ai.zid.tv.stubs.TvInputs;
import ai.zid.tv.stubs.WebServices;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

/**
 * The TV itself (host stand-in): Robolectric plays Android. It starts the stand-ins, gives the app the
 * TV services Robolectric lacks, launches MainActivity as the home screen, delivers the remote's keys read
 * from stdin to the topmost window, and after each step writes target/screen.png and prints the topmost
 * window's texts (the focused row marked with ">").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {Accessibility.Service.class, Radios.Wifi.class,
        Radios.Adapter.class, Radios.Device.class, Sound.class, Installer.Session.class})
public class Start {
    static final String EOF = "\u0000eof";
    private ActivityController<MainActivity> home;
    private HomeButton homeButton;
    /** The other app that has the screen, or null while the home screen has it. */
    private Intent away;
    /** The TV sleeps (lock screen, the sleep key) until the next key. */
    private boolean asleep;

    /** The lines to act on: the remote's keys from stdin, and what the TV's own parts hand on. */
    private static final BlockingQueue<String> keys = new LinkedBlockingQueue<>();

    /** A screen of the TV's own that the app opens: the keys on it, and true when it closes. */
    public interface Screen { boolean key(Intent opened, int keyCode); }

    /** The TV's own screens, by the action that opens them; Back closes any of them after it has heard it. */
    static final java.util.Map<String, Screen> screens = new java.util.HashMap<>();

    public static void main(String[] args) {
        // The sandbox loads its own copy of this class: the choice reaches it as a system property.
        for (String a : args) if ("deny".equals(a)) System.setProperty("start.adbd", "deny");
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** A line to act on, from any thread, as if it came from stdin. */
    public static void send(String line) { keys.add(line); }

    @Test public void tv() throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) if (!line.trim().isEmpty()) keys.add(line.trim());
            } catch (Exception ignored) { }
            keys.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        Application app = RuntimeEnvironment.getApplication();
        // The TV's clock, as the network sets it.
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        WebServices web = WebServices.start(443, new File("stubs/web/places.txt"),
                new File("target/stubs/update.apk"));
        Adbd adbd = Adbd.start(5555, !"deny".equals(System.getProperty("start.adbd")), Start::send);
        RemoteService tvRemote = RemoteService.start(6467, 6466,
                code -> new android.os.Handler(Looper.getMainLooper()).post(() -> showCode(code)), Start::send);
        TvInputs.install(app);
        for (String[] a : APPS) install(a[0], a[1]);
        stockLauncher();
        liveTv();
        settingsScreens();
        accessibility();
        Radios.install();
        Installer.install(screens);
        Permissions.install(screens);
        // An intent that no installed activity handles fails, as on a TV.
        shadowOf(app).checkActivities(true);
        // A TV is never in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        idle(3000);
        started();
        PhoneRemote remote = PhoneRemote.get(app);
        System.out.println("Website remote: " + remote.webUrl() + "  (on this machine: http://127.0.0.1:"
                + WebRemote.PORT + "/?k=" + remote.key() + ")");
        System.out.println("iPhone remote code: " + remote.code());
        show();
        reader.start();
        for (String key; !EOF.equals(key = next()); ) {
            System.out.println("key: " + key);
            press(key);
            idle(600);
            started();
            idle(600);
            show();
        }
        PhoneRemote.get(app).stop();
        idle(500);
        tvRemote.stop();
        adbd.stop();
        web.stop();
    }

    /** Waits for the next key while the main looper runs, at about real time; follows what starts meanwhile. */
    private String next() throws Exception {
        while (true) {
            String k = keys.poll(20, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drainLog();
            if (k != null) return k;
            if (started()) show();
        }
    }

    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        drainLog();
    }

    /** Android's log at info and above, as the TV's logcat would show it. */
    private static void drainLog() {
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            if (l.type >= Log.INFO) System.out.println("log " + l.tag + ": " + l.msg
                    + (l.throwable == null ? "" : " (" + l.throwable + ")"));
        }
        ShadowLog.clear();
    }

    void press(String name) throws Exception {
        if (asleep || "sleep".equals(name)) { sleep(!asleep); return; }
        if (name.startsWith("text ")) { type(name.substring(5), true); return; }
        if (name.startsWith("input text ")) { type(name.substring(11), false); return; }
        if (name.startsWith("am start")) { follow(am(name)); return; }
        if (name.startsWith("key ")) { press(Integer.parseInt(name.substring(4).trim()), false); return; }
        int code;
        switch (name) {
            case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "ok": case "hold": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "back": case "hold back": code = KeyEvent.KEYCODE_BACK; break;
            case "menu": code = KeyEvent.KEYCODE_MENU; break;
            case "home": code = KeyEvent.KEYCODE_HOME; break;
            default: System.out.println("unknown key: " + name); return;
        }
        press(code, name.startsWith("hold"));
    }

    /** One press of a key code as the TV delivers it; held past the long-press timeout when hold is set. */
    void press(int code, boolean hold) throws Exception {
        if (code == KeyEvent.KEYCODE_SLEEP) { sleep(true); return; }
        if (code == KeyEvent.KEYCODE_HOME) {
            // Home reaches the Home button service's key filter first (when it is on), as on the TV.
            if (homeButton == null || !Accessibility.key(homeButton, KeyEvent.KEYCODE_HOME)) follow(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
            return;
        }
        if (away != null) {
            Screen screen = screens.get(away.getAction());
            boolean closes = screen != null && screen.key(away, code);
            if (code != KeyEvent.KEYCODE_BACK && !closes) {
                System.out.println("(the key goes to " + describe(away) + ")");
                return;
            }
            System.out.println(describe(away) + " closes");
            away = null;
            home.restart().resume();
            front(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            return;
        }
        View top = top();
        // The TV gives the topmost window the focus and its keys, through its ViewRootImpl.
        if (!top.hasWindowFocus()) top.getViewRootImpl().windowFocusChanged(true);
        long down = SystemClock.uptimeMillis();
        top.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        if (hold) {
            idle(ViewConfiguration.getLongPressTimeout());
            top.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
        }
        idle(40);
        top.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** The on-screen keyboard (or adb's input text) types into the focused field; done ends with its Done key. */
    private static void type(String words, boolean done) {
        View focus = top().findFocus();
        if (!(focus instanceof android.widget.EditText)) { System.out.println("(no text field has the focus)"); return; }
        android.widget.EditText field = (android.widget.EditText) focus;
        // Typing replaces the selection.
        int a = field.getSelectionStart() < 0 ? field.length() : field.getSelectionStart();
        int b = field.getSelectionEnd() < 0 ? a : field.getSelectionEnd();
        field.getText().replace(Math.min(a, b), Math.max(a, b), words);
        if (done) field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
    }

    /** The TV's accessibility system; its Accessibility screen switches the Home button service on with OK. */
    private void accessibility() {
        Accessibility.settingsScreen();
        Accessibility.tv = Start::send;
        Accessibility.front = () -> away == null ? windows().get(windows().size() - 1) : null;
        screens.put(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, (opened, code) -> {
            if (code == KeyEvent.KEYCODE_DPAD_CENTER && homeButton == null) {
                homeButton = Accessibility.start();
                System.out.println("Accessibility: Zid TV Home button switched on");
            }
            return false;
        });
    }

    /** The accessibility system tells the service which app is in front now. */
    private void front(Intent i) {
        android.content.ComponentName c = i.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        if (homeButton != null && c != null) Accessibility.window(homeButton, c.getPackageName());
    }

    /** The screen goes off (the home screen pauses) or on again, as the power manager says. */
    private void sleep(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        asleep = on;
        System.out.println(on ? "TV sleeps (the next key wakes it)" : "TV wakes");
        shadowOf((android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE)).setIsInteractive(!on);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
        if (away == null && on) home.pause();
        else if (away == null) home.resume();
    }

    /** adb's `am start --es KEY VALUE ...` to the home screen; quotes group words. */
    private static Intent am(String line) {
        List<String> words = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        Intent i = new Intent().setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (int n = 2; n + 2 < words.size(); n++) {
            if ("--es".equals(words.get(n))) i.putExtra(words.get(++n), words.get(++n));
        }
        return i;
    }

    /** The apps this TV came with. */
    private static final String[][] APPS = {{"com.google.android.youtube.tv", "YouTube"},
            {"com.netflix.ninja", "Netflix"}, {"org.videolan.vlc", "VLC"}, {"com.example.news", "News"},
            {"com.android.vending", "Google Play Store"}};

    static void install(String pkg, String label) {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        declare(new android.content.ComponentName(pkg, pkg + ".Main"),
                filter(Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER));
        // Each app's logo: a plain placeholder, one colour an app.
        android.graphics.drawable.ColorDrawable logo = new android.graphics.drawable.ColorDrawable(
                android.graphics.Color.HSVToColor(new float[]{(pkg.hashCode() & 0x7fffffff) % 360, 0.6f, 0.7f}));
        logo.setBounds(0, 0, 320, 180);
        pm.setApplicationIcon(pkg, new android.graphics.drawable.InsetDrawable(logo, 0) {
            @Override public int getIntrinsicWidth() { return 320; }
            @Override public int getIntrinsicHeight() { return 180; }
        });
    }

    /** The TV's Live TV app, which shows the HDMI inputs. */
    private static void liveTv() {
        android.content.IntentFilter f = filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT);
        f.addDataScheme("content");
        f.addDataAuthority(android.media.tv.TvContract.AUTHORITY, null);
        declare(new android.content.ComponentName("com.android.tv", "com.android.tv.MainActivity"), f);
    }

    /** The TV's stock launcher, which Back held opens. */
    private static void stockLauncher() {
        install("com.google.android.tvlauncher", "Android TV Home");
        declare(new android.content.ComponentName("com.google.android.tvlauncher", "com.google.android.tvlauncher.MainActivity"),
                filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT));
    }

    /** The TV settings app's own screens, which the quick icons and settings rows open. */
    private static void settingsScreens() {
        for (String action : new String[]{android.provider.Settings.ACTION_BLUETOOTH_SETTINGS,
                android.provider.Settings.ACTION_SOUND_SETTINGS, android.provider.Settings.ACTION_DISPLAY_SETTINGS,
                android.provider.Settings.ACTION_WIFI_SETTINGS, android.provider.Settings.ACTION_SETTINGS}) {
            declare(new android.content.ComponentName("com.android.tv.settings",
                    "com.android.tv.settings" + action.substring(action.lastIndexOf('.'))), filter(action, Intent.CATEGORY_DEFAULT));
        }
    }

    /** Declares an activity of the TV's own that handles the filter's intents. */
    public static void declare(android.content.ComponentName activity, android.content.IntentFilter f) {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, f);
    }

    /** A filter for the action in the given categories. */
    public static android.content.IntentFilter filter(String action, String... categories) {
        android.content.IntentFilter f = new android.content.IntentFilter(action);
        for (String c : categories) f.addCategory(c);
        return f;
    }

    /** What Android does with the activities the app and the service start; true when any started. */
    boolean started() {
        boolean any = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; any = true) follow(i);
        // A permission request opens the TV's permission dialog.
        Intent ask = away == null ? Permissions.asked(home.get()) : null;
        if (ask != null) { follow(ask); any = true; }
        return any;
    }

    void follow(Intent i) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        boolean ours = i.getComponent() != null ? MainActivity.class.getName().equals(i.getComponent().getClassName())
                : pkg.equals(i.getPackage());
        if (ours) {
            // The home screen is singleTask: it comes to the front and hears the intent.
            if (away != null) { away = null; home.restart(); }
            home.newIntent(i);
            home.resume();
        } else {
            System.out.println("TV opens: " + describe(i));
            if (away == null) home.pause().stop();
            away = i;
        }
        front(i);
    }

    private static String describe(Intent i) {
        return i.getComponent() != null ? i.getComponent().flattenToShortString()
                : (i.getPackage() != null ? i.getPackage() + " " : "") + (i.getAction() != null ? i.getAction() : "")
                + (i.getData() != null ? " " + i.getData() : "");
    }

    private TextView codeWindow;

    /** The TV shows the remote service's pairing code over the screen (keys pass it by); the Home button service reads it. */
    private void showCode(String code) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        if (codeWindow != null) wm.removeView(codeWindow);
        codeWindow = null;
        if (code == null) return;
        codeWindow = new TextView(RuntimeEnvironment.getApplication());
        codeWindow.setText(code);
        codeWindow.setTextSize(40);
        codeWindow.setBackgroundColor(0xFF000000);
        wm.addView(codeWindow, new WindowManager.LayoutParams(-2, -2, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.graphics.PixelFormat.OPAQUE));
    }

    /** The window views Android holds, bottom first. */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> out = new ArrayList<>();
            for (View v : new ArrayList<>((List<View>) f.get(global))) if (v.getVisibility() == View.VISIBLE) out.add(v);
            return out;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The topmost window that takes keys. */
    static View top() {
        List<View> w = windows();
        int i = w.size() - 1;
        while (i > 0 && w.get(i).getLayoutParams() instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) w.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) i--;
        return w.get(i);
    }

    /** Writes target/screen.png and prints the texts of the topmost window. */
    void show() throws Exception {
        if (asleep) { System.out.println("--- screen: off (any key wakes the TV)"); return; }
        // The window manager shows each window to the accessibility system (Robolectric leaves them hidden).
        for (View v : windows()) v.getViewRootImpl().dispatchAppVisibility(true);
        if (away != null) { System.out.println("--- screen: " + describe(away) + " has the screen (back returns)"); return; }
        android.util.DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screen);
        for (View v : windows()) {
            Rect at = frame(v, dm.widthPixels, dm.heightPixels);
            c.save();
            c.translate(at.left, at.top);
            WindowManager.LayoutParams lp = v.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? (WindowManager.LayoutParams) v.getLayoutParams() : null;
            if (lp != null && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                c.drawColor(((int) (lp.dimAmount * 255) << 24), android.graphics.PorterDuff.Mode.SRC_OVER);
            v.draw(c);
            c.restore();
        }
        File out = new File("target/screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) { screen.compress(Bitmap.CompressFormat.PNG, 100, o); }
        View top = top();
        View focus = top.findFocus();
        StringBuilder b = new StringBuilder("--- screen (" + windows().size() + " window(s)), top window:\n");
        texts(top, focus, false, b);
        System.out.print(b);
        System.out.flush();
    }

    /** Where the window sits: its gravity within the screen, as the window manager places it. */
    private static Rect frame(View v, int w, int h) {
        int vw = v.getWidth(), vh = v.getHeight();
        int gravity = v.getLayoutParams() instanceof WindowManager.LayoutParams
                ? ((WindowManager.LayoutParams) v.getLayoutParams()).gravity : 0;
        Rect r = new Rect();
        android.view.Gravity.apply(gravity == 0 ? android.view.Gravity.CENTER : gravity, vw, vh, new Rect(0, 0, w, h), r);
        return r;
    }

    private static void texts(View v, View focus, boolean focused, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        focused |= v == focus;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0)
                b.append(focused ? "> " : "  ").append(t.toString().replace('\n', ' ')).append('\n');
        } else if (v.getContentDescription() != null && !(v instanceof ViewGroup)) {
            b.append(focused ? "> " : "  ").append(v.getContentDescription()).append('\n');
        } else if (v == focus && v.getTag() != null) {
            // A focused control with no text of its own, such as an icon button.
            b.append("> (").append(v.getTag()).append(")\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), focus, focused, b);
        }
    }
}
