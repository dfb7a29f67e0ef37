package ai.zid.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The TV home screen: wallpaper scene, clock, weather line, quick settings and app tiles.
 */
public class MainActivity extends Activity {

    // ===== Layout & behaviour constants =====
    private static final String ADD = "add";
    private static final int CUBE_EDGE = 84;    // crystal cube edge
    private static final int CUBE_VIEW = 230;   // the cube's view box
    private static final float CUBE_Y = 0.135f; // the cube's centre, as a fraction of screen height
    private static final int CUSTOM = 16;       // wallpaper index of the user-chosen photo
    private static final int DATE_BASE = 74;
    private static final int ETHERNET = 4;
    private static final String FAKE_INPUT_PKG = "com.sample.fakeinput";
    private static final int FOCUS_MS = 180;
    private static final int GAP = 36;          // between tiles
    private static final int GRID_MIN_TOP = 400; // tile grid never starts above this
    private static final int ICON_BUTTON = 72;
    private static final int ICON_GAP = 12;     // between icon buttons
    private static final int ICON_SIZE = 40;
    private static final int ICON_TOP = 76;
    private static final String INPUT_PLAYER = "com.google.android.tv.inputplayer";
    private static final int MARGIN = 96;
    private static final int MAX_INPUTS = 4;
    private static final String NETWORK = "network";
    private static final int OFFLINE = 0;
    private static final int PAD = 60;          // screen edge
    private static final int PER_ROW = 7;
    private static final String PLAY_STORE = "com.android.vending";
    private static final String PREFS = "config";
    private static final String PREF_CLOCK = "clock";
    private static final String PREF_CLOCK_STYLE = "clockstyle";
    private static final String PREF_CUBE = "cube";
    private static final String PREF_DIGITS = "digits";
    private static final String PREF_FAKE_INPUTS = "fakeinputs";
    private static final String PREF_HIDDEN_INPUTS = "hiddeninputs";
    private static final String PREF_INPUT_NAMES = "inputnames";
    private static final String PREF_LANG = "lang";
    private static final String PREF_LOOK = "look";
    private static final String QUICK = "quick:";
    private static final int RADIUS = 26;
    private static final int RADIUS_UP = 10;
    private static final String REMOTE = "remote:web";
    private static final int ROW1_TOP = 604;
    private static final int ROW_STEP = 224;    // row pitch
    private static final String SETTINGS = "settings";
    private static final String TCL_SHOW_WINDOW = "com.tcl.settings.SHOW_WINDOW";
    private static final int TIME_BASE = 392;
    private static final int TIME_SIZE = 330;
    private static final String WHATS_NEW = "1.9";

    // ===== Static shared state =====
    private static boolean askedHomeButton;
    private static Typeface regular, semibold, bold;
    private static WeakReference<MainActivity> live;

    /** Packages never shown as app tiles. */
    private static final List<String> NOT_APPS = Arrays.asList(new String[]{"com.android.vending",
            "com.android.tv.settings", "com.android.tv", "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx", "com.google.android.leanbacklauncher"});
    /**
     * This must keep the same length and order as EDIT_ITEMS; system apps get "App info" in the
     * uninstall slot.
     */
    private static final String[] EDIT_ITEMS = {"Move", "Replace", "Remove from home", "Uninstall"};
    private static final String[] EDIT_ITEMS_SYSTEM = {"Move", "Replace", "Remove from home", "App info"};
    /**
     * QUICK_NAMES, QUICK_LABELS and QUICK_ICONS are parallel and indexed together.
     */
    private static final String[] QUICK_NAMES = {"bluetooth", "sound", "picture"};
    private static final String[] QUICK_LABELS = {"Bluetooth", "Sound", "Picture"};
    private static final int[][] QUICK_ICONS = {LineIcon.BLUETOOTH, LineIcon.SOUND, LineIcon.PICTURE};
    private static final String[] INPUT_PRESETS = {"TV", "PlayStation", "Xbox", "Switch", "Laptop", "PC", "Blu-ray",
            "Soundbar"};
    private static final Interpolator FOCUS_EASE = new DecelerateInterpolator(1.8F);
    private static final String[] SETTINGS_ITEMS = {"Wallpaper", "Brightness", "TV settings"};
    private static final String[] TV_DISPLAY_SOUND = {"com.android.tv.settings",
            "com.android.tv.settings.device.displaysound.DisplaySoundActivity"};
    /**
     * These tables hold 16 entries (indexes 0–15); CUSTOM is 16, one past the end, so the user
     * photo has no entry here.
     */
    private static final String[] WALLPAPER_NAMES = {"Aster", "Aster Night", "Dusk", "Midnight", "Plum", "Forest",
            "Graphite", "Ocean", "Ember", "Sunset", "Lagoon", "Aurora", "Coral", "Iris", "Meadow", "Gold"};
    /** Per wallpaper: three gradient colours and two glow colours. */
    private static final int[][] WALLPAPERS = {{-14988676, -15849660, -16446698, 1786754792, 1345288778},
            {-12966848, -14937040, -16251372, -1862297008, 1617582808},
            {-15396849, -16119799, -16448507, 922714184, 782908556},
            {-15855072, -16250349, -16513783, 944401663, 777665736},
            {-15266279, -15988979, -16448762, 952127668, 778322130},
            {-15985393, -16315383, -16579068, 810595448, 673748610},
            {-15395305, -16053235, -16448250, 486539263, 379630792},
            {-16116457, -16380914, -16579065, 874951880, 774530240},
            {-15135480, -15923707, -16383229, 1090476580, 851978300},
            {-7587234, -10607800, -14544866, -1593865652, -2132785798},
            {-15443826, -15387026, -16116174, -1875851040, -2139468576},
            {-15777720, -15782342, -16247780, -1875320672, -1868541712},
            {-4169650, -7719850, -13757904, -1862291344, 1893744784},
            {-10863442, -12965244, -15330758, -1866432257, -2142601985},
            {-13734324, -14923200, -16113634, -1867980688, 1613801640},
            {-5212636, -7978978, -14019568, -1862283168, 1895780416}};
    private static final String[] WALLPAPER_EN = {"Mountains", "Milky Way", "Dusk", "Midnight", "Plum", "Forest",
            "Graphite", "Ocean", "Ember", "Sunset", "Lagoon", "Aurora", "Coral", "Iris", "Meadow", "Gold"};
    private static final String[] WALLPAPER_AR = {"\u0627\u0644\u062c\u0628\u0627\u0644",
            "\u062f\u0631\u0628 \u0627\u0644\u062a\u0628\u0627\u0646\u0629", "\u0627\u0644\u063a\u0633\u0642",
            "\u0645\u0646\u062a\u0635\u0641 \u0627\u0644\u0644\u064a\u0644",
            "\u0627\u0644\u0628\u0631\u0642\u0648\u0642\u064a", "\u0627\u0644\u063a\u0627\u0628\u0629",
            "\u0627\u0644\u062c\u0631\u0627\u0641\u064a\u062a", "\u0627\u0644\u0645\u062d\u064a\u0637",
            "\u0627\u0644\u062c\u0645\u0631", "\u0627\u0644\u063a\u0631\u0648\u0628",
            "\u0627\u0644\u0628\u062d\u064a\u0631\u0629", "\u0627\u0644\u0634\u0641\u0642",
            "\u0627\u0644\u0645\u0631\u062c\u0627\u0646", "\u0627\u0644\u0633\u0648\u0633\u0646",
            "\u0627\u0644\u0645\u0631\u062c", "\u0627\u0644\u0630\u0647\u0628\u064a"};
    private static final String[][] LIVE_TV = {{"com.android.tv", "com.android.tv.MainActivity"},
            {"com.droidlogic.android.tv", "com.android.tv.TvActivity"}};
    /**
     * The tint names and TINTS are parallel arrays of 9; index 0 is 0, meaning no tint.
     */
    private static final String[] TINT_NAMES_EN = {"None", "Blue", "Purple", "Pink", "Red", "Orange", "Gold", "Green",
            "Teal"};
    private static final String[] TINT_NAMES_AR = {"\u0628\u062f\u0648\u0646", "\u0623\u0632\u0631\u0642",
            "\u0628\u0646\u0641\u0633\u062c\u064a", "\u0648\u0631\u062f\u064a", "\u0623\u062d\u0645\u0631",
            "\u0628\u0631\u062a\u0642\u0627\u0644\u064a", "\u0630\u0647\u0628\u064a", "\u0623\u062e\u0636\u0631",
            "\u0641\u064a\u0631\u0648\u0632\u064a"};
    private static final int[] TINTS = {0, -12743681, -7447297, -41054, -45747, -30147, -15043, -12723068, -13712188};

    // ===== Instance UI + live state =====
    private boolean RTL;
    private boolean backHeld;
    private TextView brand;
    private Cube3D cube;
    private TextClock dateView;
    private String focusedKey;
    private int gridTop;
    private float lastF;
    private boolean lastSunDown;
    private boolean longPressed;
    private TextView moveHint;
    private String movingKey;
    private ImageView netIcon;
    private String okDownKey;
    private WeatherView rainWeather;
    private FrameLayout root;
    private Scene scene;
    private int screenW;
    private boolean setupShowing;
    private Locale shownLocale;
    private WeatherView skyWeather;
    private int tileH;
    private int tileW;
    private CrystalClock timeView;
    private Updater updater;
    private TextView weatherLine;
    private Dialog whatsNew;
    private float scale = 1;
    /** Interactive tile views in positional order. */
    private final java.util.List<View> tiles = new java.util.ArrayList<>();
    /** Pressed-tile lifts: view -> its running animator. */
    private final Map<View, ValueAnimator> lifts = new WeakHashMap<>();
    private boolean dirty = true;        // apps changed since the app grid was last built
    private final List<String> rowApps = new ArrayList<>();
    private final BroadcastReceiver packagesChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The grid is marked stale before the refresh is requested.
            dirty = true;
            refreshApps();
        }
    };
    private final Runnable netRefresh = new Runnable() {
        @Override public void run() {
            refreshNetwork();
        }
    };
    /**
     * -1 matches neither OFFLINE nor ETHERNET and marks that no network state has been read yet.
     */
    private int netState = -1;
    private final ConnectivityManager.NetworkCallback networkChanged = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
            // Network callbacks arrive off the main thread; the refresh touches views, so it is
            // posted to the UI thread.
            runOnUiThread(netRefresh);
        }

        @Override public void onLost(Network network) {
            runOnUiThread(netRefresh);
        }

        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            runOnUiThread(netRefresh);
        }
    };
    private final Runnable homeOk = new Runnable() {
        @Override public void run() {
            HomeButton.onHomeOk(MainActivity.this);
        }
    };
    /** Once a minute: refresh the weather, swap the photo variant and the sun-down look when they change. */
    private final Runnable weatherTick = new Runnable() {
        @Override public void run() {
            refreshWeather(false);
            int current = wallpaper();
            // The custom photo (CUSTOM) and non-photo wallpapers are skipped; only built-in photos
            // have a variant to swap.
            if (scene != null && current != CUSTOM && isPhoto(current)
                    && scene.shown() != sceneVariant(current)) {
                showWallpaper(current);
            }
            if (Weather.sunDown(MainActivity.this) != lastSunDown) {
                updateWeatherLine();
                applyWeather();
            }
            // The tick reschedules itself every 60 s and stops rescheduling once root is null.
            if (root != null) {
                root.postDelayed(this, 60000L);
            }
        }
    };
    private final Runnable shimmer = new Runnable() {
        @Override public void run() {
            shimmerOnce();
            if (brand != null) {
                // This repeats every 14 s while the brand view exists.
                brand.postDelayed(this, 14000L);
            }
        }
    };

    @Override protected void attachBaseContext(Context base) {
        SharedPreferences config = base.getSharedPreferences(PREFS, MODE_PRIVATE);
        // This runs before onCreate, so RTL is set before any view or mirrored coordinate is
        // computed. Only "ar" gives RTL; any other stored value means LTR.
        RTL = "ar".equals(config.getString(PREF_LANG, "en"));
        String digits = config.getString(PREF_DIGITS, RTL ? "ar" : "en");
        // The digits choice is carried by the locale's numbering-system extension.
        Locale locale = Locale.forLanguageTag(RTL ? ("en".equals(digits) ? "ar-u-nu-latn" : "ar")
                : ("ar".equals(digits) ? "en-GB-u-nu-arab" : "en-GB"));
        // This sets the process-wide default, so formatting done elsewhere with the default locale
        // follows the same choice.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // Resources for this activity resolve under the chosen locale and direction rather than
        // the system's.
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    private String look() { return prefs().getString("look", "light"); }
    /**
     * Any value other than "solid", including a missing one, means the glass style.
     */
    private boolean clockGlass() { return !"solid".equals(prefs().getString("clockstyle", "glass")); }
    private boolean arabicDigits() {
        // Default follows the language: Arabic UI → Arabic-Indic digits, otherwise Western.
        return !"en".equals(prefs().getString("digits", RTL ? "ar" : "en"));
    }
    /**
     * Only "off" hides the cube.
     */
    private boolean cubeOn() { return !"off".equals(prefs().getString("cube", "on")); }

    /** Picks the English or the Arabic text by the UI direction. */
    private String L(String ltr, String rtl) { return RTL ? rtl : ltr; }

    /** Mirrors a left coordinate under Arabic. */
    private int mx(int leftOnLtr, int width) { return RTL ? screenW - leftOnLtr - width : leftOnLtr; }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A weak reference lets static code reach the current activity without keeping a destroyed
        // one alive.
        live = new WeakReference<>(this);
        // Config carried by the launching intent is saved before any pref below is read, so this
        // build already uses it.
        saveConfig(getIntent());
        Looks.clarity = prefs().getInt("glass_clarity", 1);
        Looks.tint = prefs().getInt("glass_tint", 0);
        loadFonts(this);
        screenW = getResources().getDisplayMetrics().widthPixels;
        // Sizes are designed for a 1920-wide screen; a 3840-wide screen gives scale 2.0 and a
        // 1280-wide one gives about 0.667.
        scale = screenW / 1920.0f;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // ScrollView: a short screen can still reach every row.
        ScrollView screen = new ScrollView(this);
        // The root is stretched to at least the screen height even when its content is shorter.
        screen.setFillViewport(true);
        screen.setVerticalScrollBarEnabled(false);
        screen.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Children animate past their bounds (tile lift, focus scale).
        screen.setClipChildren(false);
        root = new FrameLayout(this);
        root.setClipChildren(false);
        // The tree stays LTR: coordinates are computed for a left origin and mirrored by hand.
        screen.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Width matches the parent and height wraps the content, so rows taller than the screen
        // can scroll.
        screen.addView(root, new FrameLayout.LayoutParams(-1, -2));
        // The scene spans the screen plus PAD either side, at least 2040×1080 in aspect.
        scene = new Scene(this, sceneVariant(wallpaper()));
        // The scene is wider than the screen by PAD on each side and is placed at -PAD, so it
        // overhangs both edges equally.
        int proposedWidth = screenW + px(PAD) * 2, sceneW = proposedWidth;
        // The height keeps at least the 2040:1080 aspect and never falls below the screen. A scene
        // 2040 wide gets 1080; one 2400 wide gets 1271.
        int sceneH = Math.max(screenH, Math.round(sceneW * 1080f / 2040f));
        root.addView(scene.back, at(-px(PAD), 0, sceneW, sceneH));
        skyWeather = new WeatherView(this, false);
        root.addView(skyWeather, at(-px(PAD), 0, sceneW, sceneH));
        cube = new Cube3D(this, px(CUBE_EDGE));
        int cubeBox = px(CUBE_VIEW);
        // Top-right, mirrored under Arabic.
        root.addView(cube, at(Math.round((RTL ? 0.17f : 0.83f) * screenW) - cubeBox / 2,
                Math.round(screenH * CUBE_Y) - cubeBox / 2, cubeBox, cubeBox));
        cube.setVisibility(cubeOn() ? View.VISIBLE : View.GONE);
        // This records the locale the text views were built under.
        shownLocale = Locale.getDefault();
        String datePattern = Strings.datePattern();
        dateView = clock(datePattern, datePattern, px(32), 0xEBFFFFFF, semibold);
        dateView.setShadowLayer(px(14), 0, px(1), 0x59001E46);
        dateView.setIncludeFontPadding(false);
        dateView.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams dateLp =
                new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        // Pull up by the font's ascent so the baseline lands at DATE_BASE.
        dateLp.topMargin = px(DATE_BASE) + Math.round(dateView.getPaint().getFontMetrics().ascent);
        root.addView(dateView, dateLp);
        weatherLine = text(px(26), 0xE6FFFFFF, semibold);
        weatherLine.setShadowLayer(px(14), 0, px(1), 0x59001E46);
        weatherLine.setIncludeFontPadding(false);
        weatherLine.setCompoundDrawablePadding(px(10));
        FrameLayout.LayoutParams wLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        wLp.topMargin = px(122) + Math.round(weatherLine.getPaint().getFontMetrics().ascent);
        root.addView(weatherLine, wLp);
        updateWeatherLine();
        // 12/24 picker: TRUE = 24 h, FALSE = 12 h, null = system default.
        String clockPref = prefs().getString("clock", null);
        Boolean clock24 = "24".equals(clockPref) ? Boolean.TRUE : "12".equals(clockPref) ? Boolean.FALSE : null;
        // prefs "clock_weight": 0 Regular / 1 SemiBold / 2 Bold
        int clockWeight = prefs().getInt("clock_weight", 2);
        timeView = new CrystalClock(this,
                clockWeight == 0 ? regular : clockWeight == 1 ? semibold : bold,
                px(330), px(TIME_BASE), clock24, arabicDigits(), clockGlass());
        timeView.setNight(nightClock(wallpaper()));
        root.addView(timeView, new FrameLayout.LayoutParams(-1, px(512), Gravity.TOP));
        // FrameLayout draws children in the order they are added, so this front layer covers the
        // clock, and the rain view added next sits above everything. The stack runs back, sky,
        // cube, date, weather line, clock, front, rain; moving an addView changes what hides what.
        root.addView(scene.front, at(-px(PAD), 0, sceneW, sceneH));
        rainWeather = new WeatherView(this, true);
        root.addView(rainWeather, at(-px(PAD), 0, sceneW, sceneH));
        showWallpaper(wallpaper());
        applyLook();
        brand = text(px(30), 0xF0FFFFFF, semibold);
        brand.setText("Aster Home");
        brand.setShadowLayer(px(12), 0, px(1), 0x59001E46);
        brand.setTextDirection(View.TEXT_DIRECTION_LTR);
        FrameLayout.LayoutParams bp =
                new FrameLayout.LayoutParams(-2, -2, (RTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        // Only half the (negative) ascent is subtracted here.
        bp.topMargin = px(112) + Math.round(brand.getPaint().getFontMetrics().ascent / 2f);
        if (RTL) bp.rightMargin = px(MARGIN);
        else bp.leftMargin = px(MARGIN);
        root.addView(brand, bp);
        moveHint = text(px(24), 0xA8FFFFFF, regular);
        moveHint.setText(Strings.t("Use the arrows to move it, then press OK"));
        moveHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams mp =
                new FrameLayout.LayoutParams(-2, -2, (RTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        mp.topMargin = px(540);
        if (RTL) mp.rightMargin = px(MARGIN);
        else mp.leftMargin = px(MARGIN);
        root.addView(moveHint, mp);
        setContentView(screen);
        PhoneRemote.get(this).start();
        updater = new Updater(this, scale, RTL, "dark".equals(look()), regular, semibold);
        openFrom(getIntent());

        // Installs, removals and changes mark the app grids stale and refresh them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI; without this scheme the filter matches
        // none of them.
        filter.addDataScheme("package");
        // From API 33 the exported flag is passed explicitly; package broadcasts come from the
        // system.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(packagesChanged, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(packagesChanged, filter);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A registration failure is swallowed so the home screen still builds.
        if (cm != null) try {
            // Before API 24 there is no default-network callback, so a plain request is watched
            // instead.
            if (Build.VERSION.SDK_INT >= 24) cm.registerDefaultNetworkCallback(networkChanged);
            else cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkChanged);
        } catch (Exception ignored) {}
    }

    @Override protected void onDestroy() {
        // This pairs with the registerReceiver in onCreate; unregistering a receiver that isn't
        // registered throws.
        unregisterReceiver(packagesChanged);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Unregistering a callback that never registered throws, which the catch absorbs when
        // registration failed in onCreate.
        if (cm != null) try { cm.unregisterNetworkCallback(networkChanged); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this one.
        setIntent(intent);
        // A plain home press closes any open panel and the what's-new dialog;
        // deep-link opens are left alone.
        if (intent != null && (intent.hasCategory(Intent.CATEGORY_HOME)
                || intent.getBooleanExtra("home", false)) && intent.getStringExtra("open") == null) {
            CrystalPanel.dismissAll();
            if (whatsNew != null) try { whatsNew.dismiss(); } catch (Exception ignored) {}
        }
        // A clock change recreates the activity; other config changes rebuild the tiles in place.
        boolean appearanceTheme = intent != null && intent.hasExtra("clock");
        if (saveConfig(intent)) {
            // The clock is built once in onCreate from the stored prefs, so only a full recreate
            // shows a new clock choice.
            if (appearanceTheme) recreate();
            else buildTiles();
        }
        openFrom(intent);
    }

    private void openFrom(Intent intent) {
        // A deep link ("open" extra) opens its panel shortly after; the one-shot extra
        // is cleared first so a later home press lands on the grid.
        String open = intent == null ? null : intent.getStringExtra("open");
        if (open != null) {
            // The extra is removed before the delayed open, so a later read of this same intent
            // cannot open the panel again.
            intent.removeExtra("open");
            // Deep-link panels open 600 ms after the intent arrives.
            root.postDelayed(new Runnable() {
                @Override public void run() {
                    // Unknown "open" values do nothing.
                    if (SETTINGS.equals(open)) showSettings();
                    else if ("wifi".equals(open)) showWifi();
                    else if ("remote".equals(open)) systems().phoneRemote();
                    else if ("appcontrol".equals(open)) systems().appControl();
                }
            }, 600);
        }
    }
}
