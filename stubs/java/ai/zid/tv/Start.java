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
import ai.zid.tv.stubs.RemoteService;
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
import org.robolectric.shadows.ShadowChoreographer;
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
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    static final String EOF = "\u0000eof";
    private ActivityController<MainActivity> home;
    private HomeButton homeButton;
    /** The other app that has the screen, or null while the home screen has it. */
    private Intent away;

    /** The adbd stand-in's answer to the "allow debugging?" prompt: ./start deny makes it refuse. */
    static boolean allowAdb = true;

    public static void main(String[] args) {
        for (String a : args) if ("deny".equals(a)) allowAdb = false;
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void tv() throws Exception {
        final BlockingQueue<String> keys = new LinkedBlockingQueue<>();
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
        Adbd adbd = Adbd.start(5555, allowAdb);
        RemoteService tvRemote = RemoteService.start(6467, 6466, code -> showCode(code));
        TvInputs.install(app);
        for (String[] a : APPS) install(a[0], a[1]);
        settingsScreens();
        Accessibility.settingsScreen();
        // Frames come at the display's pace as the clock runs, not all at once.
        ShadowChoreographer.setPaused(true);
        // A TV is never in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        // The Home button service, switched on, as Android binds it.
        homeButton = Accessibility.start();
        idle(3000);
        started();
        PhoneRemote remote = PhoneRemote.get(app);
        System.out.println("Website remote: " + remote.webUrl() + "  (on this machine: http://127.0.0.1:"
                + WebRemote.PORT + "/?k=" + remote.key() + ")");
        System.out.println("iPhone remote code: " + remote.code());
        show();
        reader.start();
        for (String key; !EOF.equals(key = next(keys)); ) {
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

    /** Waits for the next key while the main looper runs, at about real time. */
    private static String next(BlockingQueue<String> keys) throws InterruptedException {
        while (true) {
            String k = keys.poll(20, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drainLog();
            if (k != null) return k;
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
        int code;
        switch (name) {
            case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "ok": case "hold": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "back": code = KeyEvent.KEYCODE_BACK; break;
            case "menu": code = KeyEvent.KEYCODE_MENU; break;
            case "home":
                // Home reaches the Home button service's key filter first, as on the TV.
                if (!Accessibility.key(homeButton, KeyEvent.KEYCODE_HOME)) follow(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
                return;
            default: System.out.println("unknown key: " + name); return;
        }
        if (away != null) {
            if (code != KeyEvent.KEYCODE_BACK) { System.out.println("(the key goes to " + describe(away) + ")"); return; }
            System.out.println("back: " + describe(away) + " closes");
            away = null;
            home.restart().resume();
            return;
        }
        View top = top();
        // The TV gives the topmost window the focus and its keys, through its ViewRootImpl.
        if (!top.hasWindowFocus()) top.getViewRootImpl().windowFocusChanged(true);
        long down = SystemClock.uptimeMillis();
        top.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        if ("hold".equals(name)) {
            idle(ViewConfiguration.getLongPressTimeout());
            top.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
        }
        idle(40);
        top.getViewRootImpl().dispatchInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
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
        android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
    }

    /** The TV settings app's own screens, which the quick icons and settings rows open. */
    private static void settingsScreens() {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String action : new String[]{android.provider.Settings.ACTION_BLUETOOTH_SETTINGS,
                android.provider.Settings.ACTION_SOUND_SETTINGS, android.provider.Settings.ACTION_DISPLAY_SETTINGS,
                android.provider.Settings.ACTION_WIFI_SETTINGS, android.provider.Settings.ACTION_SETTINGS}) {
            android.content.ComponentName screen = new android.content.ComponentName("com.android.tv.settings",
                    "com.android.tv.settings" + action.substring(action.lastIndexOf('.')));
            pm.addActivityIfNotPresent(screen);
            android.content.IntentFilter f = new android.content.IntentFilter(action);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(screen, f);
        }
    }

    /** What Android does with the activities the app and the service start. */
    void started() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) follow(i);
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
    }

    private static String describe(Intent i) {
        return i.getComponent() != null ? i.getComponent().flattenToShortString()
                : (i.getPackage() != null ? i.getPackage() + " " : "") + (i.getAction() != null ? i.getAction() : "")
                + (i.getData() != null ? " " + i.getData() : "");
    }

    /** The TV shows the remote service's pairing code on its screen, where the Home button service reads it. */
    private void showCode(String code) {
        java.util.List<android.view.accessibility.AccessibilityWindowInfo> windows = new ArrayList<>();
        if (code != null) {
            android.view.accessibility.AccessibilityNodeInfo text = new android.view.accessibility.AccessibilityNodeInfo();
            text.setText(code);
            android.view.accessibility.AccessibilityWindowInfo w = new android.view.accessibility.AccessibilityWindowInfo();
            shadowOf(w).setRoot(text);
            windows.add(w);
        }
        if (homeButton != null) shadowOf(homeButton).setWindows(windows);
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

    static View top() { List<View> w = windows(); return w.get(w.size() - 1); }

    /** Writes target/screen.png and prints the texts of the topmost window. */
    void show() throws Exception {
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
