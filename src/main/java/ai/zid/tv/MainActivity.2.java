package ai.zid.tv;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.TextView;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class MainActivity extends Activity {
    private static boolean askedHomeButton;
    private final List<View> tiles = new ArrayList<>();
    private FrameLayout root;
    private boolean dirty = true;
    private boolean setupShowing;
    private String movingKey;
    private CrystalClock timeView;
    private TextView brand, weatherLine;
    private WeatherView skyWeather, rainWeather;
    private boolean backHeld;
    private TextClock dateView;
    private Updater updater;
    private Cube3D cube;

    private Scene scene;
    private boolean RTL;
    private Locale shownLocale;
    private String okDownKey;

    /** Stored wallpaper keys; the index is the wallpaper number. */
    private static final String[] WALLPAPER_NAMES = {
            "Zid AI", "Zid AI Night", "Dusk", "Midnight", "Plum",
            "Forest", "Graphite", "Ocean", "Ember", "Sunset",
            "Lagoon", "Aurora", "Coral", "Iris", "Meadow", "Gold"
    };

    /** English labels, in the same order as WALLPAPER_NAMES. */
    private static final String[] WALLPAPER_EN = {
            "Mountains", "Milky Way", "Dusk", "Midnight", "Plum",
            "Forest", "Graphite", "Ocean", "Ember", "Sunset",
            "Lagoon", "Aurora", "Coral", "Iris", "Meadow", "Gold"
    };

    private final Runnable homeOk = new Runnable() {
        @Override
        public void run() {
            HomeButton.onHomeOk(MainActivity.this);
        }
    };

    /** Shimmers the brand, then repeats while the brand view exists. */
    private final Runnable shimmer = new Runnable() {
        @Override
        public void run() {
            shimmerOnce();
            if (brand != null) brand.postDelayed(this, 14000);
        }
    };

    /**
     * Returns false when none of the four extras is present or the stamp was already applied, so
     * the caller can tell a no-op apart. Otherwise it edits the stored config and marks the tiles
     * for rebuild.
     */
    private boolean saveConfig(Intent config) {
        String apps = config == null ? null : config.getStringExtra("apps");
        String quick = config == null ? null : config.getStringExtra("quick");
        String clockPkg = config == null ? null : config.getStringExtra("clock");
        String fakeInputs = config == null ? null : config.getStringExtra("fakeinputs");
        if (apps == null && quick == null && clockPkg == null && fakeInputs == null) return false;
        SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
        // Here config is never null, because reaching this line needs at least one non-null extra.
        String stamp = config.getStringExtra("stamp");
        // The same stamp was already applied: nothing to do.
        if (stamp != null && stamp.equals(prefs.getString("stamp", null))) return false;
        SharedPreferences.Editor edit = prefs.edit();
        // The stamp goes into the same edit as the values, so a repeated intent with this stamp is
        // skipped next time.
        if (stamp != null) edit.putString("stamp", stamp);
        if (apps != null) {
            apps = apps.trim();
            if (apps.isEmpty() || apps.equalsIgnoreCase("auto")) edit.remove("apps");
            else edit.putString("apps", apps);
        }
        if (quick != null) {
            quick = quick.trim();
            if (quick.isEmpty() || quick.equalsIgnoreCase("none")) edit.remove("quick");
            else edit.putString("quick", quick);
        }
        if (clockPkg != null) {
            clockPkg = clockPkg.trim();
            if (clockPkg.isEmpty() || clockPkg.equalsIgnoreCase("auto")) edit.remove("clock");
            else edit.putString("clock", clockPkg);
        }
        if (fakeInputs != null) {
            // Only "1" after trimming turns fake inputs on; any other value, including an empty
            // one, turns them off.
            if (fakeInputs.trim().equals("1")) {
                edit.putString("fakeinputs", "1");
                Set<String> hidden = hiddenInputs();
                Iterator<String> it = hidden.iterator();
                while (it.hasNext()) {
                    // Turning fake inputs on also un-hides every input under that prefix. The rest
                    // stay hidden and are saved sorted, one per line.
                    if (it.next().startsWith("com.ansub.fakeinput/")) it.remove();
                }
                edit.putString("hiddeninputs", TextUtils.join("\n", new TreeSet<>(hidden)));
            } else edit.remove("fakeinputs");
        }
        edit.apply();
        dirty = true;
        return true;
    }

    /** Packages never picked automatically as app tiles. */
    private static final List<String> NOT_APPS = Arrays.asList(
            "com.android.vending", "com.android.tv.settings",
            "com.android.tv", "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx",
            "com.google.android.leanbacklauncher");

    /**
     * The app tiles: the stored list or Apps.LIST, launchable ones only; without a stored
     * list, filled up to seven with user-installed or updated Leanback apps.
     */
    private List<String> appList(PackageManager pm) {
        List<String> out = new ArrayList<>();
        String saved = getSharedPreferences("config", MODE_PRIVATE).getString("apps", null);
        // Items may be separated by commas and/or whitespace. A leading separator yields an empty
        // first item, e.g. " a, b" gives ["", "a", "b"], which the isEmpty check below drops.
        String[] pick = saved != null ? saved.split("[,\\s]+") : Apps.LIST;
        for (String p : pick) {
            if (!p.isEmpty() && !out.contains(p) && launchIntent(pm, p) != null) out.add(p);
        }
        // No stored list: add the box's Leanback apps, skipping untouched system apps.
        if (saved == null) {
            List<ResolveInfo> found = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0);
            for (ResolveInfo ri : found) {
                // The cap of seven only limits auto-fill. A longer Apps.LIST keeps all its
                // launchable entries and then adds nothing.
                if (out.size() >= 7) break;
                String pkg = ri.activityInfo.packageName;
                int flags = ri.activityInfo.applicationInfo.flags;
                // A system app that has been updated counts as user-installed here.
                boolean userInstalled = (flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                if (userInstalled && !out.contains(pkg) && !NOT_APPS.contains(pkg)
                        && !pkg.equals(getPackageName())) out.add(pkg);
            }
        }
        return out;
    }

    @Override protected void onResume() {
        super.onResume();
        if (root != null) {
            // Remove before posting so repeated resumes never run two weather ticks at once.
            root.removeCallbacks(weatherTick);
            root.post(weatherTick);
        }
        // dirty starts true, so the first resume always builds the tiles.
        if (dirty) { dirty = false; buildTiles(); }
        refreshNetwork();
        enter();
        // At most one of these prompts is scheduled per resume, in this order: setup, what's new,
        // reopening Customize, then the home-button question.
        if (!prefs().getBoolean("setup_done", false)) {
            if (!setupShowing) root.postDelayed(new Runnable() {
                public void run() { showSetup(); } }, 1100);
        } else if (!"1.9".equals(prefs().getString("whats_new", null))) {
            root.postDelayed(new Runnable() {
                public void run() { if (!isFinishing()) showWhatsNew(); } }, 1400);
        } else if (prefs().getInt("reopen_customize", -1) >= 0) {
            final int at = prefs().getInt("reopen_customize", 0);
            // Removed before the delayed open, so Customize reopens only once.
            prefs().edit().remove("reopen_customize").apply();
            root.postDelayed(new Runnable() {
                public void run() { if (!isFinishing()) showCustomize(at); } }, 500);
        } else {
            if (HomeButton.available(this) && !homeButtonOn() && !askedHomeButton
                    && !prefs().getBoolean("home_button_never", false)) {
                // Static, so the question is asked at most once per process, even if the activity
                // is recreated.
                askedHomeButton = true;
                root.postDelayed(new Runnable() { public void run() { askHomeButton(); } }, 1600);
            }
            if (updater != null) root.postDelayed(new Runnable() {
                public void run() { if (!isFinishing()) updater.checkQuietly(); } }, 5000);
        }
        if (brand != null) {
            brand.removeCallbacks(shimmer);
            brand.postDelayed(shimmer, 2600);
        }
        View focused = getCurrentFocus();
        // Focus the first tile only when nothing has focus; otherwise keep the current focus and
        // refresh its parallax.
        if (focused == null && !tiles.isEmpty()) tiles.get(0).requestFocus();
        else if (focused != null) parallax(focused);
        HomeButton.onHomeResumed(this);
        getWindow().getDecorView().postDelayed(homeOk, 1500);
    }

    private static WeakReference<MainActivity> live;

    @Override protected void onPause() {
        super.onPause();
        if (root != null) root.removeCallbacks(weatherTick);
        getWindow().getDecorView().removeCallbacks(homeOk);
        // Runs the home-ok step at once, because the delayed post removed just above would
        // otherwise never run.
        HomeButton.onHomeOk(this);
        if (cube != null) cube.pause();
        if (brand != null) brand.removeCallbacks(shimmer);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) refreshApps();
        else okDownKey = null;
    }

    private void refreshApps() {
        // Rebuilding is put off while a tile is being moved or the window lacks focus. dirty stays
        // true, so a later focus gain rebuilds.
        if (dirty && hasWindowFocus() && movingKey == null) {
            dirty = false;
            buildTiles();
        }
    }

    /** Rebuilds only when the locale actually changed. */
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Other configuration changes keep the current views.
        if (!Locale.getDefault().equals(shownLocale)) recreate();
    }

    /**
     * Back is swallowed so it never leaves the launcher.
     */
    @Override public void onBackPressed() {}

    // Holding Back opens Google TV; backHeld lets the following onKeyUp swallow the key-up.
    @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && HomeButton.openGoogleTv(this)) {
            backHeld = true;
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A long press seen only as a long-lasting key-up still counts as held.
            boolean held = backHeld;
            backHeld = false;
            // && short-circuits, so openGoogleTv is called only for a tracked, uncancelled press
            // that lasted at least the long-press timeout.
            if (held || (event.isTracking() && !event.isCanceled()
                    && event.getEventTime() - event.getDownTime()
                            >= ViewConfiguration.getLongPressTimeout()
                    && HomeButton.openGoogleTv(this))) return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * c needs at least five colours: three for the vertical gradient, then two glows.
     */
    private Drawable background(int[] c) {
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{c[0], c[1], c[2]});
        GradientDrawable glow1 = radial(c[3], 0.08f, -0.12f, px(1250));
        GradientDrawable glow2 = radial(c[4], 1.0f, 1.1f, px(1000));
        for (GradientDrawable g : new GradientDrawable[]{base, glow1, glow2}) g.setDither(true);
        Drawable layered = new LayerDrawable(new Drawable[]{base, glow1, glow2});
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        // Renders the layers once into a screen-sized bitmap. If anything throws, such as running
        // out of memory, the live layered drawable is used instead.
        try {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            layered.setBounds(0, 0, w, h);
            layered.draw(new Canvas(bmp));
            if (Build.VERSION.SDK_INT >= 26) {
                Bitmap hw = bmp.copy(Bitmap.Config.HARDWARE, false);
                // If the hardware copy fails, the software bitmap is kept.
                if (hw != null) { bmp.recycle(); bmp = hw; }
            }
            return new BitmapDrawable(getResources(), bmp);
        } catch (Throwable t) { return layered; }
    }

    private int wallpaper() {
        String name = getSharedPreferences("config", MODE_PRIVATE).getString("wallpaper", null);
        // 16 is used only while the photo file exists. Otherwise "custom" is not in
        // WALLPAPER_NAMES, so the result falls to 0.
        if ("custom".equals(name) && photoFile(this).isFile()) return 16;
        // An unknown or absent name gives indexOf -1, which is clamped to 0.
        return Math.max(0, Arrays.asList(WALLPAPER_NAMES).indexOf(name));
    }

    /** Which kind of image the wallpaper is: a photo, the night scene, or day / night by the sun. */
    static String wallKind(Context c) {
        String name = c.getSharedPreferences("config", MODE_PRIVATE).getString("wallpaper", null);
        if ("custom".equals(name) && photoFile(c).isFile()) return "photo";
        if (WALLPAPER_NAMES[1].equals(name)) return "night";
        return Weather.sunDown(c) ? "mnight" : "day";
    }

    /** Where the custom photo wallpaper is stored. */
    static File photoFile(Context c) {
        return new File(c.getFilesDir(), "wallpaper.jpg");
    }

    /**
     * May be called off the main thread. The refresh is posted to the main looper and reaches the
     * activity only through the weak reference.
     */
    static void photoArrived(Context c) {
        c.getSharedPreferences("config", MODE_PRIVATE).edit()
                .putString("wallpaper", "custom").putBoolean("wallpaper_follows", false).apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            MainActivity self = live == null ? null : live.get();
            if (self != null && !self.isFinishing()) self.showWallpaper(16);
        } });
    }

    private String wallpaperLabel(int i) {
        // 16 lies past the label arrays, so it is handled first.
        if (i == 16) return L("Your photo", "صورتك");
        return (RTL ? WALLPAPER_AR : WALLPAPER_EN)[i];
    }

    private Drawable photoBackground() {
        try {
            File f = photoFile(this);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int vw = dm.widthPixels, vh = dm.heightPixels;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), bounds);
            int sample = 1;
            // Picks the largest power of two that still decodes at least screen size on both
            // sides. For a 4000x3000 photo on 1920x1080, sample 2 gives 2000x1500, while 4 would
            // give 1000x750, so sample stays 2.
            while (bounds.outWidth / (sample * 2) >= vw
                    && bounds.outHeight / (sample * 2) >= vh) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap src = BitmapFactory.decodeFile(f.getPath(), opts);
            if (src == null) return null;
            // Target size: the screen, capped at 1920 wide with the aspect kept.
            int mw = dm.widthPixels, mh = dm.heightPixels;
            // For example, 3840x2160 becomes 1920x1080.
            if (mw > 1920) { mh = Math.round(mh * 1920f / mw); mw = 1920; }
            // max() makes the image cover the target. For a 2000x1500 source into 1920x1080, scale
            // is 0.96, so the source region is 2000x1125, cropped 187 rows top and bottom.
            float scale = Math.max((float) mw / src.getWidth(), (float) mh / src.getHeight()) ;
            int sw = Math.min(src.getWidth(), Math.round(mw / scale));
            int sh = Math.min(src.getHeight(), Math.round(mh / scale));
            // Center crop into an RGB_565 bitmap.
            Bitmap crop = Bitmap.createBitmap(mw, mh, Bitmap.Config.RGB_565);
            Canvas cv = new Canvas(crop);
            cv.drawBitmap(src, new Rect(
                            (src.getWidth() - sw) / 2, (src.getHeight() - sh) / 2,
                            (src.getWidth() - sw) / 2 + sw, (src.getHeight() - sh) / 2 + sh),
                    new Rect(0, 0, mw, mh), new Paint(Paint.FILTER_BITMAP_FLAG));
            // 0x33 is 51 of 255, about 20 % black.
            cv.drawColor(0x33000000);   // fixed 20 % dim
            src.recycle();
            return new BitmapDrawable(getResources(), crop);
        } catch (Throwable t) {
            Log.w("ZidTV", "photo", t);
            return null;
        }
    }

    /** Which wallpapers animate — derived, not stored. */
    private static boolean isPhoto(int i) { return i <= 1; }

    private int sceneVariant(int i) {
        // Wallpaper 1 always uses variant 1. The others use 2 after sunset and 0 by day.
        if (i == 1) return 1;
        return Weather.sunDown(this) ? 2 : 0;
    }

    /**
     * The photo is never treated as dark, and variant 0 is the only light one.
     */
    private boolean darkScene(int i) { return i != 16 && sceneVariant(i) != 0; }

    /** Time style follows what is actually behind it: photo, night/midnight landscape, or dark. */
    private boolean nightClock(int i) {
        return i == 16 || darkScene(i) || "dark".equals(look());
    }

    /** Whether the wallpaper follows the look; on by default. */
    private boolean wallpaperFollowsLook() {
        return prefs().getBoolean("wallpaper_follows", true);
    }

    private void showWallpaper(int i) {
        if (i == 16) {
            Drawable photo = photoBackground();
            if (photo != null) {
                if (scene != null) scene.setVisible(false);
                if (timeView != null) timeView.setNight(true);
                getWindow().setBackgroundDrawable(photo);
                applyWeather();
                stillClock();
                return;
            }
            // When the photo cannot be loaded, wallpaper 0 is shown instead.
            i = 0;
        }
        boolean wantScene = scene != null && isPhoto(i) && scene.load(sceneVariant(i));
        if (timeView != null) timeView.setNight(nightClock(i));
        boolean animate = isPhoto(i) && scene != null && scene.ready();
        // Read before setVisible below changes it, since the fade depends on the earlier state.
        boolean wasAnimated = scene != null && scene.back.getVisibility() == View.VISIBLE;
        if (scene != null) scene.setVisible(animate);
        // Fade the scene in only when it was hidden before or a scene was just loaded.
        if (animate && (!wasAnimated || wantScene) && root != null && root.isAttachedToWindow()) {
            for (View v : new View[]{scene.back, scene.front}) {
                v.setAlpha(0f);
                v.animate().alpha(1f).setStartDelay(0).setDuration(520)
                        .setInterpolator(Scene.EASE).start();
            }
        }
        getWindow().setBackgroundDrawable(animate
                ? new ColorDrawable(0xFF03060D) : background(WALLPAPERS[i]));
        // applyWeather reads scene.back visibility, so it must run after setVisible above.
        applyWeather();
        if (!animate) stillClock();
    }

    /** Whatever may be mid-slide from the Wallpapers panel: snap home. */
    private void stillClock() {
        for (View v : new View[]{dateView, weatherLine, timeView})
            if (v != null && v.getTranslationX() != 0) Scene.glide(v, 0f);
    }

    private boolean lastSunDown;

    private void updateWeatherLine() {
        if (weatherLine == null) return;
        int temp = prefs().getInt("weather_temp", Integer.MIN_VALUE);
        // MIN_VALUE marks "no reading". A reading also needs a non-zero weather_at.
        if (temp == Integer.MIN_VALUE || prefs().getLong("weather_at", 0) == 0) {
            weatherLine.setVisibility(View.GONE);
            return;
        }
        lastSunDown = Weather.sunDown(this);
        int kind = prefs().getInt("weather_kind", 0);
        String text = temp + "°";
        if (arabicDigits()) {
            StringBuilder ar = new StringBuilder();
            for (char c : text.toCharArray())
                ar.append(c >= '0' && c <= '9' ? (char) ('٠' + (c - '0')) : c);
            text = ar.toString();
        }
        String wlabel = weatherName(kind);
        // Kind 0 at night is labelled Clear rather than by its daytime name.
        if (lastSunDown && kind == 0) wlabel = L("Clear", "صافٍ");
        weatherLine.setText(text + "  ·  " + wlabel);
        Drawable icon = new WeatherIcon(kind, lastSunDown);
        icon.setBounds(0, 0, px(32), px(32));
        weatherLine.setCompoundDrawablesRelative(icon, null, null, null);
        weatherLine.setVisibility(View.VISIBLE);
    }

    private int weatherMode() {
        return prefs().getInt("weather_mode", 0);
    }

    /** Mode 1 shows no weather, 2 and up a fixed kind, otherwise the real weather. */
    private int weatherNow() {
        int mode = weatherMode();
        // Modes 0 and below use the stored kind. Mode 1 gives 0, and 2 and up are returned as the
        // kind itself.
        return mode == 1 ? 0 : mode >= 2 ? mode : prefs().getInt("weather_kind", 0);
    }

    private void applyWeather() {
        if (skyWeather == null || rainWeather == null || scene == null) return;
        // Without the animated scene, the weather follows the sun; with it, the scene's own darkness.
        boolean procedural = scene.back.getVisibility() != View.VISIBLE;
        int show = weatherNow();
        boolean dark = procedural ? Weather.sunDown(this) : darkScene(wallpaper());
        skyWeather.set(show, dark, procedural);
        rainWeather.set(show, dark, procedural);
        // Weather changes the scene's mood: grey sky = desaturated, storm = desaturated
        // and darker.
        if (procedural) {
            scene.front.clearColorFilter();
        } else if (show >= 2) {
            // show 2 gives saturation 0.75 and brightness 0.85; 3 gives 0.55 and 0.70; 4 and up
            // give 0.55 and 0.60.
            float sat = show >= 3 ? 0.55f : 0.75f;
            float lift = show >= 4 ? 0.60f : show >= 3 ? 0.70f : 0.85f;
            ColorMatrix m = new ColorMatrix();
            m.setSaturation(sat);
            ColorMatrix brightness = new ColorMatrix();
            brightness.setScale(lift, lift, lift, 1f);
            // postConcat applies the saturation first, then the brightness scale.
            m.postConcat(brightness);
            scene.front.setColorFilter(new ColorMatrixColorFilter(m));
        } else {
            scene.front.clearColorFilter();
        }
    }

}
