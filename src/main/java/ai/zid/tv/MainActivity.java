/*
 * Runs a TV home screen activity. onCreate stacks a wide wallpaper scene, two weather layers, a
 * cube, the date, a weather line, the clock, the brand text and a move hint in a left-to-right
 * FrameLayout inside a ScrollView, with every position computed by hand and mirrored under Arabic.
 * buildTiles then lays out the app grid, a fixed row of store, input, settings and add tiles, and
 * a top row of round icon buttons. It runs from onResume because dirty starts true, and again
 * whenever the app row changes. Most settings live in the "config" preferences file; a menu choice
 * writes a preference and then rebuilds the tiles, reloads the wallpaper or recreates the
 * activity. Package broadcasts, network callbacks and repeating runnables on root and brand keep
 * the grid, the network icon, the weather and the brand shimmer current, and focus changes drive
 * tile lifts and a parallax shift of the scene layers.
 */
package ai.zid.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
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
    /**
     * Baseline of the date line in design pixels; onCreate turns it into a top margin by adding
     * the font's negative ascent.
     */
    private static final int DATE_BASE = 74;
    /**
     * Also the networkState code for any link that is not Wi-Fi. Codes 1 to 3 are Wi-Fi bar
     * counts, so this value has to stay clear of them.
     */
    private static final int ETHERNET = 4;
    private static final String FAKE_INPUT_PKG = "com.sample.fakeinput";
    /**
     * Shared by the scale animation in lift and the fill and corner tween, so both parts of a
     * focus change end together.
     */
    private static final int FOCUS_MS = 180;
    private static final int GAP = 36;          // between tiles
    private static final int GRID_MIN_TOP = 400; // tile grid never starts above this
    private static final int ICON_BUTTON = 72;
    private static final int ICON_GAP = 12;     // between icon buttons
    private static final int ICON_SIZE = 40;
    private static final int ICON_TOP = 76;
    private static final String INPUT_PLAYER = "com.google.android.tv.inputplayer";
    /**
     * Left and right inset of the tile rows, the brand text, the move hint and the icon row, in
     * design pixels.
     */
    private static final int MARGIN = 96;
    /**
     * hdmiInputs returns at most this many inputs; buildTiles may trim the list further so the
     * fixed row fits.
     */
    private static final int MAX_INPUTS = 4;
    private static final String NETWORK = "network";
    private static final int OFFLINE = 0;
    private static final int PAD = 60;          // screen edge
    /**
     * Tiles per grid row. buildTiles divides the free width by it, and gridX, gridY and moveKey
     * use it to turn a list index into a column and a row.
     */
    private static final int PER_ROW = 7;
    private static final String PLAY_STORE = "com.android.vending";
    /**
     * The single SharedPreferences file that holds every setting read here. attachBaseContext
     * opens it from the base context because it runs before the activity has its own.
     */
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
    /**
     * Prefix of the quick-setting icon keys; open strips it and passes the rest to openQuick.
     */
    private static final String QUICK = "quick:";
    private static final int RADIUS = 26;
    private static final int RADIUS_UP = 10;
    private static final String REMOTE = "remote:web";
    /**
     * Top of the app rows when there is only one. Each extra row moves gridTop up by ROW_STEP, but
     * never above GRID_MIN_TOP.
     */
    private static final int ROW1_TOP = 604;
    private static final int ROW_STEP = 224;    // row pitch
    private static final String SETTINGS = "settings";
    private static final String TCL_SHOW_WINDOW = "com.tcl.settings.SHOW_WINDOW";
    private static final int TIME_BASE = 392;
    private static final int TIME_SIZE = 330;
    /**
     * Written to "whats_new" once the dialog has been shown; onResume schedules the dialog while
     * the stored value differs from this.
     */
    private static final String WHATS_NEW = "1.9";

    // ===== Static shared state =====
    private static boolean askedHomeButton;
    /**
     * Loaded once by loadFonts and kept static, so a recreated activity reuses the same typefaces.
     */
    private static Typeface regular, semibold, bold;
    /**
     * Lets the static photoArrived reach the current activity without keeping it alive; each
     * onCreate replaces it.
     */
    private static WeakReference<MainActivity> live;

    /** Packages never shown as app tiles. */
    private static final List<String> NOT_APPS = Arrays.asList(new String[]{"com.android.vending",
            "com.android.tv.settings", "com.android.tv", "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx", "com.google.android.leanbacklauncher"});
    /**
     * This must keep the same length and order as EDIT_ITEMS_SYSTEM; system apps get "App info" in the
     * uninstall slot.
     */
    private static final String[] EDIT_ITEMS = {"Move", "Replace", "Remove from home", "Uninstall"};
    private static final String[] EDIT_ITEMS_SYSTEM = {"Move", "Replace", "Remove from home", "App info"};
    /**
     * QUICK_NAMES, QUICK_LABELS and QUICK_ICONS are indexed together by the ids quickList returns.
     * The names are also the tokens accepted in the "quick" preference.
     */
    private static final String[] QUICK_NAMES = {"bluetooth", "sound", "picture"};
    private static final String[] QUICK_LABELS = {"Bluetooth", "Sound", "Picture"};
    private static final int[][] QUICK_ICONS = {LineIcon.BLUETOOTH, LineIcon.SOUND, LineIcon.PICTURE};
    /**
     * Fixed names offered by the input rename menu; a preset equal to the input's own label is
     * skipped there.
     */
    private static final String[] INPUT_PRESETS = {"TV", "PlayStation", "Xbox", "Switch", "Laptop", "PC", "Blu-ray",
            "Soundbar"};
    private static final Interpolator FOCUS_EASE = new DecelerateInterpolator(1.8F);
    /**
     * Package and activity tried by openBrightness when no quick picture screen could be opened.
     */
    private static final String[] TV_DISPLAY_SOUND = {"com.android.tv.settings",
            "com.android.tv.settings.device.displaysound.DisplaySoundActivity"};
    /**
     * The wallpaper is stored by name, and wallpaper() maps the name back to an index in this
     * array. Renaming an entry therefore sends anyone who chose it back to index 0.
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
    /**
     * Display labels by index. The first two differ from the stored names, which is why labels and
     * storage keys are kept apart.
     */
    private static final String[] WALLPAPER_EN = {"Mountains", "Milky Way", "Dusk", "Midnight", "Plum", "Forest",
            "Graphite", "Ocean", "Ember", "Sunset", "Lagoon", "Aurora", "Coral", "Iris", "Meadow", "Gold"};
    /**
     * Arabic labels in the same order as WALLPAPER_EN; wallpaperLabel picks this array under RTL.
     */
    private static final String[] WALLPAPER_AR = {"\u0627\u0644\u062c\u0628\u0627\u0644",
            "\u062f\u0631\u0628 \u0627\u0644\u062a\u0628\u0627\u0646\u0629", "\u0627\u0644\u063a\u0633\u0642",
            "\u0645\u0646\u062a\u0635\u0641 \u0627\u0644\u0644\u064a\u0644",
            "\u0627\u0644\u0628\u0631\u0642\u0648\u0642\u064a", "\u0627\u0644\u063a\u0627\u0628\u0629",
            "\u0627\u0644\u062c\u0631\u0627\u0641\u064a\u062a", "\u0627\u0644\u0645\u062d\u064a\u0637",
            "\u0627\u0644\u062c\u0645\u0631", "\u0627\u0644\u063a\u0631\u0648\u0628",
            "\u0627\u0644\u0628\u062d\u064a\u0631\u0629", "\u0627\u0644\u0634\u0641\u0642",
            "\u0627\u0644\u0645\u0631\u062c\u0627\u0646", "\u0627\u0644\u0633\u0648\u0633\u0646",
            "\u0627\u0644\u0645\u0631\u062c", "\u0627\u0644\u0630\u0647\u0628\u064a"};
    /**
     * Package and activity pairs that openInput tries in order for a passthrough input, each used
     * only when it resolves.
     */
    private static final String[][] LIVE_TV = {{"com.android.tv", "com.android.tv.MainActivity"},
            {"com.droidlogic.android.tv", "com.android.tv.TvActivity"}};
    /**
     * Parallel to TINTS. Index 0 is the "None" entry, which chooseTint leaves out.
     */
    private static final String[] TINT_NAMES_EN = {"None", "Blue", "Purple", "Pink", "Red", "Orange", "Gold", "Green",
            "Teal"};
    private static final String[] TINT_NAMES_AR = {"\u0628\u062f\u0648\u0646", "\u0623\u0632\u0631\u0642",
            "\u0628\u0646\u0641\u0633\u062c\u064a", "\u0648\u0631\u062f\u064a", "\u0623\u062d\u0645\u0631",
            "\u0628\u0631\u062a\u0642\u0627\u0644\u064a", "\u0630\u0647\u0628\u064a", "\u0623\u062e\u0636\u0631",
            "\u0641\u064a\u0631\u0648\u0632\u064a"};
    /**
     * Values stored in "glass_tint" and copied to Looks.tint. tintName looks for an exact match,
     * so a stored value missing from this array gets an empty name.
     */
    private static final int[] TINTS = {0, -12743681, -7447297, -41054, -45747, -30147, -15043, -12723068, -13712188};

    // ===== Instance UI + live state =====
    private boolean RTL;
    private boolean backHeld;
    private TextView brand;
    private Cube3D cube;
    private TextClock dateView;
    /**
     * Tag of the last focused tile or icon. buildTiles uses it to restore focus, and callers set
     * it before a rebuild to choose which tile gets focus next.
     */
    private String focusedKey;
    private int gridTop;
    /**
     * Parallax offset of the previous focus, in -1..1. parallax nudges the cube by the change from
     * this value, not by the new position.
     */
    private float lastRaw;
    /**
     * Sun-down state when the weather line was last drawn; weatherTick compares against it to
     * catch sunset and sunrise.
     */
    private boolean lastSunDown;
    /**
     * Set when a held OK has already opened a tile's menu, so the key-up that follows does not
     * also launch the tile.
     */
    private boolean longPressed;
    private TextView moveHint;
    /**
     * Key of the tile in move mode, or null. While it is set, that tile's key listener hands every
     * key to moveKey, and refreshApps holds back rebuilds that would tear the grid down mid-move.
     */
    private String movingKey;
    private ImageView netIcon;
    /**
     * Tile that saw the first OK key-down. A key-up launches only on that same tile, and losing
     * window focus clears it, so a press that began in a dialog cannot launch the tile underneath.
     */
    private String okDownKey;
    private WeatherView rainWeather;
    private FrameLayout root;
    private Scene scene;
    private int screenW;
    /**
     * True while a first-run setup panel is open, so onResume does not schedule a second one on
     * top.
     */
    private boolean setupShowing;
    /**
     * Default locale captured in onCreate after attachBaseContext has set it;
     * onConfigurationChanged compares against it.
     */
    private Locale shownLocale;
    private WeatherView skyWeather;
    /**
     * tileH and tileW hold the tile size from the last buildTiles; gridX and moveKey reuse tileW
     * to position cells.
     */
    private int tileH;
    private int tileW;
    private CrystalClock timeView;
    private Updater updater;
    private TextView weatherLine;
    private Dialog whatsNew;
    /**
     * Screen width divided by 1920; px() multiplies design pixels by it.
     */
    private float scale = 1;
    /** Interactive tile views in positional order. */
    private final java.util.List<View> tiles = new java.util.ArrayList<>();
    /** Pressed-tile lifts: view -> its running animator. */
    private final Map<View, ValueAnimator> lifts = new WeakHashMap<>();
    private boolean dirty = true;        // apps changed since the app grid was last built
    /**
     * Packages of the app tiles in grid order, filled by buildTiles with launchable apps only.
     * Edit, add and move actions change it, and saveRow writes it back to "apps", so an
     * unlaunchable package drops out of the stored list after the next save.
     */
    private final List<String> rowApps = new ArrayList<>();
    /**
     * Runs on the main thread. refreshApps rebuilds at once only when the window has focus and no
     * tile is being moved; otherwise dirty waits for onResume or the next focus gain.
     */
    private final BroadcastReceiver packagesChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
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
     * State last drawn on the network icon. -1 forces the next refreshNetwork to redraw, since
     * networkState never returns it.
     */
    private int netState = -1;
    /**
     * Connectivity callbacks arrive off the main thread, so each one posts netRefresh to the UI
     * thread before touching views.
     */
    private final ConnectivityManager.NetworkCallback networkChanged = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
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
            // current is the wallpaper index; only indices 0 and 1 use the animated scene.
            int current = wallpaper();
            // A scene wallpaper whose day or night variant no longer matches the sun, for example
            // after sunset, is reloaded so the variant follows.
            if (scene != null && current != CUSTOM && isPhoto(current)
                    && scene.shown() != sceneVariant(current)) {
                showWallpaper(current);
            }
            // A change in sun-down state redraws the weather line icon and label and reapplies the
            // weather layers.
            if (Weather.sunDown(MainActivity.this) != lastSunDown) {
                updateWeatherLine();
                applyWeather();
            }
            // The tick reposts itself while root exists. onPause removes it, and onResume removes
            // and reposts it so only one chain runs.
            if (root != null) {
                root.postDelayed(this, 60000L);
            }
        }
    };
    /**
     * Sweeps the brand shimmer every 14 s. onResume schedules the first run 2.6 s after resuming
     * and onPause cancels the chain.
     */
    private final Runnable shimmer = new Runnable() {
        @Override public void run() {
            shimmerOnce();
            if (brand != null) {
                brand.postDelayed(this, 14000L);
            }
        }
    };

    /**
     * Runs before onCreate, so language and digit settings come from the base context and are
     * baked into the configuration that every resource lookup uses. Arabic with "en" digits gives
     * the tag "ar-u-nu-latn"; English with "ar" digits gives "en-GB-u-nu-arab".
     */
    @Override protected void attachBaseContext(Context base) {
        SharedPreferences config = base.getSharedPreferences(PREFS, MODE_PRIVATE);
        RTL = "ar".equals(config.getString(PREF_LANG, "en"));
        String digits = config.getString(PREF_DIGITS, RTL ? "ar" : "en");
        // The digits choice is carried by the locale's numbering-system extension.
        Locale locale = Locale.forLanguageTag(RTL ? ("en".equals(digits) ? "ar-u-nu-latn" : "ar")
                : ("ar".equals(digits) ? "en-GB-u-nu-arab" : "en-GB"));
        // Also sets the process default, which onCreate records in shownLocale and
        // onConfigurationChanged compares against.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // The activity is attached to a context built from the changed configuration, so the
        // language and the layout direction apply from the start.
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    /**
     * One of "light", "dark", "crystal" or "tinted", as written by Customize and setup; a missing
     * value means "light".
     */
    private String look() { return prefs().getString(PREF_LOOK, "light"); }
    /**
     * Any stored value except "solid" counts as glass, and so does a missing one.
     */
    private boolean clockGlass() { return !"solid".equals(prefs().getString(PREF_CLOCK_STYLE, "glass")); }
    private boolean arabicDigits() {
        // Default follows the language: Arabic UI → Arabic-Indic digits, otherwise Western.
        return !"en".equals(prefs().getString(PREF_DIGITS, RTL ? "ar" : "en"));
    }
    /**
     * Any value except "off" counts as on, and so does a missing one.
     */
    private boolean cubeOn() { return !"off".equals(prefs().getString(PREF_CUBE, "on")); }

    /** Picks the English or the Arabic text by the UI direction. */
    private String L(String ltr, String rtl) { return RTL ? rtl : ltr; }

    /** Mirrors a left coordinate under Arabic. */
    private int mx(int leftOnLtr, int width) { return RTL ? screenW - leftOnLtr - width : leftOnLtr; }

    /**
     * Views are added in z-order: scene back, sky weather, cube, date, weather line, clock, scene
     * front, rain weather, then brand and move hint, so the front slab and the rain draw over the
     * clock. Tiles are not built here; dirty starts true, so the first onResume builds them.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        live = new WeakReference<>(this);
        // Applies config extras from the launching intent before anything below reads preferences.
        saveConfig(getIntent());
        // Looks keeps these as static state; chooseTint updates Looks.tint again when the tint
        // changes.
        Looks.clarity = prefs().getInt("glass_clarity", 1);
        Looks.tint = prefs().getInt("glass_tint", 0);
        loadFonts(this);
        screenW = getResources().getDisplayMetrics().widthPixels;
        // Layout is designed for 1920 pixels wide. On a 1280-wide screen scale is 0.667, so px(96)
        // gives 64.
        scale = screenW / 1920.0f;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // ScrollView: a short screen can still reach every row.
        ScrollView screen = new ScrollView(this);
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
        screen.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scene spans the screen plus PAD either side, at least 2040×1080 in aspect.
        scene = new Scene(this, sceneVariant(wallpaper()));
        // The scene is PAD wider than the screen on each side so parallax can shift it without
        // showing an edge. At 1920x1080 and scale 1: sceneW = 1920 + 120 = 2040 and sceneH =
        // max(1080, 2040·1080/2040) = 1080.
        int sceneW = screenW + px(PAD) * 2;
        int sceneH = Math.max(screenH, Math.round(sceneW * 1080f / 2040f));
        root.addView(scene.back, at(-px(PAD), 0, sceneW, sceneH));
        skyWeather = new WeatherView(this, false);
        root.addView(skyWeather, at(-px(PAD), 0, sceneW, sceneH));
        cube = new Cube3D(this, px(CUBE_EDGE));
        // At scale 1 the box is 230 px; on a 1920x1080 left-to-right screen its left edge is
        // round(0.83·1920) − 115 = 1479, and its top is round(1080·0.135) − 115 = 31.
        int cubeBox = px(CUBE_VIEW);
        // Top-right, mirrored under Arabic.
        root.addView(cube, at(Math.round((RTL ? 0.17f : 0.83f) * screenW) - cubeBox / 2,
                Math.round(screenH * CUBE_Y) - cubeBox / 2, cubeBox, cubeBox));
        // cube.play runs from enter, and only while the cube is on.
        cube.setVisibility(cubeOn() ? View.VISIBLE : View.GONE);
        shownLocale = Locale.getDefault();
        String datePattern = Strings.datePattern();
        // The same pattern is used for the 12-hour and the 24-hour format, so the date reads the
        // same whichever the system uses.
        dateView = clock(datePattern, datePattern, px(32), 0xEBFFFFFF, semibold);
        dateView.setShadowLayer(px(14), 0, px(1), 0x59001E46);
        dateView.setIncludeFontPadding(false);
        dateView.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams dateLp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // Pull up by the font's ascent so the baseline lands at DATE_BASE.
        dateLp.topMargin = px(DATE_BASE) + Math.round(dateView.getPaint().getFontMetrics().ascent);
        // The date spans the full width with centred gravity, so it stays centred under either
        // text direction.
        root.addView(dateView, dateLp);
        weatherLine = text(px(26), 0xE6FFFFFF, semibold);
        weatherLine.setShadowLayer(px(14), 0, px(1), 0x59001E46);
        weatherLine.setIncludeFontPadding(false);
        weatherLine.setCompoundDrawablePadding(px(10));
        FrameLayout.LayoutParams wLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Same baseline trick as the date. The ascent is negative, so the margin moves up and the
        // baseline lands 122 design pixels from the top.
        wLp.topMargin = px(122) + Math.round(weatherLine.getPaint().getFontMetrics().ascent);
        root.addView(weatherLine, wLp);
        // Hides the line until a weather reading has been stored.
        updateWeatherLine();
        // 12/24 picker: TRUE = 24 h, FALSE = 12 h, null = system default.
        String clockPref = prefs().getString(PREF_CLOCK, null);
        // The clock preference becomes TRUE for "24", FALSE for "12" and null for anything else,
        // including a missing value.
        Boolean clock24 = "24".equals(clockPref) ? Boolean.TRUE : "12".equals(clockPref) ? Boolean.FALSE : null;
        // prefs "clock_weight": 0 Regular / 1 SemiBold / 2 Bold
        int clockWeight = prefs().getInt("clock_weight", 2);
        // The format, weight, digits and glass style are passed once here, which is why changing
        // any of them recreates the activity instead of updating the clock.
        timeView = new CrystalClock(this,
                clockWeight == 0 ? regular : clockWeight == 1 ? semibold : bold,
                px(TIME_SIZE), px(TIME_BASE), clock24, arabicDigits(), clockGlass());
        // Dark-scene wallpapers, the custom photo and the dark look all select the night style.
        timeView.setNight(nightClock(wallpaper()));
        root.addView(timeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(512), Gravity.TOP));
        // Added after the clock so the front scene layer draws over it.
        root.addView(scene.front, at(-px(PAD), 0, sceneW, sceneH));
        rainWeather = new WeatherView(this, true);
        root.addView(rainWeather, at(-px(PAD), 0, sceneW, sceneH));
        // Picks the scene, photo or rendered gradient for the stored wallpaper and sets the window
        // background behind it.
        showWallpaper(wallpaper());
        // With wallpaper_follows on, this may store and show a different wallpaper to match the
        // look.
        applyLook();
        brand = text(px(30), 0xF0FFFFFF, semibold);
        brand.setText("Aster Home");
        brand.setShadowLayer(px(12), 0, px(1), 0x59001E46);
        brand.setTextDirection(View.TEXT_DIRECTION_LTR);
        FrameLayout.LayoutParams bp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, (RTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        // Pulling the text up by half the ascent centres the ascent region on y = 112 instead of
        // putting the baseline there.
        bp.topMargin = px(112) + Math.round(brand.getPaint().getFontMetrics().ascent / 2f);
        if (RTL) bp.rightMargin = px(MARGIN);
        else bp.leftMargin = px(MARGIN);
        root.addView(brand, bp);
        moveHint = text(px(24), 0xA8FFFFFF, regular);
        moveHint.setText(Strings.t("Use the arrows to move it, then press OK"));
        moveHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams mp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, (RTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        // Placeholder; buildTiles resets this margin to 64 design pixels above the first tile row.
        mp.topMargin = px(540);
        if (RTL) mp.rightMargin = px(MARGIN);
        else mp.leftMargin = px(MARGIN);
        root.addView(moveHint, mp);
        setContentView(screen);
        PhoneRemote.get(this).start();
        updater = new Updater(this, scale, RTL, "dark".equals(look()), regular, semibold);
        // A deep-link "open" extra on the launching intent opens its panel after the layout is
        // built.
        openFrom(getIntent());

        // Installs, removals and changes mark the app grids stale and refresh them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // From API 33 the export flag can be passed; the receiver is registered as exported so the
        // system's package broadcasts still reach it.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(packagesChanged, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(packagesChanged, filter);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Registration failures are swallowed; the network icon then updates only on resume and on
        // rebuilds.
        if (cm != null) try {
            if (Build.VERSION.SDK_INT >= 24) cm.registerDefaultNetworkCallback(networkChanged);
            else cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkChanged);
        } catch (Exception ignored) {}
    }

    @Override protected void onDestroy() {
        // Undoes both registrations from onCreate; the callback is unregistered inside a try in
        // case registering it had failed.
        unregisterReceiver(packagesChanged);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) try { cm.unregisterNetworkCallback(networkChanged); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, since saveConfig and openFrom read extras from it.
        setIntent(intent);
        // A plain home press closes any open panel and the what's-new dialog;
        // deep-link opens are left alone.
        if (intent != null && (intent.hasCategory(Intent.CATEGORY_HOME)
                || intent.getBooleanExtra("home", false)) && intent.getStringExtra("open") == null) {
            CrystalPanel.dismissAll();
            // Closed without a cancel, the setup comes back on resume like a cancelled one.
            setupShowing = false;
            if (whatsNew != null) try { whatsNew.dismiss(); } catch (Exception ignored) {}
        }
        // A clock change recreates the activity; other config changes rebuild the tiles in place.
        boolean clockChange = intent != null && intent.hasExtra("clock");
        // saveConfig returns false when no config extra is present or the stamp repeats, so a
        // repeated intent neither recreates nor rebuilds. A clock change recreates because the
        // clock format is passed to CrystalClock only when it is built.
        if (saveConfig(intent)) {
            if (clockChange) recreate();
            else buildTiles();
        }
        // Runs after any rebuild, so a deep link opens on top of the refreshed grid.
        openFrom(intent);
    }

    private void openFrom(Intent intent) {
        // A deep link ("open" extra) opens its panel shortly after; the one-shot extra
        // is cleared first so a later home press lands on the grid.
        String open = intent == null ? null : intent.getStringExtra("open");
        if (open != null) {
            // The extra is removed before the delayed open, so a later redelivery of this intent
            // does not open the panel again.
            intent.removeExtra("open");
            // Runs 600 ms later on root's queue; an "open" value not listed below does nothing.
            root.postDelayed(new Runnable() {
                @Override public void run() {
                    if (SETTINGS.equals(open)) showSettings();
                    else if ("wifi".equals(open)) showWifi();
                    else if ("remote".equals(open)) systems().phoneRemote();
                    else if ("appcontrol".equals(open)) systems().appControl();
                }
            }, 600);
        }
    }

    /**
     * Merges the four config extras into preferences. It returns true only when it wrote
     * something, which tells onNewIntent to rebuild, and it sets dirty so the next resume rebuilds
     * as well.
     */
    private boolean saveConfig(Intent config) {
        String apps = config == null ? null : config.getStringExtra("apps");
        String quick = config == null ? null : config.getStringExtra("quick");
        String clock = config == null ? null : config.getStringExtra("clock");
        String fakeInputs = config == null ? null : config.getStringExtra("fakeinputs");
        // A launch with none of the config extras touches no preferences.
        if (apps == null && quick == null && clock == null && fakeInputs == null) return false;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A stamp makes the write idempotent: resending the same config with stamp "A" a second
        // time returns false before anything is written.
        String stamp = config.getStringExtra("stamp");
        // The same stamp was already applied: nothing to do.
        if (stamp != null && stamp.equals(prefs.getString("stamp", null))) return false;
        SharedPreferences.Editor edit = prefs.edit();
        if (stamp != null) edit.putString("stamp", stamp);
        if (apps != null) {
            apps = apps.trim();
            // Empty or "auto" removes the list, so appList falls back to Apps.LIST plus found
            // apps.
            if (apps.isEmpty() || apps.equalsIgnoreCase("auto")) edit.remove("apps");
            else edit.putString("apps", apps);
        }
        if (quick != null) {
            quick = quick.trim();
            // Empty or "none" removes the setting, so quickList returns nothing and the icon row
            // holds just the phone-remote and network buttons.
            if (quick.isEmpty() || quick.equalsIgnoreCase("none")) edit.remove("quick");
            else edit.putString("quick", quick);
        }
        if (clock != null) {
            clock = clock.trim();
            // Empty or "auto" removes the setting, so the clock follows the system 12/24-hour
            // choice.
            if (clock.isEmpty() || clock.equalsIgnoreCase("auto")) edit.remove(PREF_CLOCK);
            else edit.putString(PREF_CLOCK, clock);
        }
        if (fakeInputs != null) {
            // Only "1", after trimming, turns fake inputs on; any other value turns them off.
            if (fakeInputs.trim().equals("1")) {
                edit.putString(PREF_FAKE_INPUTS, "1");
                // Turning fake inputs on also unhides every input whose id starts with that
                // package prefix, so the fake inputs show up right away.
                Set<String> hidden = hiddenInputs();
                Iterator<String> it = hidden.iterator();
                while (it.hasNext()) {
                    if (it.next().startsWith("com.ansub.fakeinput/")) it.remove();
                }
                // Written sorted and newline-joined, the same format saveHiddenInputs uses and
                // hiddenInputs parses.
                edit.putString(PREF_HIDDEN_INPUTS, TextUtils.join("\n", new TreeSet<>(hidden)));
            } else edit.remove(PREF_FAKE_INPUTS);
        }
        // apply writes in the background; later reads in this process already see the new values.
        edit.apply();
        dirty = true;
        return true;
    }

    /**
     * The app tiles: the stored list or Apps.LIST, launchable ones only; without a stored
     * list, filled up to seven with user-installed or updated Leanback apps.
     */
    private List<String> appList(PackageManager pm) {
        List<String> out = new ArrayList<>();
        String saved = getSharedPreferences(PREFS, MODE_PRIVATE).getString("apps", null);
        // Splits on commas and whitespace, so "a.b, c.d  e.f" gives three packages. A leading
        // separator gives an empty first token, which the isEmpty check drops.
        String[] pick = saved != null ? saved.split("[,\\s]+") : Apps.LIST;
        for (String p : pick) {
            // Duplicates and packages with no launch intent are dropped, and the stored order is
            // kept.
            if (!p.isEmpty() && !out.contains(p) && launchIntent(pm, p) != null) out.add(p);
        }
        // No stored list: add the box's Leanback apps, skipping untouched system apps.
        if (saved == null) {
            // Only for the default list. Apps are added until the list holds seven, so if seven or
            // more defaults are already launchable, nothing is added.
            List<ResolveInfo> found = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0);
            for (ResolveInfo ri : found) {
                if (out.size() >= 7) break;
                String pkg = ri.activityInfo.packageName;
                int flags = ri.activityInfo.applicationInfo.flags;
                // A system app counts once it has been updated, so updated preinstalled apps can
                // be added but untouched ones are skipped.
                boolean userInstalled = (flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                if (userInstalled && !out.contains(pkg) && !NOT_APPS.contains(pkg)
                        && !pkg.equals(getPackageName())) out.add(pkg);
            }
        }
        return out;
    }

    /**
     * Restarts the minute tick, rebuilds pending tiles, refreshes the network icon and plays the
     * entrance. After that exactly one of setup, what's new, a Customize reopen, or the
     * home-button prompt plus a quiet update check is scheduled.
     */
    @Override protected void onResume() {
        super.onResume();
        if (root != null) {
            // Removing before posting keeps a single tick chain when resume follows resume.
            root.removeCallbacks(weatherTick);
            root.post(weatherTick);
        }
        // dirty is cleared before buildTiles, so a package change during the build marks the grid
        // stale again.
        if (dirty) { dirty = false; buildTiles(); }
        refreshNetwork();
        enter();
        if (!prefs().getBoolean("setup_done", false)) {
            // setupShowing stops a second setup panel while one is open; it is cleared when a
            // panel is cancelled or left for a system screen.
            if (!setupShowing) root.postDelayed(new Runnable() {
                public void run() { showSetup(); } }, 1100);
        } else if (!WHATS_NEW.equals(prefs().getString("whats_new", null))) {
            root.postDelayed(new Runnable() {
                public void run() { if (!isFinishing()) showWhatsNew(); } }, 1400);
        } else if (prefs().getInt("reopen_customize", -1) >= 0) {
            final int at = prefs().getInt("reopen_customize", 0);
            prefs().edit().remove("reopen_customize").apply();
            root.postDelayed(new Runnable() {
                public void run() { if (!isFinishing()) showCustomize(at); } }, 500);
        } else {
            // askedHomeButton is static, so the prompt appears at most once per process even
            // across recreations.
            if (HomeButton.available(this) && !homeButtonOn() && !askedHomeButton
                    && !prefs().getBoolean("home_button_never", false)) {
                askedHomeButton = true;
                root.postDelayed(new Runnable() { public void run() { askHomeButton(); } }, 1600);
            }
            // The update check runs 5 s after resume and is skipped if the activity is finishing
            // by then.
            if (updater != null) root.postDelayed(new Runnable() {
                public void run() { if (!isFinishing()) updater.checkQuietly(); } }, 5000);
        }
        if (brand != null) {
            // Cancels any pending shimmer before scheduling, so resumes do not stack shimmer
            // chains.
            brand.removeCallbacks(shimmer);
            brand.postDelayed(shimmer, 2600);
        }
        // With nothing focused, the first tile in the tiles list gets focus; otherwise the scene
        // re-aligns to the focused view.
        View focused = getCurrentFocus();
        if (focused == null && !tiles.isEmpty()) tiles.get(0).requestFocus();
        else if (focused != null) parallax(focused);
        HomeButton.onHomeResumed(this);
        // homeOk runs 1.5 s after resume; onPause removes it and calls HomeButton.onHomeOk
        // directly instead.
        getWindow().getDecorView().postDelayed(homeOk, 1500);
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the minute tick and the shimmer and pauses the cube while the screen is covered.
        if (root != null) root.removeCallbacks(weatherTick);
        getWindow().getDecorView().removeCallbacks(homeOk);
        HomeButton.onHomeOk(this);
        if (cube != null) cube.pause();
        if (brand != null) brand.removeCallbacks(shimmer);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining window focus, for example after a dialog closes, runs any rebuild that was
        // held back while it was covered.
        if (hasFocus) refreshApps();
        else okDownKey = null;
    }

    private void refreshApps() {
        // Rebuilding while a tile is moved would reset movingKey and drop the move, so a pending
        // rebuild waits; moveKey calls refreshApps when the move ends.
        if (dirty && hasWindowFocus() && movingKey == null) {
            dirty = false;
            buildTiles();
        }
    }

    /** Rebuilds only when the locale actually changed. */
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only a locale change recreates the activity; other configuration changes are left to the
        // existing views.
        if (!Locale.getDefault().equals(shownLocale)) recreate();
    }

    /**
     * Back does nothing on the home screen; onKeyLongPress and onKeyUp still see the Back key.
     */
    @Override public void onBackPressed() {}

    // Holding Back opens Google TV; backHeld lets the following onKeyUp swallow the key-up.
    @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Only when HomeButton.openGoogleTv reports success is the key consumed and backHeld set;
        // otherwise default handling runs.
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
            // The key-up counts as a hold if onKeyLongPress already fired, or if the key was
            // tracked, not cancelled, held at least the long-press timeout, and
            // HomeButton.openGoogleTv then succeeds.
            if (held || (event.isTracking() && !event.isCanceled()
                    && event.getEventTime() - event.getDownTime()
                            >= ViewConfiguration.getLongPressTimeout()
                    && HomeButton.openGoogleTv(this))) return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * c holds three gradient colours (top, middle, bottom) then two glow colours. The layers are
     * drawn once into a screen-sized bitmap, so the window draws a single image instead of three
     * gradients.
     */
    private Drawable background(int[] c) {
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{c[0], c[1], c[2]});
        // The first glow is centred just above the top-left corner with a 1250 design-pixel
        // radius; the second sits past the bottom-right corner with radius 1000. Centres are
        // fractions of the bounds.
        GradientDrawable glow1 = radial(c[3], 0.08f, -0.12f, px(1250));
        GradientDrawable glow2 = radial(c[4], 1.0f, 1.1f, px(1000));
        // Dithering smooths the banding that long dark gradients show.
        for (GradientDrawable g : new GradientDrawable[]{base, glow1, glow2}) g.setDither(true);
        Drawable layered = new LayerDrawable(new Drawable[]{base, glow1, glow2});
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        try {
            // Creating the bitmap can fail, for example out of memory; the catch then returns the
            // layered drawable, which draws the same image live.
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            layered.setBounds(0, 0, w, h);
            layered.draw(new Canvas(bmp));
            if (Build.VERSION.SDK_INT >= 26) {
                // From API 26 the bitmap is copied to a hardware bitmap, which is immutable; if
                // the copy returns null the software bitmap is kept.
                Bitmap hw = bmp.copy(Bitmap.Config.HARDWARE, false);
                if (hw != null) { bmp.recycle(); bmp = hw; }
            }
            return new BitmapDrawable(getResources(), bmp);
        } catch (Throwable t) { return layered; }
    }

    private int wallpaper() {
        String name = getSharedPreferences(PREFS, MODE_PRIVATE).getString("wallpaper", null);
        // CUSTOM is used only while the photo file exists. Otherwise "custom" is not in
        // WALLPAPER_NAMES, so the result falls to 0.
        if ("custom".equals(name) && photoFile(this).isFile()) return CUSTOM;
        // "Dusk" gives 2. A missing name gives indexOf −1, which max turns into 0, the first
        // wallpaper.
        return Math.max(0, Arrays.asList(WALLPAPER_NAMES).indexOf(name));
    }

    /** Which kind of image the wallpaper is: a photo, the night scene, or day / night by the sun. */
    static String wallKind(Context c) {
        // Returns "photo", "night" (the second built-in wallpaper), or "mnight" / "day" by the sun
        // for anything else.
        String name = c.getSharedPreferences(PREFS, MODE_PRIVATE).getString("wallpaper", null);
        if ("custom".equals(name) && photoFile(c).isFile()) return "photo";
        if (WALLPAPER_NAMES[1].equals(name)) return "night";
        return Weather.sunDown(c) ? "mnight" : "day";
    }

    /** Where the custom photo wallpaper is stored. */
    static File photoFile(Context c) {
        // The file lives in internal storage; wallpaper() and wallKind treat the custom choice as
        // absent when it is missing.
        return new File(c.getFilesDir(), "wallpaper.jpg");
    }

    /**
     * Stores the custom choice and turns wallpaper_follows off so applyLook does not replace the
     * photo, then posts to the main looper so callers on any thread can use it.
     */
    static void photoArrived(Context c) {
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("wallpaper", "custom").putBoolean("wallpaper_follows", false).apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            // live may be empty or finishing; the preference is already written, so the next
            // onCreate picks the photo up anyway.
            MainActivity self = live == null ? null : live.get();
            if (self != null && !self.isFinishing()) self.showWallpaper(CUSTOM);
        } });
    }

    private String wallpaperLabel(int i) {
        // CUSTOM lies past the label arrays, so it is handled first.
        if (i == CUSTOM) return L("Your photo", "صورتك");
        // i must be a built-in index 0..15 here.
        return (RTL ? WALLPAPER_AR : WALLPAPER_EN)[i];
    }

    /**
     * Decodes the photo at a reduced sample size, centre-crops it to the screen aspect at most
     * 1920 wide, and darkens it. A 4000x3000 photo on 1920x1080 decodes at sample 2 to 2000x1500;
     * scale is max(0.96, 0.72) = 0.96, the source crop is 2000x1125 starting 187 px down, and it
     * fills 1920x1080.
     */
    private Drawable photoBackground() {
        try {
            File f = photoFile(this);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int vw = dm.widthPixels, vh = dm.heightPixels;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds only the size is read, and no pixels are allocated.
            BitmapFactory.decodeFile(f.getPath(), bounds);
            int sample = 1;
            // sample doubles while halving again still covers the screen in both directions, and
            // inSampleSize uses powers of two.
            while (bounds.outWidth / (sample * 2) >= vw
                    && bounds.outHeight / (sample * 2) >= vh) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap src = BitmapFactory.decodeFile(f.getPath(), opts);
            // decodeFile returns null for a missing or unreadable file; showWallpaper then falls
            // back to wallpaper 0.
            if (src == null) return null;
            // Target size: the screen, capped at 1920 wide with the aspect kept.
            int mw = dm.widthPixels, mh = dm.heightPixels;
            // A 3840x2160 screen becomes a 1920x1080 target; the window stretches it back to the
            // screen.
            if (mw > 1920) { mh = Math.round(mh * 1920f / mw); mw = 1920; }
            // The larger ratio is the cover scale: the photo fills both dimensions and the
            // overflow is cropped.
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

    /**
     * Wallpaper 1 uses variant 1. Every other index, including CUSTOM, gets variant 2 after sunset
     * and 0 by day.
     */
    private int sceneVariant(int i) {
        if (i == 1) return 1;
        return Weather.sunDown(this) ? 2 : 0;
    }

    /**
     * The custom photo never counts as a dark scene here; nightClock checks it separately.
     */
    private boolean darkScene(int i) { return i != CUSTOM && sceneVariant(i) != 0; }

    /** Time style follows what is actually behind it: photo, night/midnight landscape, or dark. */
    private boolean nightClock(int i) {
        // The night clock style is used over the photo, over any night scene variant, and in the
        // dark look.
        return i == CUSTOM || darkScene(i) || "dark".equals(look());
    }

    /** Whether the wallpaper follows the look; on by default. */
    private boolean wallpaperFollowsLook() {
        // Defaults to true; picking a wallpaper by hand or receiving a photo stores false.
        return prefs().getBoolean("wallpaper_follows", true);
    }

    /**
     * Chooses one of three backgrounds: the photo as window background with the scene hidden, the
     * animated scene over a dark fill for indices 0 and 1 once loaded, or a rendered gradient.
     * Each path ends by reapplying the weather.
     */
    private void showWallpaper(int i) {
        // A photo that fails to decode drops through to wallpaper 0.
        if (i == CUSTOM) {
            Drawable photo = photoBackground();
            if (photo != null) {
                if (scene != null) scene.setVisible(false);
                if (timeView != null) timeView.setNight(true);
                getWindow().setBackgroundDrawable(photo);
                applyWeather();
                stillClock();
                return;
            }
            i = 0;
        }
        // load reports whether a different scene variant was loaded; other indices leave the scene
        // untouched.
        boolean sceneChanged = scene != null && isPhoto(i) && scene.load(sceneVariant(i));
        if (timeView != null) timeView.setNight(nightClock(i));
        // animate stays false until the scene has its images, in which case the gradient is shown
        // instead.
        boolean animate = isPhoto(i) && scene != null && scene.ready();
        boolean wasAnimated = scene != null && scene.back.getVisibility() == View.VISIBLE;
        if (scene != null) scene.setVisible(animate);
        // Fade the scene in only when it was hidden before or a scene was just loaded.
        if (animate && (!wasAnimated || sceneChanged) && root != null && root.isAttachedToWindow()) {
            for (View v : new View[]{scene.back, scene.front}) {
                v.setAlpha(0f);
                v.animate().alpha(1f).setStartDelay(0).setDuration(520)
                        .setInterpolator(Scene.EASE).start();
            }
        }
        // Behind the animated scene the window gets a flat dark fill; otherwise the rendered
        // gradient for index i is the whole background.
        getWindow().setBackgroundDrawable(animate
                ? new ColorDrawable(0xFF03060D) : background(WALLPAPERS[i]));
        applyWeather();
        // Without the scene, parallax holds the date, weather line and clock at zero offset, so
        // any offset left from before is glided back now.
        if (!animate) stillClock();
    }

    /** Whatever may be mid-slide from the Wallpapers panel: snap home. */
    private void stillClock() {
        // Scene.glide animates each view's horizontal offset; only views that are off zero are
        // touched.
        for (View v : new View[]{dateView, weatherLine, timeView})
            if (v != null && v.getTranslationX() != 0) Scene.glide(v, 0f);
    }

    /**
     * Hidden while no temperature or fetch time is stored. Otherwise it shows the temperature, a
     * separator and a label, with a weather icon at the start edge.
     */
    private void updateWeatherLine() {
        if (weatherLine == null) return;
        int temp = prefs().getInt("weather_temp", Integer.MIN_VALUE);
        if (temp == Integer.MIN_VALUE || prefs().getLong("weather_at", 0) == 0) {
            weatherLine.setVisibility(View.GONE);
            return;
        }
        lastSunDown = Weather.sunDown(this);
        int kind = prefs().getInt("weather_kind", 0);
        // −3 gives "-3°". With Arabic digits each ASCII digit is shifted to the Arabic-Indic digit
        // at the same offset from zero, and the minus and degree signs are kept.
        String text = temp + "°";
        if (arabicDigits()) {
            StringBuilder ar = new StringBuilder();
            for (char c : text.toCharArray())
                ar.append(c >= '0' && c <= '9' ? (char) ('٠' + (c - '0')) : c);
            text = ar.toString();
        }
        String wlabel = weatherName(kind);
        // Kind 0 after sunset reads "Clear" instead of the daytime name.
        if (lastSunDown && kind == 0) wlabel = L("Clear", "صافٍ");
        weatherLine.setText(text + "  ·  " + wlabel);
        Drawable icon = new WeatherIcon(kind, lastSunDown);
        icon.setBounds(0, 0, px(32), px(32));
        // Relative placement puts the icon at the start edge, so it sits on the right under RTL.
        weatherLine.setCompoundDrawablesRelative(icon, null, null, null);
        weatherLine.setVisibility(View.VISIBLE);
    }

    private int weatherMode() {
        return prefs().getInt("weather_mode", 0);
    }

    /** Mode 1 shows no weather, 2 and up a fixed kind, otherwise the real weather. */
    private int weatherNow() {
        int mode = weatherMode();
        // Mode 1 gives 0, mode 3 gives kind 3, and mode 0 gives the last fetched kind.
        return mode == 1 ? 0 : mode >= 2 ? mode : prefs().getInt("weather_kind", 0);
    }

    /**
     * Pushes the current weather to both weather layers and tints the scene's front layer. Without
     * the animated scene the sun decides darkness; with it, the scene variant does.
     */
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
            float sat = show >= 3 ? 0.55f : 0.75f;
            float lift = show >= 4 ? 0.60f : show >= 3 ? 0.70f : 0.85f;
            ColorMatrix m = new ColorMatrix();
            m.setSaturation(sat);
            ColorMatrix brightness = new ColorMatrix();
            brightness.setScale(lift, lift, lift, 1f);
            m.postConcat(brightness);
            scene.front.setColorFilter(new ColorMatrixColorFilter(m));
        } else {
            scene.front.clearColorFilter();
        }
    }

    /**
     * Receives a row index; panels use it for the chosen row and for live previews as focus moves.
     */
    interface Pick { void at(int index); }

    /**
     * Fetches only when asked explicitly, when the last reading is 30 minutes old or more, or when
     * no temperature is stored. A reading from 10 minutes ago with a stored temperature is kept.
     */
    private void refreshWeather(boolean explicit) {
        boolean fresh = System.currentTimeMillis()
                - prefs().getLong("weather_at", 0L) < 30 * 60 * 1000L;
        if (!explicit && fresh
                && prefs().getInt("weather_temp", Integer.MIN_VALUE)
                        != Integer.MIN_VALUE) return;
        Weather.fetch(this, new Weather.Done() {
            @Override public void got(int kind, int temp) {
                // The reading is stored even if the activity is finishing, so the next instance
                // can show it.
                prefs().edit().putInt("weather_kind", kind).putInt("weather_temp", temp)
                        .putLong("weather_at", System.currentTimeMillis()).apply();
                // isFinishing guards the view work below, since the activity may be closing when
                // the result arrives.
                if (isFinishing()) return;
                int w = wallpaper();
                // A photo wallpaper whose scene variant no longer matches is redrawn;
                // otherwise the weather is reapplied in place.
                if (scene != null && w != CUSTOM && isPhoto(w)
                        && scene.shown() != sceneVariant(w)) {
                    showWallpaper(w);
                } else {
                    applyWeather();
                }
                // Runs after the background update so the line and its icon match the new reading.
                updateWeatherLine();
            }
        });
    }

    private String weatherName(int kind) {
        String[] en = {"Sunny", "Partly cloudy", "Cloudy", "Rain", "Storm"};
        String[] ar = {"مشمس", "غائم جزئياً", "غائم", "ممطر", "عاصف"};
        // kind is clamped to 0..4, so 7 shows "Storm" and −1 shows "Sunny".
        return (RTL ? ar : en)[Math.max(0, Math.min(4, kind))];
    }

    // Wallpaper picker: the phone photo slot, then the two built-in scenes.
    // The photo slot opens the phone web remote until a photo has arrived.
    private void showWallpapers() {
        final int iconPx = px(40);
        final int PHONE = CUSTOM;
        // Panel rows map through order to wallpaper indices: row 0 is the photo slot, rows 1 and 2
        // are wallpapers 0 and 1.
        final int[] order = {PHONE, 0, 1};
        List<String> names = new ArrayList<>();
        for (int n : order) names.add(wallpaperLabel(n));
        // Default to the second entry when the current wallpaper is not listed.
        int current = 1;
        // wallpaper() is called inside the loop; with the photo selected, row 0 is preselected.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == wallpaper()) { current = i; break; }
        }
        // The live Pick previews the focused row, and panel restores the preselected row on
        // cancel; the done Pick commits the choice.
        panel(Strings.t("Wallpaper"), names,
                new Icon() {
                    @Override public Drawable at(int index) {
                        int w = order[index];
                        if (w == PHONE) {
                            // The photo row shows a picture glyph once a photo exists and a plus
                            // glyph before that.
                            LineIcon li = new LineIcon(photoFile(MainActivity.this).isFile()
                                    ? LineIcon.PICTURE : LineIcon.PLUS);
                            li.setBounds(0, 0, iconPx, iconPx);
                            return li;
                        }
                        // Swatch for a built-in wallpaper: its middle gradient colour between its
                        // two glows, each blended into the top colour.
                        int[] colors = WALLPAPERS[w];
                        GradientDrawable c = new GradientDrawable(
                                GradientDrawable.Orientation.TL_BR,
                                new int[]{glow(colors[3], colors[0]), colors[1],
                                        glow(colors[4], colors[0])});
                        c.setShape(GradientDrawable.OVAL);
                        c.setStroke(Math.max(1, px(2)), 0x26FFFFFF);
                        c.setSize(iconPx, iconPx);
                        return c;
                    }
                },
                iconPx, current,
                new Pick() {
                    @Override public void at(int index) {
                        int w = order[index];
                        // Focusing the photo row without a photo previews nothing and leaves the
                        // current wallpaper showing.
                        if (w != PHONE || photoFile(MainActivity.this).isFile()) {
                            showWallpaper(w);
                        }
                    }
                },
                new Pick() {
                    @Override public void at(int index) {
                        int w = order[index];
                        if (w == PHONE) {
                            // With a photo already stored, photoArrived selects it again; without
                            // one, the phone web remote opens instead.
                            if (photoFile(MainActivity.this).isFile()) photoArrived(MainActivity.this);
                            else systems().webRemote();
                        } else {
                            // Only built-in wallpapers reach here, since CUSTOM would be past the end
                            // of WALLPAPER_NAMES. The choice is stored by name, not by index, and
                            // like a photo it no longer follows the look, so a rebuild keeps it.
                            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                    .putString("wallpaper", WALLPAPER_NAMES[w])
                                    .putBoolean("wallpaper_follows", false).apply();
                            showWallpaper(w);
                        }
                    }
                });
    }

    // Blends base toward c by c's alpha, tripled and capped at full strength.
    private static int glow(int c, int base) {
        // Alpha times three over 255, capped at 1: alpha 40 gives t ≈ 0.47, and alpha 100 or more
        // gives 1, the glow colour itself.
        float t = Math.min(1f, (c >>> 24) * 3 / 255f);
        int r = Math.round(Color.red(base) + (Color.red(c) - Color.red(base)) * t);
        int g = Math.round(Color.green(base) + (Color.green(c) - Color.green(base)) * t);
        int bl = Math.round(Color.blue(base) + (Color.blue(c) - Color.blue(base)) * t);
        return Color.rgb(r, g, bl);
    }

    /**
     * A radial fill from the colour out to the same RGB at zero alpha, so the glow fades without
     * darkening its edge. cx and cy are fractions of the drawable's bounds.
     */
    private static GradientDrawable radial(int color, float cx, float cy, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        int transparent = color & 0xFFFFFF;
        d.setColors(new int[]{color, transparent});
        d.setGradientCenter(cx, cy);
        d.setGradientRadius(radius);
        return d;
    }

    /**
     * Tears down every tile and icon and lays the grid out again from appList, the inputs and the
     * quick list. Focus is blocked during the rebuild and then restored to focusedKey, or to the
     * app now sitting where a removed one was.
     */
    private void buildTiles() {
        final String focused = focusedKey;
        // before is the focused app's old index, or −1 when focus was not on an app tile.
        int before = rowApps.indexOf(focused);
        // Block focus while the grid is torn down and rebuilt.
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Each tile sits in a wrapper frame, so the wrapper is removed from root, taking any
        // caption with it.
        for (View old : tiles) {
            View wrap = (View) old.getParent();
            ((ViewGroup) wrap.getParent()).removeView(wrap);
        }
        tiles.clear();
        rowApps.clear();
        // A rebuild cancels any move in progress and hides its hint.
        movingKey = null;
        moveHint.setVisibility(View.GONE);

        PackageManager pm = getPackageManager();
        int edge = px(MARGIN);
        int gap = px(GAP);
        int screenW = getResources().getDisplayMetrics().widthPixels;
        // At 1920 wide and scale 1: (1920 − 192 − 216) / 7 = 216 px wide, and 216·9/16 = 121 px
        // tall.
        int tileWidth = (screenW - 2 * edge - 6 * gap) / PER_ROW;
        int tileHeight = tileWidth * 9 / 16;
        tileW = tileWidth;
        tileH = tileHeight;

        List<String> favorites = appList(pm);
        // Add a Play Store tile to the fixed row when it is not already pinned.
        boolean showStore = !favorites.contains(PLAY_STORE)
                && launchIntent(pm, PLAY_STORE) != null;
        int appCount = 0;
        for (String pkg : favorites) if (launchIntent(pm, pkg) != null) appCount++;
        appCount += PER_ROW; // rounds up to whole rows of seven
        // App rows grow upward from a fixed start; the fixed row sits right below them.
        int pitch = px(ROW_STEP);
        // This is a ceiling division with a minimum of one: 9 apps give appCount 16 and (16 − 1) /
        // 7 = 2 rows, while 0 apps give 7 and still 1 row.
        int rows = Math.max(1, (appCount - 1) / PER_ROW);
        // At scale 1 one row starts at 604; two rows start at 604 − 224 = 380, which GRID_MIN_TOP
        // raises to 400.
        gridTop = Math.max(px(GRID_MIN_TOP), px(ROW1_TOP) - (rows - 1) * pitch);
        // bottomY is the top of the fixed row, one pitch below the last app row.
        int bottomY = gridTop + rows * pitch;
        // The move hint sits above the first row.
        FrameLayout.LayoutParams hint = (FrameLayout.LayoutParams) moveHint.getLayoutParams();
        hint.topMargin = gridTop - px(64);
        // The minimum height lets the ScrollView reach the fixed row with 96 design pixels spare
        // below it.
        root.setMinimumHeight(bottomY + tileHeight + px(96));

        // slot counts only launchable apps, so the gaps left by unlaunchable ones close up.
        int slot = 0;
        for (String pkg : favorites) {
            Intent intent = launchIntent(pm, pkg);
            if (intent == null) continue; // not launchable, no tile
            int position = slot++;
            Drawable banner = null;
            try {
                // The activity banner is tried first, then the application banner; a tile with
                // neither shows the app icon and its label instead.
                banner = pm.getActivityBanner(intent);
                if (banner == null) banner = pm.getApplicationBanner(pkg);
            } catch (Exception ignored) { }
            String name;
            try { name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(); }
            catch (Exception e) { name = pkg; }
            Drawable fallback = null;
            if (banner == null) {
                try { fallback = pm.getApplicationIcon(pkg); } catch (Exception ignored) { }
            }
            // rowApps is filled in slot order before addTile runs, because addTile checks rowApps
            // to decide whether the tile can be edited.
            rowApps.add(pkg);
            addTile(root, pkg, name, banner, null, fallback,
                    gridX(position), gridY(position), tileWidth, tileHeight);
        }

        int slotAt = 0;
        if (showStore) {
            // The store tile is keyed by its package but is not in rowApps, so it launches without
            // edit menus.
            addTile(root, PLAY_STORE, L("Play Store", "متجر Play"), null, LineIcon.PLAY, null,
                    mx(edge + slotAt++ * (tileWidth + gap), tileWidth), bottomY, tileWidth, tileHeight);
        }
        // HDMI sources take the next slots of the fixed row, at most five with the store.
        List<TvInputInfo> hdmi = hdmiInputs();
        // Store, inputs, settings and add share the fixed row of seven: with the store there is
        // room for four inputs, which is also the MAX_INPUTS cap.
        int capacity = 5 - (showStore ? 1 : 0);
        if (hdmi.size() > capacity) hdmi = hdmi.subList(0, capacity);
        for (TvInputInfo input : hdmi) {
            addTile(root, input.getId(), inputLabel(input), null, LineIcon.HDMI, null,
                    mx(edge + slotAt++ * (tileWidth + gap), tileWidth), bottomY, tileWidth, tileHeight);
        }
        addTile(root, "settings", Strings.t("Settings"), null, LineIcon.SETTINGS, null,
                mx(edge + slotAt++ * (tileWidth + gap), tileWidth), bottomY, tileWidth, tileHeight);
        addTile(root, ADD, Strings.t("Add app"), null, LineIcon.PLUS, null,
                mx(edge + slotAt++ * (tileWidth + gap), tileWidth), bottomY, tileWidth, tileHeight);

        // Quick settings icons, then the phone remote and the network indicator,
        // laid out so the row ends at the right edge.
        List<Integer> picks = quickList();
        int quickW = px(ICON_BUTTON);
        int perIcon = quickW + px(ICON_GAP);
        // The right edge is pushed out by half the gap between button and glyph so the last glyph,
        // not its circle, lines up with the tile margin: at scale 1, 1920 − 96 + 16 = 1840.
        int rightEdge = screenW - edge + (quickW - px(ICON_SIZE)) / 2;
        // Quick icons, the remote and the network button are placed left to right ending at
        // rightEdge. With two quick icons, x = 1840 − 4·72 − 3·12 = 1516, and the fourth button
        // ends at 1516 + 3·84 + 72 = 1840.
        int x = rightEdge - (picks.size() + 2) * quickW - (picks.size() + 1) * px(ICON_GAP);
        for (int choice : picks) {
            addIcon(QUICK + QUICK_NAMES[choice], Strings.t(QUICK_LABELS[choice]),
                    new LineIcon(QUICK_ICONS[choice]), x);
            x += perIcon;
        }
        addIcon(REMOTE, L("Phone remote", "ريموت الجوال"),
                new LineIcon(LineIcon.PHONE), x);
        x += perIcon;
        netIcon = addIcon(NETWORK, Strings.t("Network"), null, x);
        // The new icon starts empty, so the cached state is reset and refreshNetwork draws it
        // immediately.
        netState = -1;
        refreshNetwork();

        // Re-enable focus and restore it; if the focused app is gone, focus the tile
        // now at its position.
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // If the focused app vanished, the tile now at its old index takes focus: app 3 removed
        // from four leaves three, so index min(3, 2) = 2. An empty row falls to the add tile; a
        // non-app key is restored as is.
        String target = before >= 0 && !rowApps.contains(focused)
                ? (rowApps.isEmpty() ? ADD
                : rowApps.get(Math.min(before, rowApps.size() - 1))) : focused;
        View chosen = null;
        // If no tag matches, nothing is focused here and onResume later focuses the first tile.
        for (View t : tiles) if (t.getTag().equals(target)) chosen = t;
        if (chosen != null) chosen.requestFocus();
    }

    /**
     * Builds one tile: a rounded card skinned by the look, showing either banner art or a glyph or
     * icon above a label, plus a sheen, a focus caption for banner tiles, and focus, click and key
     * handling. It goes into a wrapper slot at (x, y) and joins tiles in call order.
     */
    private void addTile(ViewGroup parent, final String key, String label,
                         Drawable banner, int[] iconGlyph, Drawable appIcon,
                         int x, int y, final int width, int height) {
        FrameLayout card = new FrameLayout(this);
        final GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(RADIUS));
        // Tile skin from the chosen look.
        String look = look();
        // Tinted counts as crystal too, so the crystal branches below also handle it unless tinted
        // is checked first.
        final boolean tinted = "tinted".equals(look);
        final boolean crystal = "crystal".equals(look) || tinted;
        final boolean dark = "dark".equals(look);
        // True for the default look; banner art is recoloured for every other look.
        final boolean light = !crystal && !dark;
        // rest and lit are the card fill at rest and on focus; lift tweens between them.
        int rest;
        int lit;
        if (banner != null) {
            // Banner art is cover-scaled into a bitmap the size of the tile.
            Drawable icon = fit(banner, width, height);
            // Only bitmap banners can be recoloured; if Looks fails, the fitted banner is kept as
            // is.
            if (icon instanceof BitmapDrawable && !light) {
                try {
                    Bitmap src = ((BitmapDrawable) icon).getBitmap();
                    icon = new BitmapDrawable(getResources(),
                            tinted ? Looks.tinted(src)
                                    : crystal ? Looks.crystal(src) : Looks.dark(src));
                } catch (Throwable ignored) { }
            }
            if (tinted) {
                rest = Looks.tintTile(false); lit = Looks.tintTile(true);
                bg.setStroke(Math.max(1, px(2)), Looks.tintEdge());
            } else if (crystal) {
                rest = Looks.tune(0x2EFFFFFF); lit = Looks.tune(0x5CFFFFFF);
                bg.setStroke(Math.max(1, px(2)), 0x4DFFFFFF);
            } else if (dark) {
                // In the dark look rest equals lit, so the focus tween animates only the corner
                // radius.
                rest = 0xFF0B111C; lit = 0xFF0B111C; bg.setStroke(Math.max(1, px(2)), 0x2EFFFFFF);
            } else {
                rest = 0xFF141C28; lit = 0xFF141C28;
            }
            bg.setColor(rest);
            ImageView art = new ImageView(this);
            art.setImageDrawable(icon);
            card.addView(art, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            // Glyph and icon tiles: light gets a pale opaque card, dark a deep translucent one,
            // and crystal a faint white glass with an outline.
            if (tinted) {
                rest = Looks.tintTile(false); lit = Looks.tintTile(true);
                bg.setStroke(Math.max(1, px(2)), Looks.tintEdge());
            } else if (light) {
                rest = 0xEBF4F7FB; lit = 0xFFFFFFFF;
            } else if (dark) {
                rest = Looks.tune(0xC70A111D); lit = Looks.tune(0xF21B2A44);
                bg.setStroke(Math.max(1, px(2)), 0x2EFFFFFF);
            } else {
                rest = Looks.tune(0x29FFFFFF);
                lit = Looks.tune(0x52FFFFFF);
                bg.setStroke(Math.max(1, px(2)), 0x40FFFFFF);
            }
            bg.setColor(rest);
            // Glyph or app icon above the label.
            LinearLayout stack = new LinearLayout(this);
            stack.setOrientation(LinearLayout.VERTICAL);
            stack.setGravity(Gravity.CENTER);
            ImageView glyph = new ImageView(this);
            // Line glyphs are drawn at 44 design pixels and app icons at 64.
            int glyphSize = px(iconGlyph != null ? 44 : 64);
            if (iconGlyph != null) {
                glyph.setImageDrawable(new LineIcon(iconGlyph));
                // Glyphs are tinted dark on the light card and in the tint ink on tinted cards,
                // and left unfiltered otherwise.
                if (light) glyph.setColorFilter(0xFF1C2230);
                else if (tinted) glyph.setColorFilter(Looks.tintInk());
            } else if (appIcon != null) {
                Drawable icon = fit(appIcon, glyphSize, glyphSize);
                if (tinted && icon instanceof BitmapDrawable) {
                    try {
                        icon = new BitmapDrawable(getResources(),
                                Looks.tinted(((BitmapDrawable) icon).getBitmap()));
                    } catch (Throwable ignored) { }
                }
                glyph.setImageDrawable(icon);
            }
            stack.addView(glyph, new LinearLayout.LayoutParams(glyphSize, glyphSize));
            // The label keeps the ink's RGB at alpha 0xE0 on tinted cards, reads dark on light
            // cards and white otherwise.
            android.widget.TextView labelView = text(px(24),
                    light ? 0xF01C2230 : tinted ? 0xE0000000 | (Looks.tintInk() & 0xFFFFFF)
                            : 0xE0FFFFFF, regular);
            labelView.setText(label);
            labelView.setSingleLine(true);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            labelView.setGravity(Gravity.CENTER);
            labelView.setPadding(px(16), 0, px(16), 0);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = px(12);
            stack.addView(labelView, labelParams);
            card.addView(stack, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        card.setBackground(bg);
        // Clipping to the rounded background keeps the banner art and the sliding sheen inside the
        // corners.
        card.setClipToOutline(true);
        // A soft tilted streak that shine() sweeps across the tile on focus; hidden at rest.
        final android.view.View sheen = new android.view.View(this);
        // White fading to clear on both sides, so the streak has soft edges.
        sheen.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00FFFFFF, 0x4DFFFFFF, 0x00FFFFFF}));
        sheen.setVisibility(View.INVISIBLE);
        // The tilt is mirrored under Arabic, matching the sweep direction in shine.
        sheen.setRotation(RTL ? -16f : 16f);
        // 0.42 of the tile wide and twice its height, so the tilted streak still crosses the card
        // from top to bottom.
        card.addView(sheen, new FrameLayout.LayoutParams(Math.round(width * 0.42f), height * 2,
                Gravity.CENTER_VERTICAL));
        card.setFocusable(true);
        // The key doubles as the tag that tile(), focus restore and the move code look up.
        card.setTag(key);

        // On focus the caption rises into place beneath its tile.
        final float rise = px(12);
        // Banner tiles get a caption that floats below the tile only on focus;
        // other tiles carry their label inside the card.
        final android.widget.TextView caption = banner == null ? null
                : text(px(24), 0xFFFFFFFF, regular);
        // Captions start invisible and appear only while the tile has focus.
        if (caption != null) {
            caption.setText(label);
            caption.setGravity(Gravity.CENTER_HORIZONTAL);
            caption.setVisibility(View.INVISIBLE);
        }

        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // focusedKey is updated on every focus so a later rebuild can restore it.
                if (hasFocus) { focusedKey = key; parallax(v); shine(sheen, width); }
                // Grow and lift on focus, settle back on blur.
                lift(v, bg, hasFocus, rest, lit, px(RADIUS), px(RADIUS + RADIUS_UP));
                if (caption != null) {
                    // Cancelling also drops a pending hide action, since an end action runs only
                    // when its animation finishes normally, so refocusing during the fade-out
                    // keeps the caption visible.
                    caption.animate().cancel();
                    if (hasFocus) {
                        caption.setVisibility(View.VISIBLE);
                        caption.setAlpha(0f);
                        caption.setTranslationY(rise);
                        caption.animate().alpha(1f).translationY(0f).setDuration(360)
                                .setInterpolator(FOCUS_EASE).start();
                    } else {
                        caption.animate().alpha(0f).setDuration(90)
                                .withEndAction(new Runnable() {
                                    @Override public void run() { caption.setVisibility(View.INVISIBLE); }
                                })
                                .start();
                    }
                }
            }
        });
        // True only for app tiles, because buildTiles adds the package to rowApps before calling
        // addTile.
        final boolean editable = rowApps.contains(key);
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { open(key); }
        });
        // A touch long press opens the same edit menu that MENU and a held OK open on the remote.
        if (editable) {
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) { showEditMenu(key); return true; }
            });
        }

        // One menu trigger per tile: the MENU key, or a held OK. Tiles without a menu
        // only launch.
        final Runnable menu = editable ? new Runnable() {
            @Override public void run() { showEditMenu(key); }
        } : isInput(key) ? new Runnable() {
            @Override public void run() { showInputMenu(key); }
        } : ADD.equals(key) && !hiddenInputs().isEmpty() ? new Runnable() {
            @Override public void run() { showHiddenInputs(); }
        } : null;
        // The menu runnable is chosen once per tile: the edit menu for apps, the input menu for
        // inputs, and the hidden-inputs list for the add tile when any input is hidden. Other
        // tiles have no menu and only launch.
        card.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int code, KeyEvent event) {
                boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER
                        || code == KeyEvent.KEYCODE_ENTER
                        || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
                boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
                // While this tile is being moved, every key goes to moveKey, including OK, Back
                // and MENU.
                if (key.equals(movingKey)) return moveKey(key, code, ok, down);
                // MENU opens on key-up and both halves are consumed, so the key-down is not
                // handled elsewhere.
                if (menu != null && code == KeyEvent.KEYCODE_MENU) {
                    if (!down) menu.run();
                    return true;
                }
                // Non-OK keys, such as the arrows, go on to normal focus navigation.
                if (!ok) return false;
                if (down) {
                    // The first down starts a press and records where it began; repeats are
                    // checked for a hold.
                    if (event.getRepeatCount() == 0) {
                        longPressed = false;
                        okDownKey = key;
                    } else if (menu != null && !longPressed
                            && (event.isLongPress() || event.getEventTime() - event.getDownTime()
                                    >= ViewConfiguration.getLongPressTimeout())) {
                        // A real hold opens the menu right away, before release.
                        longPressed = true;
                        menu.run();
                    }
                    // Every OK key-down is consumed, so the click listener never fires from the
                    // remote; launching happens on key-up below.
                    return true;
                }
                // A short press that began on this tile and was not canceled launches.
                boolean launched = key.equals(okDownKey) && !event.isCanceled();
                okDownKey = null;
                // A press that began elsewhere, was cancelled, or already opened a menu launches
                // nothing; okDownKey is cleared either way.
                if (launched && !longPressed) open(key);
                return true;
            }
        });

        FrameLayout slot = new FrameLayout(this);
        slot.setClipChildren(false);
        // The slot does not clip, so the scaled card and its caption can extend past the slot
        // bounds.
        slot.addView(card, new FrameLayout.LayoutParams(width, height));
        if (caption != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // The caption sits 22 design pixels below the tile.
            lp.topMargin = px(22) + height;
            slot.addView(caption, lp);
        }
        parent.addView(slot, at(x, y, width, FrameLayout.LayoutParams.WRAP_CONTENT));
        // tiles keeps creation order: app tiles, fixed row, then the icon buttons.
        tiles.add(card);
    }

    /**
     * May throw so icon loaders can call PackageManager directly; panel catches the error and
     * shows the row without an icon.
     */
    interface Icon { Drawable at(int index) throws Exception; }

    /**
     * Scales the view to 1.10 and raises it 26 design pixels in z on focus, then tweens its fill
     * and corners; blur reverses both.
     */
    private void lift(View v, GradientDrawable bg, boolean on,
                      int restFill, int focusFill, int restRadius, int focusRadius) {
        v.animate().cancel();
        // The animation runs on a hardware layer, and translationZ raises the view so its shadow
        // grows.
        v.animate().scaleX(on ? 1.10f : 1f).scaleY(on ? 1.10f : 1f).translationZ(on ? px(26) : 0f)
                .setDuration(FOCUS_MS).setInterpolator(FOCUS_EASE)
                .withLayer().start();
        tween(v, bg, on, restFill, focusFill, restRadius, focusRadius);
    }

    /**
     * Animates the background's fill and corner radius in one 0..1 animator, keyed per view in
     * lifts so a new focus change cancels the old tween before starting.
     */
    private void tween(View v, GradientDrawable bg, boolean on,
                       int restFill, int focusFill, int restRadius, int focusRadius) {
        if (bg == null) return;
        ValueAnimator prev = lifts.remove(v);
        if (prev != null) prev.cancel();
        // Focus runs rest → focus and blur runs focus → rest.
        final int fillFrom = on ? restFill : focusFill, fillTo = on ? focusFill : restFill;
        final int radiusFrom = on ? restRadius : focusRadius, radiusTo = on ? focusRadius : restRadius;
        // With nothing to change, the tween is skipped, as for dark banner tiles whose fill and
        // radius are equal.
        if (fillFrom == fillTo && radiusFrom == radiusTo) return;
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(FOCUS_MS);
        anim.setInterpolator(FOCUS_EASE);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                float f = (float) a.getAnimatedValue();
                if (fillFrom != fillTo) bg.setColor(blend(fillFrom, fillTo, f));
                if (radiusFrom != radiusTo) bg.setCornerRadius(radiusFrom + (radiusTo - radiusFrom) * f);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            // A newer tween may already sit in lifts for this view, so an entry is removed only if
            // it is still this animator.
            public void onAnimationEnd(Animator an) { if (lifts.get(v) == anim) lifts.remove(v); }
        });
        lifts.put(v, anim);
        anim.start();
    }

    /**
     * Interpolates each ARGB channel on its own: 0xFF000000 to 0xFFFFFFFF at 0.5 gives 0xFF808080,
     * since 127.5 rounds to 128.
     */
    private static int blend(int a, int b, float f) {
        return (channel(a, b, 24, f) << 24) | (channel(a, b, 16, f) << 16)
                | (channel(a, b, 8, f) << 8) | channel(a, b, 0, f);
    }
    private static int channel(int a, int b, int shift, float f) {
        // The unsigned shift keeps the alpha channel from sign-extending.
        int ca = (a >>> shift) & 0xff, cb = (b >>> shift) & 0xff;
        return Math.round(ca + (cb - ca) * f);
    }

    /**
     * A round focusable icon button at x in the top row, with its own transparent-to-white fill on
     * focus. It returns the inner ImageView so the network icon can be redrawn later.
     */
    private ImageView addIcon(final String key, String desc, Drawable icon, int x) {
        final int size = px(ICON_BUTTON), inner = px(ICON_SIZE);
        final FrameLayout circle = new FrameLayout(this);
        final GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x00000000);
        circle.setBackground(bg);
        final ImageView iv = new ImageView(this);
        iv.setImageDrawable(icon);
        circle.addView(iv, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
        circle.setFocusable(true);
        circle.setTag(key);
        circle.setContentDescription(desc);
        circle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                if (focused) { focusedKey = key; parallax(v); }
                // Radius stays 0 in both states; on an oval the radius has no effect, so only the
                // fill animates.
                lift(v, bg, focused, 0x00000000, 0x38FFFFFF, 0, 0);
            }
        });
        circle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { open(key); }
        });
        final FrameLayout wrap = new FrameLayout(this);
        wrap.setClipChildren(false);
        wrap.addView(circle, new FrameLayout.LayoutParams(size, size));
        // x is measured for a left-to-right layout; mx mirrors it under Arabic.
        root.addView(wrap, at(mx(x, size), px(ICON_TOP), size, size));
        // Icons share tiles with the grid, so focus restore, tile lookup and the entrance cover
        // them too.
        tiles.add(circle);
        return iv;
    }

    /**
     * Routes a key: the add tile, settings, inputs (keys containing '/'), the phone remote, the
     * network button and quick settings each have their own handler; anything else is treated as a
     * package and launched.
     */
    private void open(String key) {
        if (ADD.equals(key)) { showAddMenu(-1); return; }
        if ("settings".equals(key)) {
            showSettings();
            return;
        }
        if (isInput(key)) { openInput(key); return; }
        if (REMOTE.equals(key)) { systems().webRemote(); return; }
        if (NETWORK.equals(key)) { openNetworkSettings(); return; }
        if (key.startsWith(QUICK)) { openQuick(key.substring(QUICK.length())); return; }
        final PackageManager pm = getPackageManager();
        Intent launch = launchIntent(pm, key);
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The tile is found by key so the launch can pop it and animate from its bounds.
        final View from = tile(key);
        Bundle opts = null;
        // A view with no width has not been laid out yet, so it is launched without the pop and
        // the scale-up animation.
        if (from != null && from.getWidth() > 0) {
            // The tile pops to 1.17, then settles back to 1.10 if it still has focus, or to 1
            // otherwise.
            from.animate().scaleX(1.17f).scaleY(1.17f).setStartDelay(0).setDuration(120)
                    .setInterpolator(FOCUS_EASE).withLayer().withEndAction(new Runnable() {
                public void run() { from.animate().scaleX(from.hasFocus() ? 1.10f : 1f).scaleY(from.hasFocus() ? 1.10f : 1f)
                        .setDuration(260).setInterpolator(FOCUS_EASE).start(); }
            }).start();
            try {
                // The new activity grows out of the tile's on-screen rectangle.
                opts = ActivityOptions.makeScaleUpAnimation(from, 0, 0, from.getWidth(), from.getHeight()).toBundle();
            } catch (Exception ignored) { }
        }
        try { startActivity(launch, opts); } catch (Exception ignored) { }
    }

    /**
     * Builds a passthrough channel URI for the input and tries, in order, the default handler if
     * it belongs to INPUT_PLAYER, each LIVE_TV activity that resolves, and finally the plain
     * implicit intent. The first that starts wins.
     */
    private void openInput(String inputId) {
        Intent input = new Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(inputId));
        List<Intent> players = new ArrayList<>();
        ResolveInfo def = getPackageManager().resolveActivity(input, PackageManager.MATCH_DEFAULT_ONLY);
        if (def != null && def.activityInfo != null && INPUT_PLAYER.equals(def.activityInfo.packageName))
            players.add(new Intent(input).setClassName(INPUT_PLAYER, def.activityInfo.name));
        for (String[] p : LIVE_TV) {
            Intent tv = new Intent(input).setClassName(p[0], p[1]);
            if (tv.resolveActivity(getPackageManager()) != null) players.add(tv);
        }
        players.add(input);
        for (Intent i : players) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failed start moves on to the next candidate; if all fail, nothing happens.
            try { startActivity(i); return; } catch (Exception ignored) { }
        }
    }

    /**
     * "Sound, picture sound wifi" gives [1, 2]: tokens are lower-cased, the repeated "sound" and
     * the unknown "wifi" are skipped, and a name stays only if quickIntents finds a screen for it.
     */
    private List<Integer> quickList() {
        List<Integer> ids = new ArrayList<>();
        String saved = getSharedPreferences(PREFS, MODE_PRIVATE).getString("quick", null);
        if (saved == null) return ids;
        for (String token : saved.split("[,\\s]+")) {
            int i = Arrays.asList(QUICK_NAMES).indexOf(token.toLowerCase(Locale.ROOT));
            if (i < 0 || ids.contains(i)) continue;
            if (!quickIntents(QUICK_NAMES[i]).isEmpty()) ids.add(i);
        }
        return ids;
    }

    // 0 = offline, 1..3 = Wi-Fi signal bars, 4 = any other link
    private int networkState() {
        // Maps the active network to 0 (offline), 1..3 (Wi-Fi bars) or 4 (any other link). Any
        // exception counts as offline.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return OFFLINE;
        try {
            int rssi;
            if (Build.VERSION.SDK_INT >= 23) {
                NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (c == null) return OFFLINE;
                // Any active network without a Wi-Fi transport shows as the wired icon.
                if (!c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return ETHERNET;
                // Signal strength on the capabilities object exists from API 29; earlier versions
                // fall back to WifiManager below.
                rssi = Build.VERSION.SDK_INT >= 29 ? c.getSignalStrength() : Integer.MIN_VALUE;
            } else {
                @SuppressWarnings("deprecation") NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null || !ni.isConnected()) return OFFLINE;
                if (ni.getType() != ConnectivityManager.TYPE_WIFI) return ETHERNET;
                rssi = Integer.MIN_VALUE;
            }
            // WifiManager's RSSI is the fallback; if it cannot be read either, MIN_VALUE maps to
            // the lowest level, shown as one bar.
            if (rssi == Integer.MIN_VALUE) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wm != null && wm.getConnectionInfo() != null) rssi = wm.getConnectionInfo().getRssi();
            }
            // calculateSignalLevel with 3 levels returns 0..2, so the state is 1..3.
            return 1 + WifiManager.calculateSignalLevel(rssi, 3);
        } catch (Exception ignored) { }
        return OFFLINE;
    }

    /**
     * Redraws only when the state changed. Wi-Fi states stack the bar glyph over a faint full fan,
     * offline uses a slash, and the wrapper's content description is updated to match.
     */
    private void refreshNetwork() {
        if (netIcon == null) return;
        int state = networkState();
        if (state == netState) return;
        netState = state;
        if (state == ETHERNET) netIcon.setImageDrawable(new LineIcon(LineIcon.ETHERNET));
        else {
            LineIcon ghost = new LineIcon(LineIcon.WIFI);
            // 71 of 255 alpha makes the full fan a faint backdrop for the bars.
            ghost.setAlpha(71);
            int[] bars = state == OFFLINE ? LineIcon.SLASH : state == 1 ? LineIcon.WIFI_1
                    : state == 2 ? LineIcon.WIFI_2 : LineIcon.WIFI;
            netIcon.setImageDrawable(new LayerDrawable(new Drawable[]{ghost, new LineIcon(bars)}));
        }
        ((View) netIcon.getParent()).setContentDescription(state == OFFLINE ? Strings.t("Offline")
                : state == ETHERNET ? "Ethernet" : "Wi-Fi");
    }

    private String wifiSummary() {
        // A failure gives null, which leaves the Wi-Fi row in Settings without a summary.
        try { return WifiScreen.summary(this, RTL); }
        catch (Exception ignored) { return null; }
    }
    private void showWifi() {
        // Falls back to the system Wi-Fi settings if the custom screen cannot be built or shown.
        try { new WifiScreen(this, scale, RTL, "dark".equals(look()), regular, semibold).show(); }
        catch (Exception e) { openAction(Settings.ACTION_WIFI_SETTINGS); }
    }

    /**
     * With wallpaper_follows on, the dark look selects wallpaper 1 and every other look wallpaper
     * 0; a mismatch is stored and shown, and that path returns early. Otherwise the scene reloads
     * its variant for the current wallpaper and fades in if it changed.
     */
    private void applyLook() {
        if (scene == null) return;
        if (wallpaperFollowsLook()) {
            int night = "dark".equals(look()) ? 1 : 0;
            if (night != wallpaper()) {
                prefs().edit().putString("wallpaper", WALLPAPER_NAMES[night]).apply();
                showWallpaper(night);
                return;
            }
        }
        // had is false on the very first load, so the first image appears without the fade.
        boolean had = scene.back.getDrawable() != null;
        boolean changed = scene.load(sceneVariant(wallpaper()));
        if (timeView != null) timeView.setNight(nightClock(wallpaper()));
        // The fade plays only for a visible scene that already had an image and really changed.
        if (changed && had && root != null && root.isAttachedToWindow()
                && scene.back.getVisibility() == View.VISIBLE) {
            for (View v : new View[]{scene.back, scene.front}) {
                v.setAlpha(0f);
                v.animate().alpha(1f).setStartDelay(0).setDuration(700).setInterpolator(Scene.EASE).start();
            }
        }
    }

    private void openNetworkSettings() {
        // With Wi-Fi available and no wired link, the in-app Wi-Fi screen opens; otherwise system
        // screens are tried from the most specific to general settings.
        if (getSystemService(WIFI_SERVICE) != null && networkState() != ETHERNET) { showWifi(); return; }
        for (String a : new String[]{Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS}) {
            try { startActivity(new Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
            catch (Exception ignored) { }
        }
    }

    /**
     * Lists the screens for a quick setting in order of preference: for sound and picture, a
     * vendor settings-window service under two packages first, then the standard settings action.
     * Only entries that resolve are kept; an unknown name gives an empty list.
     */
    private List<Intent> quickIntents(String which) {
        List<Intent> out = new ArrayList<>();
        String windowType = which.equals("sound") ? "SoundPreset" : which.equals("picture") ? "picture" : null;
        if (windowType != null) {
            for (String tv : new String[]{"com.tcl.settings", "com.android.tv.settings"}) {
                out.add(new Intent(TCL_SHOW_WINDOW)
                        .setClassName(tv, "com.tcl.settings.ShowWindowService")
                        .putExtra("Type", windowType));
            }
        }
        switch (which) {
            case "bluetooth":
                out.add(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                out.add(new Intent("com.google.android.intent.action.CONNECT_INPUT"));
                break;
            case "sound": out.add(new Intent(Settings.ACTION_SOUND_SETTINGS)); break;
            case "picture": out.add(new Intent(Settings.ACTION_DISPLAY_SETTINGS)); break;
            default: return out;
        }
        PackageManager pm = getPackageManager();
        List<Intent> valid = new ArrayList<>();
        for (Intent i : out) {
            // The window entries are services and are resolved as such; the rest are activities.
            boolean ok = TCL_SHOW_WINDOW.equals(i.getAction())
                    ? pm.resolveService(i, 0) != null
                    : i.resolveActivity(pm) != null;
            if (ok) valid.add(i);
        }
        return valid;
    }

    /**
     * Starts the first candidate that does not throw and reports whether anything started.
     */
    private boolean openQuick(String which) {
        for (Intent i : quickIntents(which)) {
            try {
                if (TCL_SHOW_WINDOW.equals(i.getAction())) startService(i);
                else startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception ignored) { }
        }
        return false;
    }

    /**
     * Picture settings first, then the platform display-and-sound screen if it resolves, then
     * general settings.
     */
    private void openBrightness() {
        if (openQuick("picture")) return;
        Intent i = new Intent().setClassName(TV_DISPLAY_SOUND[0], TV_DISPLAY_SOUND[1]);
        if (i.resolveActivity(getPackageManager()) != null) {
            try { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; } catch (Exception ignored) { }
        }
        openTvSettings();
    }

    /**
     * Tries each action in turn and falls back to general settings when none starts.
     */
    private void openAction(String... actions) {
        for (String a : actions) {
            try { startActivity(new Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
            catch (Exception ignored) { }
        }
        openTvSettings();
    }

    private void openTvSettings() {
        try { startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception ignored) { }
    }

    private void panel(String title, List<String> items, Pick done) { panel(title, items, null, 0, -1, null, done); }

    /**
     * Builds a CrystalPanel with one row per item and an optional icon per row. A non-null live
     * Pick previews each focused row and gets the preselected index back on cancel; selected −1
     * focuses the first row without marking one.
     */
    private void panel(String title, List<String> items, Icon icon, int iconPx, int selected, Pick live, Pick done) {
        CrystalPanel panel = new CrystalPanel(this, title, scale, RTL, "dark".equals(look()),
                regular, semibold, live != null, iconPx > 0 ? iconPx : px(40));
        List<CrystalPanel.Item> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Drawable d = null;
            // An icon that fails to load leaves its row without one.
            if (icon != null) { try { d = icon.at(i); } catch (Exception ignored) { } }
            final int which = i;
            rows.add(new CrystalPanel.Item(items.get(i), null, d, true,
                    new Runnable() { public void run() { done.at(which); } }));
        }
        if (live != null) {
            panel.onFocus(new CrystalPanel.Focus() {
                public void at(int index) { live.at(index); }
            });
            panel.onCancel(new Runnable() {
                public void run() { live.at(selected); }
            });
        }
        panel.setItems(rows, Math.max(0, selected));
        panel.show();
    }

    private void frost(Window w, boolean blurBehind) {
        if (Build.VERSION.SDK_INT < 31) return;
        try {
            w.setBackgroundBlurRadius(px(70));
            if (blurBehind) {
                w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.setBlurBehindRadius(px(28));
                w.setAttributes(lp);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Builds radio-button icons: an outlined ring for each row, and for the selected row a filled
     * ring with a white dot inset 9 design pixels.
     */
    private Icon radio(final int selected) {
        return new Icon() {
            public Drawable at(int i) {
                GradientDrawable ring = new GradientDrawable();
                ring.setShape(GradientDrawable.OVAL);
                ring.setColor(i == selected ? 0x40FFFFFF : 0x00000000);
                ring.setStroke(Math.max(1, px(3)), i == selected ? 0xFFFFFFFF : 0x80FFFFFF);
                if (i != selected) return ring;
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(0xFFFFFFFF);
                LayerDrawable chosen = new LayerDrawable(new Drawable[]{ring, dot});
                int inset = px(9);
                chosen.setLayerInset(1, inset, inset, inset, inset);
                return chosen;
            }
        };
    }

    /**
     * A single-choice list with radio icons whose selected row is preselected and focused.
     */
    private void choose(String title, String[] items, int selected, final Pick done) {
        panel(title, Arrays.asList(items), radio(selected), px(30), selected, null, done);
    }

    private String tintName(int color) {
        if (color == 0) color = TINTS[1]; // 0 is treated as the default tint
        for (int i = 0; i < TINTS.length; i++) if (TINTS[i] == color) return RTL ? TINT_NAMES_AR[i] : TINT_NAMES_EN[i];
        return "";
    }

    /**
     * Lists the looks with radio icons plus a toggle for wallpaper_follows. fill rebuilds the rows
     * in the same panel so the toggle can update its own subtitle in place.
     */
    private void showAppearance(final String[] ids, final String[] names, final int cur) {
        final CrystalPanel p = new CrystalPanel(this, L("Appearance", "المظهر"), scale, RTL,
                "dark".equals(look()), regular, semibold, false, px(30));
        final Runnable[] fill = new Runnable[1];
        // An array so the toggle row can move focus to itself before fill rebuilds the list.
        final int[] focusAt = { cur };
        fill[0] = new Runnable() { public void run() {
            java.util.List<CrystalPanel.Item> items = new java.util.ArrayList<CrystalPanel.Item>();
            Icon ic = radio(cur);
            for (int i = 0; i < ids.length; i++) {
                Drawable d = null; try { d = ic.at(i); } catch (Exception ignored) {}
                // Only the tinted row gets a subtitle, the name of the stored tint.
                String sub = "tinted".equals(ids[i]) ? tintName(prefs().getInt("glass_tint", TINTS[1])) : null;
                if ("tinted".equals(ids[i]))
                    items.add(new CrystalPanel.Item(names[i], sub, d, true, new Runnable() {
                        public void run() { // Tinted -> straight into the tint colours, kept in Customize
                            chooseTint(new Runnable() { public void run() {
                                applyLook(); focusedKey = "settings"; buildTiles(); enterTiles(); showCustomize(0); }});
                        }}));
                else { final int idx = i;
                    items.add(new CrystalPanel.Item(names[i], sub, d, true, new Runnable() { public void run() {
                        prefs().edit().putString(PREF_LOOK, ids[idx]).apply();
                        // After a look change the tiles are rebuilt with focus on settings, they
                        // replay their entrance, and Customize reopens at its first row.
                        applyLook(); focusedKey = "settings"; buildTiles(); enterTiles(); showCustomize(0);
                    }}));
                }
            }
            // follows is captured when the rows are built; the toggle writes its opposite and
            // rebuilds, so each press flips it once.
            boolean follows = wallpaperFollowsLook();
            items.add(new CrystalPanel.Item(
                L("Change wallpaper with mode", "تغيير الخلفية مع الوضع"),
                (follows ? L("On", "يعمل") : L("Off", "مغلق"))
                    + "  ·  " + L("Milky Way in Dark, Mountains otherwise",
                        "درب التبانة في الداكن، والجبال في غيره"),
                null, false, new Runnable() { public void run() {
                prefs().edit().putBoolean("wallpaper_follows", !follows).apply();
                if (!follows) applyLook();   // turning ON retunes the wall now
                focusAt[0] = ids.length;     // focus the toggle row after rebuild
                fill[0].run();
            }}));
            p.setItems(items, focusAt[0]);
        }};
        fill[0].run();
        p.show();
    }

    /** System settings screens, styled like Customize — see SystemScreens. */
    private SystemScreens systems() {
        // A fresh SystemScreens is built on every call, so it picks up the current look.
        return new SystemScreens(MainActivity.this, scale, RTL,
                "dark".equals(look()), regular, semibold);
    }


    /**
     * Stores "12", "24" or removes the setting for automatic, then recreates because the clock
     * format is passed only when the clock is built.
     */
    private void chooseTimeFormat() {
        String[] opts = {L("Automatic", "تلقائي"),
                L("12-hour", "١٢ ساعة"), L("24-hour", "٢٤ ساعة")};
        String cur = prefs().getString(PREF_CLOCK, null);
        int sel = "12".equals(cur) ? 1 : "24".equals(cur) ? 2 : 0;
        choose(L("Time format", "نظام الوقت"), opts, sel, new Pick() { public void at(int i) {
            SharedPreferences.Editor e = prefs().edit();
            if (i == 0) e.remove(PREF_CLOCK); else e.putString(PREF_CLOCK, i == 1 ? "12" : "24");
            e.apply(); recreate();
        }});
    }

    /** Tiny helper so the Customize items read clearly. */
    private CrystalPanel.Item item(String title, String sub, Runnable act) {
        // Every row built this way is enabled and has no icon.
        return new CrystalPanel.Item(title, sub, null, true, act);
    }

    // ---- Customize ---------------------------------------------------------
    /**
     * Appearance, Wallpaper, Weather, Clock, cube and Crystal UI clarity — all
     * in one list; focusAt selects the row that gets focus.
     */
    private void showCustomize(int focusAt) {
        // Row order here fixes the indices stored in "reopen_customize" and passed to
        // showCustomize: Appearance 0, Wallpaper 1, Weather 2, Clock 3, thickness 4, numbers 5,
        // cube 6, clarity 7.
        final String[] lookIds = {"light","dark","crystal","tinted"};
        final String[] lookNames = {L("Light", "فاتح"), L("Dark", "داكن"),
                "Crystal UI", L("Tinted", "ملوّن")};
        final String[] clockSt = {"Crystal UI", L("Solid", "عادية")};
        final String[] digSt = {L("English 123", "إنجليزية 123"), L("Arabic ١٢٣", "عربية ١٢٣")};
        final String[] cubeOpts = {L("Show", "يظهر"), L("Hide", "مخفي")};
        final String[] thickNames = {L("Thin", "رفيعة"), L("Medium", "متوسطة"), L("Bold", "عريضة")};
        final String[] clarityNames = {L("Clear", "شفاف"), L("Normal", "عادي"), L("Frosted", "مثلّج")};
        // An unknown stored look maps to row 0, Light.
        final int appAt = Math.max(0, Arrays.asList(lookIds).indexOf(look()));
        final int digAt = arabicDigits() ? 1 : 0;
        final int thickAt = prefs().getInt("clock_weight", 2);      // 0=Thin 1=Medium 2=Bold (default)
        final int clarAt = prefs().getInt("glass_clarity", 1);      // 0=Clear 1=Normal 2=Frosted (default)

        String appSub = lookNames[appAt];
        if ("tinted".equals(look())) appSub += " · " + tintName(prefs().getInt("glass_tint", TINTS[1]));

        java.util.List<CrystalPanel.Item> items = new java.util.ArrayList<CrystalPanel.Item>();
        items.add(item(L("Appearance", "المظهر"), appSub, new Runnable() { public void run() {
            showAppearance(lookIds, lookNames, appAt); }}));
        items.add(item(Strings.t("Wallpaper"), wallpaperLabel(wallpaper()), new Runnable() { public void run() {
            showWallpapers(); }}));
        // Weather — live / off / cloudy / rain / storm.
        final String[] wxNames = {L("Live", "مباشر"), L("Off", "إيقاف"),
                L("Cloudy", "غائم"), L("Rain", "ممطر"), L("Storm", "عاصف")};
        // weatherMode is also the row index in wxNames: 0 Live, 1 Off, 2 Cloudy, 3 Rain, 4 Storm.
        final int wxAt = weatherMode();
        String wxSub = wxNames[wxAt];
        // The live choice shows the last fetched kind once a reading exists.
        if (wxAt == 0 && prefs().getLong("weather_at", 0) > 0)
            wxSub += " · " + weatherName(prefs().getInt("weather_kind", 0));
        items.add(item(L("Weather on wallpaper", "الطقس على الخلفية"), wxSub, new Runnable() { public void run() {
            choose(L("Weather on wallpaper", "الطقس على الخلفية"), wxNames, wxAt, new Pick() { public void at(int i) {
                prefs().edit().putInt("weather_mode", i).apply();
                applyWeather();
                // Returning to live mode fetches now instead of waiting for the tick.
                if (i == 0) refreshWeather(true);
                showCustomize(2);
            }});
        }}));
        items.add(item(L("Clock", "الساعة"), clockSt[clockGlass() ? 0 : 1], new Runnable() { public void run() {
            choose(L("Clock", "الساعة"), clockSt, clockGlass() ? 0 : 1, new Pick() { public void at(int i) {
                // Recreating closes the panel; reopen_customize 3 makes the next onResume reopen
                // Customize at this row after 500 ms, provided setup is done and what's new was
                // seen.
                prefs().edit().putString(PREF_CLOCK_STYLE, i == 0 ? "glass" : "solid").putInt("reopen_customize", 3).apply();
                recreate(); }});
        }}));
        items.add(item(L("Clock thickness", "سماكة الساعة"), thickNames[thickAt], new Runnable() { public void run() {
            choose(L("Clock thickness", "سماكة الساعة"), thickNames, thickAt, new Pick() { public void at(int i) {
                prefs().edit().putInt("clock_weight", i).putInt("reopen_customize", 4).apply(); recreate(); }});
        }}));
        items.add(item(L("Clock numbers", "أرقام الساعة"), digSt[digAt], new Runnable() { public void run() {
            choose(L("Clock numbers", "أرقام الساعة"), digSt, digAt, new Pick() { public void at(int i) {
                prefs().edit().putString(PREF_DIGITS, i == 1 ? "ar" : "en").putInt("reopen_customize", 5).apply(); recreate(); }});
        }}));
        items.add(item(L("Zid AI cube", "مكعب Zid AI"), cubeOpts[cubeOn() ? 0 : 1], new Runnable() { public void run() {
            choose(L("Zid AI cube", "مكعب Zid AI"), cubeOpts, cubeOn() ? 0 : 1, new Pick() { public void at(int i) {
                // The cube is shown or hidden in place, so this row needs no recreate and reopens
                // at its own index, 6.
                prefs().edit().putString(PREF_CUBE, i == 0 ? "on" : "off").apply();
                // Show/hide the cube in place instead of recreating the page.
                if (i == 0) { cube.setVisibility(View.VISIBLE); cube.play();
                    cube.nudge(1f);
                    Scene.enter(cube, px(36), 0.8f, 0L, 900L);
                } else { cube.pause(); cube.setVisibility(View.GONE); }
                showCustomize(6); }});
        }}));
        // Global Crystal UI clarity.
        items.add(item("Crystal UI", clarityNames[clarAt], new Runnable() { public void run() {
            choose("Crystal UI", clarityNames, clarAt, new Pick() { public void at(int i) {
                prefs().edit().putInt("glass_clarity", i).putInt("reopen_customize", 7).apply(); recreate(); }});
        }}));

        CrystalPanel p = new CrystalPanel(this, L("Customize", "التخصيص"),
                scale, RTL, "dark".equals(look()), regular, semibold, false, px(40));
        p.setItems(items, focusAt);
        p.show();
    }

    /** Lets the user pick a tint colour (None excluded), stores it and runs {@code after}. */
    private void chooseTint(final Runnable after) {
        // None is left out, so option i stands for TINTS[i + 1].
        String[] opts = Arrays.copyOfRange(RTL ? TINT_NAMES_AR : TINT_NAMES_EN, 1, TINTS.length);
        int sel = 0;
        // A stored TINTS[3] preselects option 2; an unlisted value leaves option 0 selected.
        for (int i = 1; i < TINTS.length; i++)
            if (TINTS[i] == prefs().getInt("glass_tint", TINTS[1])) sel = i - 1;
        choose(L("Tint colour", "لون التلوين"), opts, sel, new Pick() { public void at(int i) {
            // Picking a tint also switches the look to tinted.
            prefs().edit().putString(PREF_LOOK, "tinted").putInt("glass_tint", TINTS[i + 1]).apply();
            // Looks.tint is read from preferences only in onCreate, so it is updated here for the
            // rebuild that after runs.
            Looks.tint = TINTS[i + 1];
            after.run();
        }});
    }

    /** In-app "what's new" dialog; records that it has been seen. */
    private void showWhatsNew() {
        // Marked as seen before the dialog is built, so onResume does not schedule it again even
        // if showing fails.
        prefs().edit().putString("whats_new", WHATS_NEW).apply();

        final android.app.Dialog dlg = new android.app.Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Kept so a home press in onNewIntent can dismiss it.
        this.whatsNew = dlg;
        android.widget.FrameLayout backdrop = new android.widget.FrameLayout(this);
        backdrop.setBackgroundColor(0xB3040710);
        if (RTL) backdrop.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);

        // Wide card: Pip on one side, what's new on the other.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(px(56), px(48), px(64), px(48));
        card.setBackground(Looks.glass(px(44), 0xEB0B1626,
                0x26FFFFFF, 0x08FFFFFF, 0x47FFFFFF, Math.max(1, px(2))));

        // Left column — speech bubble with Pip below it.
        LinearLayout avatarCol = new LinearLayout(this);
        avatarCol.setOrientation(LinearLayout.VERTICAL);
        avatarCol.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView bubble = new TextView(this);
        bubble.setTypeface(semibold);
        bubble.setTextColor(0xFF0B1A2A);
        // px() values are raw pixels and are not scaled again as sp.
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(26));
        bubble.setLineSpacing(0, 1.12f);
        bubble.setGravity(Gravity.CENTER);
        bubble.setPadding(px(26), px(20), px(26), px(20));
        bubble.setText(L(
                "Hey, I'm Pip! Zid TV just got better. Want to make it yours?",
                "هلا، أنا Pip! صار Zid TV أحلى. تبي تخليه على ذوقك؟"));
        android.graphics.drawable.GradientDrawable bubbleBg =
                new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[] {0xFFEEF7FF, 0xFFBFE0FF});
        bubbleBg.setCornerRadius(px(30));
        bubble.setBackground(bubbleBg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(px(340), ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.bottomMargin = px(22);
        avatarCol.addView(bubble, blp);

        ImageView avatar = new ImageView(this);
        // A missing or unreadable asset leaves the avatar empty, and the rest of the dialog still
        // shows.
        try (java.io.InputStream in = getAssets().open("pip.webp")) {
            avatar.setImageBitmap(android.graphics.BitmapFactory.decodeStream(in));
        } catch (Exception ignored) {}
        avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        avatarCol.addView(avatar, new LinearLayout.LayoutParams(px(260), px(334)));

        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(px(360), ViewGroup.LayoutParams.WRAP_CONTENT);
        card.addView(avatarCol, alp);

        // Right column — the changes.
        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);

        TextView head = new TextView(this);
        head.setTypeface(bold);
        head.setTextColor(0xFFFFFFFF);
        head.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(52));
        head.setText(L("What's new in Zid TV ", "الجديد في Zid TV ")
                + Updater.myVersionName(this));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = px(30);
        copy.addView(head, hlp);

        // Four white rounded squares in a two-by-two grid.
        android.graphics.drawable.Drawable dots = new android.graphics.drawable.Drawable() {
            final android.graphics.Paint p = new android.graphics.Paint(
                    android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(android.graphics.Canvas c) {
                android.graphics.Rect b = getBounds();
                // u is a tenth of the width: at 44 px, u = 4.4 and each square is 3.6u ≈ 15.8 px,
                // placed at u and 5.4u on each axis.
                float u = b.width() / 10f;
                p.setColor(0xFFFFFFFF);
                for (int i = 0; i < 4; i++) {
                    float x = b.left + u * (1 + (i % 2) * 4.4f);
                    float y = b.top + u * (1 + (i / 2) * 4.4f);
                    c.drawRoundRect(x, y, x + u * 3.6f, y + u * 3.6f, u, u, p);
                }
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(android.graphics.ColorFilter f) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
        // featureIcons, colours, featureTitles and featureTexts are parallel arrays indexed together
        // by the loop below. All four must keep the same length and order, or rows mismatch or throw.
        android.graphics.drawable.Drawable[] featureIcons = {
                new LineIcon(LineIcon.PHONE),
                new WeatherIcon(3, false),
                new WeatherIcon(0, true),
                dots,
                new LineIcon(LineIcon.SETTINGS),
        };
        // Background colour of each feature icon tile, by row.
        int[] colours = {0xFF2F7BFF, 0xFF14A3C7, 0xFF3B3F8F, 0xFFFF5FA2, 0xFF8E5CFF};

        String[] featureTitles = {L("Your phone is the remote",
                "جوالك صار الريموت"),
                L("Live weather", "الطقس مباشر"),
                L("Mountains at night", "الجبال في الليل"),
                L("Tinted apps", "تطبيقات ملوّنة"),
                L("Everything in Customize", "كل شي في التخصيص")};
        String[] featureTexts = {L("Scan the code from the phone button up top. Works inside apps, types for you, and sets your own photo as the wallpaper.",
                "امسح الرمز من زر الجوال فوق. يشتغل داخل التطبيقات، يكتب عنك، ويحط صورتك خلفية."),
                L("Clouds, rain and storms show up on the wallpaper, and the weather sits under the date.",
                "الغيوم والمطر والعواصف تطلع على الخلفية، والطقس تحت التاريخ."),
                L("After sunset the mountains turn into a starry night, and wake up again at sunrise.",
                "بعد الغروب تصير الجبال ليل بنجوم وقمر، وترجع نهار مع الشروق."),
                L("Colour your apps and buttons in any shade from Appearance.",
                "لوّن تطبيقاتك وأزرارك بأي لون من المظهر."),
                L("Look, wallpaper, clock, numbers and the cube, all in one place. Home closes any menu.",
                "المظهر والخلفية والساعة والأرقام والمكعب في مكان واحد. وزر الهوم يقفل أي قائمة.")};

        // The loop is bounded by featureTitles alone, so a shorter featureIcons, colours or
        // featureTexts throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < featureTitles.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            android.widget.FrameLayout iconTile = new android.widget.FrameLayout(this);
            android.graphics.drawable.GradientDrawable tile =
                    new android.graphics.drawable.GradientDrawable();
            tile.setCornerRadius(px(20));
            // Each row reads its colour, icon, title and text at the same index i.
            tile.setColor(colours[i]);
            iconTile.setBackground(tile);
            ImageView glyph = new ImageView(this);
            glyph.setImageDrawable(featureIcons[i]);
            iconTile.addView(glyph, new android.widget.FrameLayout.LayoutParams(
                    px(44), px(44), Gravity.CENTER));
            row.addView(iconTile, new LinearLayout.LayoutParams(px(76), px(76)));

            LinearLayout words = new LinearLayout(this);
            words.setOrientation(LinearLayout.VERTICAL);
            TextView ft = new TextView(this);
            ft.setTypeface(semibold);
            ft.setTextColor(0xFFFFFFFF);
            ft.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(29));
            ft.setText(featureTitles[i]);
            words.addView(ft);
            TextView fb = new TextView(this);
            fb.setTypeface(regular);
            fb.setTextColor(0xB3FFFFFF);
            fb.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(23));
            fb.setLineSpacing(0, 1.12f);
            fb.setText(featureTexts[i]);
            words.addView(fb);
            // Weight 1 with zero width lets the text take the space left after the icon tile and
            // wrap inside it.
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            wlp.setMarginStart(px(26));
            row.addView(words, wlp);

            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = px(22);
            copy.addView(row, rlp);
        }

        // Buttons.
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        final TextView yes = pill(L("Customize it", "خصّصه"));
        final TextView no = pill(L("Later", "لاحقاً"));
        yes.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                dlg.dismiss();
                showCustomize(0);
            }
        });
        no.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { dlg.dismiss(); }
        });
        buttons.addView(yes, new LinearLayout.LayoutParams(px(330), px(76)));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(px(240), px(76));
        nlp.setMarginStart(px(20));
        buttons.addView(no, nlp);
        LinearLayout.LayoutParams brlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        brlp.topMargin = px(12);
        copy.addView(buttons, brlp);

        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        clp.setMarginStart(px(36));
        card.addView(copy, clp);

        // Back dismisses on key-up. OK clicks "Later" if it has focus and "Customize it"
        // otherwise. Both keys are consumed on down and up.
        dlg.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(android.content.DialogInterface d, int keyCode,
                                 android.view.KeyEvent e) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    if (e.getAction() == android.view.KeyEvent.ACTION_UP) dlg.dismiss();
                    return true;
                }
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == android.view.KeyEvent.KEYCODE_ENTER
                        || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    if (e.getAction() == android.view.KeyEvent.ACTION_UP)
                        (dlg.getCurrentFocus() == no ? no : yes).performClick();
                    return true;
                }
                return false;
            }
        });
        // Pip bobs gently up and down.
        final android.animation.ObjectAnimator bob =
                android.animation.ObjectAnimator.ofFloat(avatar, "translationY",
                        0f, -px(12));
        bob.setDuration(1300);
        bob.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        bob.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
        bob.setInterpolator(new AccelerateDecelerateInterpolator());
        // The bob repeats forever, so it is cancelled when the dialog closes, whatever closed it.
        dlg.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override public void onDismiss(android.content.DialogInterface d) {
                bob.cancel();
            }
        });
        backdrop.addView(card, new android.widget.FrameLayout.LayoutParams(px(1500), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        dlg.setContentView(backdrop);
        dlg.show();

        // Card fades and slides in, then Pip scales up into place.
        card.setAlpha(0f);
        // The card is shown first and then animated from 40 design pixels below, fully
        // transparent.
        card.setTranslationY(px(40));
        card.animate().alpha(1f).translationY(0f).setDuration(420)
                .setInterpolator(FOCUS_EASE).start();
        avatar.setScaleX(0.6f);
        avatar.setScaleY(0.6f);
        avatar.animate().scaleX(1f).scaleY(1f).setStartDelay(180)
                .setDuration(520)
                .setInterpolator(new android.view.animation.OvershootInterpolator(2.2f))
                .start();
        // The bob starts after the avatar's scale-up, which ends at 180 + 520 = 700 ms.
        bob.setStartDelay(700);
        bob.start();

        // Focus starts on the main action.
        yes.requestFocus();
    }

    /**
     * Two fixed backgrounds are swapped on focus: solid white with dark text when focused, faint
     * glass with light text otherwise, with a small 1.05 scale-up.
     */
    private TextView pill(String s) {
        final TextView t = new TextView(this);
        t.setTypeface(semibold);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(29));
        t.setGravity(Gravity.CENTER);
        t.setText(s);
        t.setFocusable(true);
        t.setClickable(true);
        final android.graphics.drawable.GradientDrawable focused = new android.graphics.drawable.GradientDrawable();
        focused.setCornerRadius(px(38));
        focused.setColor(0xFFFFFFFF);
        final android.graphics.drawable.GradientDrawable plain = new android.graphics.drawable.GradientDrawable();
        plain.setCornerRadius(px(38));
        plain.setColor(0x26FFFFFF);
        plain.setStroke(Math.max(1, px(2)), 0x40FFFFFF);
        t.setBackground(plain);
        t.setTextColor(0xE6FFFFFF);
        t.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override public void onFocusChange(android.view.View v, boolean f) {
                t.setBackground(f ? focused : plain);
                t.setTextColor(f ? 0xFF0B1220 : 0xE6FFFFFF);
                t.animate().scaleX(f ? 1.05f : 1f).scaleY(f ? 1.05f : 1f)
                        .setDuration(160).start();
            }
        });
        return t;
    }



    private void showSettings() { showSettings(0); }

    /** Builds and shows the Settings panel, focusing the item at fromIndex. */
    private void showSettings(final int fromIndex) {
        // Row order fixes the indices used when reopening Settings: the Language row is index 4.
        final String[] langs = {"English", "العربية"};
        final String[] clocks = {L("Automatic", "تلقائي"), L("12-hour", "١٢ ساعة"), L("24-hour", "٢٤ ساعة")};
        String cs = prefs().getString(PREF_CLOCK, null);
        // Automatic is row 0, 12-hour row 1, 24-hour row 2.
        int clockCur = "12".equals(cs) ? 1 : "24".equals(cs) ? 2 : 0;

        final List<CrystalPanel.Item> items = new ArrayList<>();
        items.add(item(L("What's new in Zid TV", "الجديد في Zid TV"),
                L("Version ", "الإصدار ") + Updater.myVersionName(this), new Runnable() {
            @Override public void run() { showWhatsNew(); }
        }));
        items.add(item(L("Phone remote", "ريموت الجوال"), L("Scan a code, your phone becomes the remote", "امسح الرمز وجوالك يصير الريموت"), new Runnable() {
            @Override public void run() { systems().webRemote(); }
        }));
        items.add(item(L("Customize", "التخصيص"), L("Look, wallpaper, clock and cube", "المظهر والخلفية والساعة والمكعب"), new Runnable() {
            @Override public void run() { showCustomize(0); }
        }));

        items.add(item(L("Wi-Fi", "الواي فاي"), wifiSummary(), new Runnable() {
            @Override public void run() { showWifi(); }
        }));

        items.add(item(L("Language", "اللغة"), langs[RTL ? 1 : 0], new Runnable() {
            @Override public void run() {
                choose(L("Language", "اللغة"), langs, RTL ? 1 : 0, new Pick() { @Override public void at(int pos) {
                    // Picking the language already in use reopens Settings at the Language row
                    // instead of recreating.
                    if ((pos == 1) == RTL) { showSettings(4); return; }
                    // Removing the digits choice lets the new language pick its own default digits
                    // in attachBaseContext.
                    prefs().edit().putString(PREF_LANG, pos == 1 ? "ar" : "en").remove(PREF_DIGITS).apply();
                    recreate();
                }});
            }
        }));
        items.add(item(L("Time format", "نظام الوقت"), clocks[clockCur], new Runnable() {
            @Override public void run() { chooseTimeFormat(); }
        }));
        items.add(item(L("Bluetooth & remotes", "البلوتوث وأجهزة التحكم"), null, new Runnable() {
            @Override public void run() { systems().bluetooth(); }
        }));
        items.add(item(L("iPhone remote", "ريموت الآيفون"), phoneRemoteSummary(), new Runnable() {
            @Override public void run() { systems().phoneRemote(); }
        }));
        items.add(item(L("Picture & display", "الصورة والعرض"), null, new Runnable() {
            @Override public void run() {
                // On a playback box no brightness callback is passed; on a TV, openBrightness is
                // offered.
                systems().display(isBox(MainActivity.this) ? null : new Runnable() {
                    @Override public void run() { openBrightness(); }
                });
            }
        }));
        items.add(item(L("Sound", "الصوت"), null, new Runnable() {
            @Override public void run() { systems().sound(); }
        }));
        items.add(item(L("Apps", "التطبيقات"), null, new Runnable() {
            @Override public void run() {
                systems().apps(new SystemScreens.Home() {
                    // After an app change from that screen, the row is saved and the grid rebuilt.
                    @Override public void changed() { saveRow(); buildTiles(); }
                }, rowApps);
            }
        }));
        items.add(item(L("Date & time", "التاريخ والوقت"), null, new Runnable() {
            @Override public void run() { systems().dateTime(new Runnable() {
                @Override public void run() { chooseTimeFormat(); }
            }); }
        }));
        items.add(item(L("Accessibility", "إمكانية الوصول"), null, new Runnable() {
            @Override public void run() { openAction(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS); }
        }));
        items.add(item(L("About this TV", "حول التلفزيون"), null, new Runnable() {
            @Override public void run() { systems().about(new Runnable() {
                @Override public void run() { checkUpdates(); }
            }, new Runnable() {
                @Override public void run() { showLegal(); }
            }); }
        }));
        items.add(item(L("Advanced TV settings", "إعدادات التلفزيون المتقدمة"), null, new Runnable() {
            @Override public void run() { openTvSettings(); }
        }));

        CrystalPanel panel = new CrystalPanel(this, Strings.t("Settings"), scale, RTL, "dark".equals(look()), regular, semibold, false, px(40));
        panel.setItems(items, fromIndex);
        panel.show();
    }

    /** Summary line for the iPhone remote row: off, not set up, or how many phones. */
    private String phoneRemoteSummary() {
        PhoneRemote r = PhoneRemote.get(this);
        // Returns "Off" while disabled, "Not set up" with no phones, and otherwise the number of
        // phones, with a singular form for one.
        if (!r.enabled()) return L("Off", "متوقف");
        int n = r.phones();
        if (n == 0) return L("Not set up", "غير مُعد");
        if (n == 1) return L("1 iPhone", "آيفون واحد");
        return L(n + " iPhones", n + " أجهزة آيفون");
    }

    /** Whether the Home accessibility service is switched on. */
    private boolean homeButtonOn() {
        String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting holds colon-separated "package/class" entries, so matching the package
        // followed by '/' finds any service of this app.
        return enabled != null && enabled.contains(getPackageName() + "/");
    }

    /** Offers to turn the Home button back on, to skip for now, or to stop asking. */
    private void askHomeButton() {
        // Runs 1.6 s after resume, so the conditions are checked again: the activity may be
        // closing, covered, or the service may already be on.
        if (isFinishing() || homeButtonOn() || !hasWindowFocus()) return;
        final List<CrystalPanel.Item> items = new ArrayList<>();
        items.add(new CrystalPanel.Item(L("Turn it back on", "أعد تفعيله"),
                L("In Accessibility, turn on \"Zid TV Home button\", then press Back", "من إمكانية الوصول فعّل \"Zid TV Home button\" ثم اضغط رجوع"),
                null, true, new Runnable() { @Override public void run() {
                    openAction(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                }}));
        // A row with no action just closes the panel; the prompt can return in a later process.
        items.add(new CrystalPanel.Item(L("Not now", "ليس الآن"), null, null, true, null));
        items.add(new CrystalPanel.Item(L("Don't ask again", "لا تسألني مجدداً"),
                L("Home will open Google TV", "زر الرئيسية سيفتح Google TV"),
                null, true, new Runnable() { @Override public void run() {
                    prefs().edit().putBoolean("home_button_never", true).apply();
                }}));
        CrystalPanel panel = new CrystalPanel(this,
                L("The Home button is off", "زر الرئيسية متوقف"),
                scale, RTL, "dark".equals(look()), regular, semibold, false, px(40));
        panel.setItems(items, 0);
        panel.show();
    }

    /** First-run walkthrough: language, Home button, look, then done. */
    private void showSetup() {
        // Steps are 0 language, 1 Home button, 2 look and 3 done, stored in "setup_step" so setup
        // resumes where it left off after a recreate or a trip to system settings.
        if (isFinishing() || prefs().getBoolean("setup_done", false)) return;
        int step = prefs().getInt("setup_step", 0);

        // Skip the Home button step when it is already on or not available.
        if (step == 1 && (homeButtonOn() || !HomeButton.available(this))) {
            // The skip is stored, so the Home button step is not shown again.
            prefs().edit().putInt("setup_step", 2).apply();
            step = 2;
        }

        // Set before the panel opens so onResume does not stack another one.
        setupShowing = true;
        boolean dark = "dark".equals(look());
        String title;
        List<CrystalPanel.Item> items = new ArrayList<>();

        if (step == 0) {
            title = L("Welcome to Zid TV", "أهلاً بك في Zid TV");
            items.add(new CrystalPanel.Item("English", "Continue in English", null, true, new Runnable() {
                @Override public void run() { setupLanguage(false); }
            }));
            items.add(new CrystalPanel.Item("العربية", "المتابعة بالعربية", null, true, new Runnable() {
                @Override public void run() { setupLanguage(true); }
            }));
        } else if (step == 1) {
            title = L("Open Zid TV with Home", "افتح Zid TV بزر الرئيسية");
            items.add(new CrystalPanel.Item(L("Turn on the Home button", "فعّل زر الرئيسية"),
                    L("In Accessibility, turn on \"Zid TV Home button\", then press Back", "من إمكانية الوصول فعّل \"Zid TV Home button\" ثم اضغط رجوع"),
                    null, true, new Runnable() { @Override public void run() {
                        // Cleared before leaving for system settings, so the next onResume shows
                        // this step again.
                        setupShowing = false;
                        openAction(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    }}));
            // From Android 13 the accessibility switch may be restricted until allowed in App info.
            if (Build.VERSION.SDK_INT >= 33) {
                items.add(new CrystalPanel.Item(L("Switch greyed out?", "الخيار غير متاح؟"),
                        L("App info, then the menu, then Allow restricted settings", "معلومات التطبيق ثم القائمة ثم السماح بالإعدادات المقيدة"),
                        null, true, new Runnable() { @Override public void run() {
                            setupShowing = false;
                            try { startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                            catch (Exception ignore) {}
                        }}));
            }
            items.add(new CrystalPanel.Item(L("Skip for now", "\u062a\u062e\u0637\u064e\u0651 \u0627\u0644\u0622\u0646"),
                    L("You can turn it on later in Accessibility", "يمكنك تفعيله لاحقاً من إمكانية الوصول"),
                    null, true, new Runnable() { @Override public void run() {
                        // Skipping stores step 2 and shows the look step straight away.
                        prefs().edit().putInt("setup_step", 2).apply();
                        showSetup();
                    }}));
        } else if (step == 2) {
            title = L("Pick your look", "اختر المظهر");
            final String[] looks = {"crystal", "light", "dark"};
            String[] names = {"Crystal UI", L("Light", "فاتح"), L("Dark", "داكن")};
            String[] hints = {L("Clear glass tiles", "بلاطات زجاجية شفافة"),
                    L("Your apps' own logos", "شعارات التطبيقات الأصلية"),
                    L("Easy on the eyes at night", "مريح للعين ليلاً")};
            for (int i = 0; i < looks.length; i++) {
                final int n = i;
                items.add(new CrystalPanel.Item(names[i], hints[i], null, true, new Runnable() {
                    @Override public void run() {
                        // The look and the next step are stored together; the tiles are rebuilt in
                        // the new look before the final step shows.
                        prefs().edit().putString(PREF_LOOK, looks[n]).putInt("setup_step", 3).apply();
                        applyLook();
                        buildTiles();
                        enterTiles();
                        showSetup();
                    }
                }));
            }
        } else {
            title = L("You're all set", "كل شيء جاهز");
            items.add(new CrystalPanel.Item(L("Start using Zid TV", "ابدأ استخدام Zid TV"),
                    L("Settings has everything else: Wi-Fi, clock, wallpaper and more", "كل شيء آخر في الإعدادات: الواي فاي والساعة والخلفية والمزيد"),
                    null, true, new Runnable() { @Override public void run() {
                        // Marking setup done lets the later resume chain show what's new and the
                        // other prompts.
                        prefs().edit().putBoolean("setup_done", true).apply();
                        setupShowing = false;
                        if (!tiles.isEmpty()) tiles.get(0).requestFocus();
                        root.postDelayed(new Runnable() { @Override public void run() {
                            if (!isFinishing()) showWhatsNew();
                        }}, 500);
                    }}));
        }

        CrystalPanel panel = new CrystalPanel(this, title, scale, RTL, dark, regular, semibold, false, px(40));
        // Cancelling clears setupShowing, so the next onResume offers setup again at the stored
        // step.
        panel.onCancel(new Runnable() { @Override public void run() { setupShowing = false; } });
        panel.setItems(items, 0);
        panel.show();
    }

    private void setupLanguage(boolean ar) {
        // Step 1 is stored first, so after the recreate below setup continues with the Home button
        // step.
        prefs().edit().putInt("setup_step", 1).apply();
        // Keeping the current language needs no recreate and moves straight to the next step.
        if (ar == RTL) {
            showSetup();
            return;
        }
        prefs().edit().putString(PREF_LANG, ar ? "ar" : "en").remove(PREF_DIGITS).apply();
        setupShowing = false;
        recreate();
    }

    private void checkUpdates() {
        updater.check(true, new Updater.Done() {
            @Override public void at(String message) {
                // A null message shows nothing.
                if (message != null) note(L("Updates", "التحديثات"), message);
            }
        });
    }

    private void showLegal() {
        // Each row opens its page through web, which falls back to a note; the credits row shows a
        // bundled licence text from assets.
        List<CrystalPanel.Item> items = new ArrayList<>();
        items.add(item(L("Terms of Use", "شروط الاستخدام"),
                "launcher.example/terms",
                new Runnable() { public void run() { web("https://launcher.example/terms.html"); } }));
        items.add(item(L("Privacy Policy", "سياسة الخصوصية"),
                "launcher.example/privacy",
                new Runnable() { public void run() { web("https://launcher.example/privacy.html"); } }));
        items.add(item(L("Credits", "الحقوق"),
                "TV Detox (MIT) · " + L("Thmanyah font", "خط ثمانية"),
                new Runnable() { public void run() { showText("TV Detox (MIT)", "licenses/TVDetox-MIT.txt"); } }));

        CrystalPanel p = new CrystalPanel(this, L("Terms & privacy", "الشروط والخصوصية"),
                scale, RTL, "dark".equals(look()), regular, semibold, false, px(40));
        p.setItems(items, 0);
        p.show();
    }

    // Open a page in some browser; if there is none, show the link so it still reads.
    private void web(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without a handler for the URL, or on any error, the link is shown as text instead.
            if (i.resolveActivity(getPackageManager()) != null) { startActivity(i); return; }
        } catch (Exception ignored) {}
        // The scheme is stripped so the note shows a shorter link.
        note(L("Read it on your phone", "اقرأها على جوالك"), url.replace("https://", ""));
    }

    private void note(String title, String line) {
        List<CrystalPanel.Item> items = new ArrayList<>();
        // A single enabled row with no action, which closes the panel when chosen.
        items.add(new CrystalPanel.Item(line, null, null, true, null));
        CrystalPanel p = new CrystalPanel(this, title, scale, RTL, "dark".equals(look()), regular, semibold, false, px(40));
        p.setItems(items, 0);
        p.show();
    }

    private void showText(String title, String asset) {
        String body = "";
        try {
            InputStream in = getAssets().open(asset);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Reads the asset in 4 KB chunks and decodes it as UTF-8; any failure leaves the body
            // empty and the dialog still opens.
            in.close(); body = out.toString("UTF-8");
        } catch (Exception ignored) {}
        AlertDialog.Builder b = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        ScrollView sv = new ScrollView(b.getContext());
        TextView tv = text(px(22), 0xE6FFFFFF, regular);
        tv.setText(body);
        // Forced left to right so the licence text keeps its layout under Arabic.
        tv.setTextDirection(View.TEXT_DIRECTION_LTR);
        tv.setPadding(px(40), px(16), px(40), px(16));
        // Focusable so the D-pad can focus the text and scroll it.
        tv.setFocusable(true);
        sv.addView(tv);
        AlertDialog d = b.setTitle(title).setView(sv).setPositiveButton(android.R.string.ok, null).create();
        Window w = d.getWindow();
        w.setBackgroundDrawable(Looks.glass(px(26), 0xF20B1626, 0x2EFFFFFF, 0x0AFFFFFF, 0x47FFFFFF, Math.max(1, px(2))));
        d.show();
        // The size is set after show so it replaces the dialog's default window size.
        w.setLayout(px(1100), px(820));
    }

    /**
     * Replays the entrance for each tile's cell, 30 ms apart, with the delay capped after 12
     * cells.
     */
    private void enterTiles() {
        int n = 0;
        for (View tile : tiles) {
            View cell = (View) tile.getParent();
            if (cell == null) continue;
            Scene.enter(cell, px(30), 1f, Math.min(n++, 12) * 30L, 700);
        }
    }

    // Dropdown: a rounded glass panel under the anchor, with a highlight lens
    // that glides to the focused row.
    private void dropdown(final View anchor, String[] labels, final Pick pick) {
        // Builds a dialog window positioned by hand under or above the anchor, with rows of labels
        // and a glass lens that moves to the focused row; choosing a row dismisses and reports its
        // index.
        final Dialog d = new Dialog(this, android.R.style.Theme_Material_Dialog_NoActionBar);
        final FrameLayout box = new FrameLayout(this);
        int pad = px(10);
        final int rowH = px(64);
        box.setPadding(pad, pad, pad, pad);
        final boolean dark = "dark".equals(look());
        box.setBackground(Looks.glass(px(26), dark ? 0xF0070C16 : 0xD90E1828,
                0x33FFFFFF, 0x0DFFFFFF, 0x59FFFFFF, Math.max(1, px(2))));

        final View lens = new View(this);
        // The lens radius is the box radius minus the padding, so its corners nest inside the box.
        lens.setBackground(Looks.glass(px(26 - pad), 0x2EFFFFFF, 0x33FFFFFF, 0x08FFFFFF, 0x73FFFFFF, Math.max(1, px(2))));
        lens.setAlpha(0f);
        // The lens is added before the rows, so it draws behind them.
        box.addView(lens, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowH));

        final LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        box.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Width: the widest label, but never narrower than the anchor or px(320).
        float natural = 0;
        for (int i = 0; i < labels.length; i++) {
            final int row = i;
            final TextView t = text(px(26), 0xD9FFFFFF, regular);
            t.setText(Strings.t(labels[row]));
            t.setSingleLine(true);
            t.setGravity((RTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
            t.setPadding(px(22), 0, px(22), 0);
            // Width needed for the widest label plus its side padding and the box padding.
            natural = Math.max(natural, t.getPaint().measureText(t.getText().toString()) + px(22) * 2f + pad * 2f);
            t.setFocusable(true);
            t.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean has) {
                    t.setTextColor(has ? 0xFFFFFFFF : 0xD9FFFFFF);
                    // The word leans toward the reading direction while focused.
                    t.animate()
                            .translationX(has ? (RTL ? -px(6) : px(6)) : 0f)
                            .setDuration(220).setInterpolator(Scene.EASE).start();
                    if (has) {
                        // The first focused row makes the lens jump and fade in; later rows glide
                        // it. The row's top is in the same space as the lens, since both start at
                        // the box padding.
                        if (lens.getAlpha() == 0f) {
                            lens.setTranslationY(v.getTop());
                            lens.animate().alpha(1f).setDuration(220).start();
                        } else {
                            lens.animate().translationY(v.getTop())
                                    .setDuration(240).setInterpolator(Scene.EASE).start();
                        }
                    }
                }
            });
            t.setOnClickListener(new View.OnClickListener() {
                // The dialog closes before the pick runs, so a pick that opens another panel is
                // not covered by it.
                public void onClick(View v) { d.dismiss(); pick.at(row); }
            });
            col.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowH));
        }

        d.setContentView(box);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // Bottom of the anchor as drawn on screen, counting its focus scale.
        int anchorTop = loc[1] + Math.round(anchor.getHeight() * anchor.getScaleY());
        // For a 216-wide anchor scaled to 238 and labels needing 244 px, the width is max(238,
        // 320, 244) = 320 at scale 1.
        int w = Math.max(Math.max(Math.round(anchor.getWidth() * anchor.getScaleX()), px(320)), (int) Math.ceil(natural));
        // Four labels at scale 1 give 20 + 4·64 = 276 px.
        int h = pad * 2 + labels.length * rowH;
        int gap = px(64);
        int y = anchorTop + gap;
        int sh = getResources().getDisplayMetrics().heightPixels;
        if (y + h > sh - px(24)) y = loc[1] - h - px(16);   // not enough room below → flip above the tile
        Window wnd = d.getWindow();
        wnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        wnd.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Top-left gravity makes lp.x and lp.y plain screen coordinates.
        wnd.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams lp = wnd.getAttributes();
        // Aligned with the tile — its right edge, in RTL.
        lp.x = RTL ? Math.max(0, loc[0] + Math.round(anchor.getWidth() * anchor.getScaleX()) - w) : loc[0];
        lp.y = y; lp.width = w; lp.height = h;
        wnd.setAttributes(lp);
        // Pivot from the anchor — scale OUT of the tile, settle INTO place.
        box.setPivotX(RTL ? w : 0);
        // When flipped above the anchor, the box scales up from its bottom edge.
        box.setPivotY(y < loc[1] ? h : 0);
        box.setAlpha(0f); box.setScaleX(0.9f); box.setScaleY(0.9f);
        d.show();
        box.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setStartDelay(0).setDuration(300)
                .setInterpolator(Scene.EASE).withLayer().start();
    }

    private void showEditMenu(final String key) {
        // Only app tiles can be edited; a key not in the row does nothing.
        final int pos = rowApps.indexOf(key);
        if (pos < 0) return;
        final boolean user = userInstalled(key);     // only user-installed apps get an uninstall box
        dropdown(tile(key), user ? EDIT_ITEMS : EDIT_ITEMS_SYSTEM, new Pick() {
            public void at(int which) {
                // Rows are 0 move, 1 replace, 2 remove from home, 3 uninstall or app info, in the
                // order of both item arrays.
                if (which == 0) {
                    startMove(key);           // pick up this slot
                } else if (which == 1) {
                    showAddMenu(pos);         // swap in another app (incl. Play)
                } else if (which == 3) {
                    // A user-installed app gets the uninstall box; anything
                    // pre-installed shows its app info instead.
                    Uri pkg = Uri.parse("package:" + key);
                    try {
                        startActivity(user
                                ? new Intent(Intent.ACTION_DELETE, pkg)
                                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg));
                    } catch (Exception ignored) {}
                } else {
                    // pos was read when the menu opened; the row cannot change while the dropdown
                    // is up.
                    rowApps.remove(pos);
                    saveRow();
                    // Focus goes to the app that slid into the removed slot, or the last one, or
                    // the add tile when the row is empty.
                    focusedKey = rowApps.isEmpty() ? ADD : rowApps.get(Math.min(pos, rowApps.size() - 1));
                    buildTiles();
                }
            }
        });
    }

    private void showInputMenu(final String id) {
        final View anchor = tile(id);
        if (anchor == null) return;
        // Labels pass through Strings.t inside dropdown.
        dropdown(anchor, new String[]{"Rename", "Remove from home"}, new Pick() {
            public void at(int which) {
                if (which == 0) showInputNames(id);
                else hideInput(id);
            }
        });
    }

    // Rename menu: top item is the input's own name (clears any rename),
    // then presets, then a custom entry at the bottom.
    private void showInputNames(final String id) {
        // The input may have disappeared since the menu opened; then nothing happens.
        final TvInputInfo info = inputById(id);
        if (info == null) return;
        final String own = tvInputLabel(info);
        final List<String> names = new ArrayList<>();
        // Row 0 is the input's own label; choosing it clears any rename.
        names.add(own);
        for (String preset : INPUT_PRESETS) if (!preset.equals(own)) names.add(preset);

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < names.size(); i++)
            labels.add(i == 0 ? own : Strings.t(names.get(i)));
        labels.add(Strings.t("Type a name…"));

        panel(Strings.t("Rename"), labels, new Pick() {
            public void at(int i) {
                // With eight presets and none matching, names has 9 entries and labels 10; row 9
                // opens the editor.
                if (i == names.size()) { showInputNameEditor(id, own); return; }
                setInputName(id, i == 0 ? null : names.get(i));
                focusedKey = id;
                buildTiles();
            }
        });
    }

    /**
     * An OK/Cancel dialog with a single-line field prefilled with the saved name or the input's
     * own label, capped at 24 characters. OK and the keyboard's Done both save and rebuild the
     * tiles.
     */
    private void showInputNameEditor(final String id, final String own) {
        AlertDialog.Builder b = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        final EditText edit = new EditText(b.getContext());
        edit.setSingleLine(true);
        edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Names are capped at 24 characters.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        String saved = inputNames().get(id);
        edit.setText(saved != null ? saved : own);
        // Kept so the delayed reselect below can tell whether the user has typed yet.
        final String initialName = edit.getText().toString();
        edit.setSelectAllOnFocus(true);    // remote focus = "select the word"
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(32));
        edit.setTextColor(0xFFFFFFFF);
        FrameLayout frame = new FrameLayout(b.getContext());
        frame.setPadding(px(40), px(16), px(40), 0);
        frame.addView(edit, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // OK gets a null listener here and is wired after show, because getButton returns a button
        // only once the dialog is shown; the new listener saves before dismissing.
        final AlertDialog d = b.setTitle(Strings.t("Rename")).setView(frame)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Done on the keyboard applies the name, like OK.
        final Runnable save = new Runnable() { public void run() {
            setInputName(id, edit.getText().toString());
            d.dismiss(); focusedKey = id; buildTiles(); } };
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                if (actionId == EditorInfo.IME_ACTION_DONE) { save.run(); return true; }
                return false;
            }
        });
        Window w = d.getWindow();
        // Keeps the keyboard up and resizes the dialog so the field stays visible above it.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(26));
        bg.setColor(0xFF17202D);
        bg.setStroke(Math.max(1, px(2)), 0x17FFFFFF);
        w.setBackgroundDrawable(bg);
        d.show();
        // Set after show so it replaces the default dialog width.
        w.setLayout(px(800), ViewGroup.LayoutParams.WRAP_CONTENT);
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { save.run(); }
        });
        edit.requestFocus();
        edit.selectAll();
        // Open the keyboard, then select the name again after a moment if it
        // is still unchanged.
        edit.post(new Runnable() { public void run() {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            edit.postDelayed(new Runnable() { public void run() {
                if (d.isShowing() && edit.hasFocus()
                        && initialName.equals(edit.getText().toString()))
                    edit.selectAll();
            } }, 500);
        } });
    }

    /**
     * Hidden ids are stored by id; focus moves to the add tile, whose menu lists hidden inputs.
     */
    private void hideInput(String id) {
        Set<String> hidden = hiddenInputs();
        hidden.add(id);
        saveHiddenInputs(hidden);
        focusedKey = ADD;
        buildTiles();
    }

    /**
     * Lists only hidden inputs that are still present; stale ids stay stored but are not shown.
     */
    private void showHiddenInputs() {
        final List<String> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        Set<String> hidden = hiddenInputs();
        for (TvInputInfo info : allInputs()) if (hidden.contains(info.getId())) {
            ids.add(info.getId());
            names.add(inputLabel(info));
        }
        if (ids.isEmpty()) return;
        panel(Strings.t("Show hidden inputs"), names, new Pick() {
            public void at(int i) {
                Set<String> set = hiddenInputs();
                set.remove(ids.get(i));
                saveHiddenInputs(set);
                // The unhidden input gets focus after the rebuild.
                focusedKey = ids.get(i);
                buildTiles();
            }
        });
    }

    private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }

    // Stored as id=Name lines.
    private Map<String, String> inputNames() {
        Map<String, String> map = new HashMap<>();
        // Lines look like "id=Name"; a line with no '=' or starting with one is skipped. Only the
        // first '=' splits, so a name may contain more.
        for (String line : prefs().getString(PREF_INPUT_NAMES, "").split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) map.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return map;
    }

    /**
     * Newlines are stripped because each name is stored as one line, and a name that is empty
     * after trimming removes the entry. The map is a HashMap, so the stored line order is not
     * preserved.
     */
    private void setInputName(String id, String name) {
        if (name != null) {
            name = name.replace("\r", "").replace("\n", "").trim();   // one line only
            if (name.isEmpty()) name = null;
        }
        Map<String, String> map = inputNames();
        if (name == null) map.remove(id); else map.put(id, name);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        prefs().edit().putString(PREF_INPUT_NAMES, sb.toString()).apply();
    }

    private Set<String> hiddenInputs() {
        Set<String> set = new HashSet<>();
        // An empty stored string splits into one empty token, which is skipped, giving an empty
        // set.
        for (String id : prefs().getString(PREF_HIDDEN_INPUTS, "").split("\n"))
            if (!id.isEmpty()) set.add(id);
        return set;
    }

    private void saveHiddenInputs(Set<String> set) {
        // Sorting gives the same text for the same set, whatever order it was built in.
        prefs().edit().putString(PREF_HIDDEN_INPUTS, TextUtils.join("\n", new TreeSet<>(set))).apply();
    }

    /**
     * replace is the row index to swap out, or −1 to append. Candidates are sorted by label,
     * ignoring case; apps already in the row, this app and NOT_APPS except the store are left out.
     */
    private void showAddMenu(final int replace) {
        final PackageManager pm = getPackageManager();
        // Everything installed that opens from the launcher, minus what is
        // already in the row, minus system noise apps.
        TreeMap<String, String> found = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String cat : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(cat), 0)) {
                String pkg = ri.activityInfo.packageName;
                // Checking values skips a package found under both the Leanback and the standard
                // launcher category.
                if (rowApps.contains(pkg) || found.containsValue(pkg)) continue;
                if (pkg.equals(getPackageName())) continue;
                if (NOT_APPS.contains(pkg) && !pkg.equals(PLAY_STORE)) continue;
                String label = labelOf(pkg);
                // Two packages with the same label keep only the first one found.
                if (!found.containsKey(label)) found.put(label, pkg);
            }
        }
        if (found.isEmpty()) {
            // Every installed app is already in the row — say so, don't open
            // an empty picker.
            panel(Strings.t("Every app is already here"), Collections.singletonList("OK"),
                    new Pick() { public void at(int i) {} });
            return;
        }
        final List<String> pkgs = new ArrayList<>(found.values());
        // The title names the app being replaced when replace is a row index.
        panel(replace < 0 ? Strings.t("Add an app")
                : String.format(Strings.t("Replace %s"), labelOf(rowApps.get(replace))),
                new ArrayList<>(found.keySet()), new Icon() {
            public Drawable at(int i) throws Exception { return fit(pm.getApplicationIcon(pkgs.get(i)), px(48), px(48)); }
        }, px(48), -1, null, new Pick() {
            public void at(int i) {
                if (replace < 0) rowApps.add(pkgs.get(i));
                else rowApps.set(replace, pkgs.get(i));
                // The row is saved before the rebuild, and the new app gets focus.
                saveRow();
                focusedKey = pkgs.get(i);
                buildTiles();
            }
        });
    }

    private String labelOf(String pkg) {
        PackageManager pm = getPackageManager();
        // Falls back to the package name when the app cannot be found.
        try { return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(); }
        catch (Exception e) { return pkg; }
    }

    private void saveRow() {
        // Comma-joined, which appList's splitter reads back in the same order.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("apps", TextUtils.join(",", rowApps)).apply();
    }

    /**
     * Column is the index modulo 7: index 8 sits in column 1, at 96 + (216 + 36) = 348 at scale 1,
     * or 1920 − 348 − 216 = 1356 under Arabic.
     */
    private int gridX(int col) { return mx(px(MARGIN) + (col % PER_ROW) * (tileW + px(GAP)), tileW); }
    /**
     * True when there is no scene or it is hidden; parallax then keeps the clock layers still.
     */
    private boolean clockStill() { return scene == null || scene.back.getVisibility() != View.VISIBLE; }
    /** Scene entry. */
    private void enter() {
        // Plays the staggered entrance: scene layers first, then the cube, clock, date, brand and
        // tiles, using delays and durations in ms.
        Scene.enter(scene.back, px(24), 1.04f, 0, 1200);
        Scene.enter(scene.front, px(90), 1f, 0, 1300);
        // The cube plays and enters only when switched on; onPause pauses it.
        if (cubeOn()) { cube.play(); Scene.enter(cube, px(36), 0.8f, 260, 1200); }
        Scene.enter(dateView, px(30), 1f, 140, 1000);
        Scene.enter(timeView, px(50), 1f, 100, 1100);
        Scene.enter(brand, px(16), 1f, 320, 900);
        int i = 0;
        for (View t : tiles) {
            View c = (View) t.getParent();   // the cell carries the entrance
            if (c == null) continue;
            // Cells enter 40 ms apart after 260 ms, with the stagger capped after 12 cells.
            Scene.enter(c, px(48), 1f, 260 + Math.min(i, 12) * 40, 900);
            i++;
        }
    }
    /** Shine sweep across a view of width w. */
    private void shine(final View shine, final int w) {
        // A running sweep is cancelled, so a quick refocus restarts from the start edge.
        shine.animate().cancel();
        shine.setVisibility(View.VISIBLE);
        // A 216-wide tile sweeps from −118.8 to 248.4, so the streak starts and ends off the card;
        // under Arabic it runs the other way.
        final float from = -w * 0.55f, to = w * 1.15f;
        shine.setTranslationX(RTL ? to : from);
        shine.animate().translationX(RTL ? from : to).setStartDelay(80).setDuration(760)
                .setInterpolator(FOCUS_EASE).withLayer()
                .withEndAction(new Runnable() { public void run() { shine.setVisibility(View.INVISIBLE); } })
                .start();
    }
    /** One gradient sweep across the brand text (0.45 of the width). */
    private void shimmerOnce() {
        // Skipped while the brand is not on screen or has no text.
        if (brand == null || !brand.isShown()) return;
        float w = brand.getPaint().measureText(brand.getText().toString());
        if (w <= 0) return;
        final Matrix m = new Matrix();
        // The highlight band is 0.45 of the text width; CLAMP extends its end colours past the
        // band.
        final LinearGradient lg = new LinearGradient(0, 0, w * 0.45f, 0,
                new int[]{0xf0ffffff, 0xff9cc8ef, 0xf0ffffff}, null, Shader.TileMode.CLAMP);
        brand.getPaint().setShader(lg);
        // For 300 px of text the band moves from −150 to 330, so it enters and leaves beyond the
        // text.
        ValueAnimator s = ValueAnimator.ofFloat(RTL ? w * 1.1f : -w * 0.5f,
                RTL ? -w * 0.5f : w * 1.1f);
        s.setDuration(1500);
        s.setInterpolator(FOCUS_EASE);
        s.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                m.setTranslate((Float) a.getAnimatedValue(), 0);
                lg.setLocalMatrix(m);
                brand.invalidate();
            }
        });
        s.addListener(new AnimatorListenerAdapter() {
            // The shader is removed at the end, so the text returns to its plain colour.
            public void onAnimationEnd(Animator a) { brand.getPaint().setShader(null); brand.invalidate(); }
        });
        s.start();
    }
    /**
     * Parallax: shifts the scene layers by the focused view's horizontal
     * position on screen, each layer by its own depth.
     */
    private void parallax(final View host) {
        // parallax shifts the scene layers by the focused view's horizontal position, each layer
        // by a different amount, and nudges the cube by the change since the last focus.
        if (host == null || screenW == 0) return;
        // A view not yet laid out has no position; the check is retried once after the next layout
        // pass.
        if (host.getWidth() == 0) {
            host.post(new Runnable() { public void run() {
                if (host.getWidth() > 0) parallax(host);
            } });
            return;
        }
        int[] l = new int[2];
        host.getLocationOnScreen(l);
        // A view centred at x = 480 on a 1920 screen gives f = 0.25 and raw = −0.5. The back layer
        // then shifts +5, the cube +8 and the front +20 design pixels, and the clock layers follow
        // only while the scene is visible.
        float cx = l[0] + host.getWidth() / 2f, f = cx / screenW;
        float raw = Math.max(-1f, Math.min(1f, (f - 0.5f) * 2f));
        float sign = raw - lastRaw;                  // change since the last focus
        lastRaw = raw;
        // Tiny changes are ignored so refocusing the same spot does not jolt the cube.
        if (cube != null && cubeOn() && Math.abs(sign) > 0.01f) {
            cube.nudge(sign);
        }
        // While the backdrop is not visible, clockShift is 0, so the date, weather and time layers
        // return to offset 0 while the other layers still follow focus.
        float clockShift = clockStill() ? 0 : raw;                    // clock layers stay put when still
        Scene.glide(scene.back, -raw * px(10));                 // backdrop
        Scene.glide(cube, -raw * px(16));                       // the cube
        Scene.glide(dateView, -clockShift * px(20));
        Scene.glide(weatherLine, -clockShift * px(20));
        Scene.glide(timeView, -clockShift * px(24));
        Scene.glide(scene.front, -raw * px(40));                // front slab
    }



    /** Top margin of the row that holds index idx (7 tiles per row). */
    private int gridY(int idx) { return gridTop + (idx / PER_ROW) * px(ROW_STEP); }

    /** The tile tagged with the given key, or null. */
    private View tile(String key) {
        // Returns the first tile whose tag equals the key.
        for (View t : tiles) if (t.getTag().equals(key)) return t;
        return null;
    }

    /** Marks a tile as being moved: white outline, hint shown, focus on it. */
    private void startMove(String key) {
        // Nothing happens if the tile cannot be found.
        View t = tile(key);
        if (t == null) return;
        movingKey = key;
        GradientDrawable ring = new GradientDrawable();
        ring.setCornerRadius(px(26));
        ring.setStroke(px(4), 0xffffffff);
        ((FrameLayout) t).setForeground(ring);
        // The hint shows above the first row, where buildTiles placed it.
        moveHint.setVisibility(View.VISIBLE);
        // Focus on the moving tile routes its keys to moveKey.
        t.requestFocus();
    }

    /** Handles keys while a tile is being moved. */
    private boolean moveKey(final String key, int code, boolean ok, boolean down) {
        // d is the index step: ±1 across, ±7 a row; left and right swap under Arabic so the arrows
        // follow the screen.
        int d = 0;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) d = RTL ? 1 : -1;
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) d = RTL ? -1 : 1;
        else if (code == KeyEvent.KEYCODE_DPAD_UP) d = -PER_ROW;     // up one row
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN) d = PER_ROW;    // down one row
        else if (ok || code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) {
            // OK, Back and MENU are consumed on both down and up.
            if (!down) {                           // ends the move
                movingKey = null; longPressed = false;
                ((FrameLayout) tile(key)).setForeground(null);
                moveHint.setVisibility(View.GONE);
                // The new order is saved and any rebuild that waited during the move runs now.
                saveRow();
                refreshApps();
            }
            return true;
        }
        // Other keys are consumed, so focus cannot leave the moving tile.
        if (d == 0) return true;
        // A direction key's release is consumed but moves nothing. A target outside the list
        // is also ignored, so the first and last tiles never wrap around.
        int pos = rowApps.indexOf(key), dst = pos + d;
        // pos and dst are computed before this check, but only key-down moves.
        if (!down) return true;
        if (dst < 0 || dst >= rowApps.size()) return true;             // no wrap
        // Moving index 2 right swaps it with 3. Moving index 9 up takes it to 2, and the apps at
        // 2..8 shift one place later.
        rowApps.add(dst, rowApps.remove(pos));
        // Re-seat only the slots that actually changed.
        for (int i = Math.min(pos, dst); i <= Math.max(pos, dst); i++) {
            // Only indices between the old and the new position changed, so only those cells get
            // new margins.
            String k = rowApps.get(i);
            View cell = (View) tile(k).getParent();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cell.getLayoutParams();
            lp.leftMargin = gridX(i);
            lp.topMargin = gridY(i);
            cell.setLayoutParams(lp);
        }
        // Keep the moved tile in view.
        final View placed = tile(key);
        // Posted so the scroll to the moved tile runs after the new layout.
        placed.post(new Runnable() {
            public void run() {
                placed.requestRectangleOnScreen(new Rect(0, 0,
                        placed.getWidth(), placed.getHeight()));
            }
        });
        return true;
    }

    /**
     * Input ids contain '/' after the package, and package names cannot, so this tells inputs from
     * apps.
     */
    private static boolean isInput(String key) { return key.indexOf('/') > 0; }

    /** The inputs the user actually sees: the shown ones, capped at four. */
    private List<TvInputInfo> hdmiInputs() {
        // Inputs the user hid from the home row are dropped before the four-input cap.
        List<TvInputInfo> all = new ArrayList<>();
        Set<String> hidden = hiddenInputs();
        for (TvInputInfo in : allInputs()) if (!hidden.contains(in.getId())) all.add(in);
        // subList returns a view of the first four.
        return all.size() > MAX_INPUTS ? all.subList(0, MAX_INPUTS) : all;
    }

    /**
     * Top-level, non-hidden HDMI inputs; with the "fakeinputs" preference set,
     * inputs of any type count.
     */
    private boolean countsAsInput(TvInputInfo in) {
        // "1" in the fake-inputs preference lets any input type count; top-level and visible to
        // the system are still required.
        boolean fake = "1".equals(prefs().getString(PREF_FAKE_INPUTS, null));
        return (fake || in.getType() == TvInputInfo.TYPE_HDMI)
                && in.getParentId() == null && !in.isHidden(this);
    }

    /**
     * Sorted by id so the input order is the same on every rebuild.
     */
    private List<TvInputInfo> allInputs() {
        List<TvInputInfo> all = new ArrayList<>();
        TvInputManager tim = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
        if (tim != null) {
            for (TvInputInfo in : tim.getTvInputList()) {
                if (countsAsInput(in)) all.add(in);
            }
            Collections.sort(all, new Comparator<TvInputInfo>() {
                public int compare(TvInputInfo a, TvInputInfo b) { return a.getId().compareTo(b.getId()); }
            });
        }
        return all;
    }

    /** True for a playback device: no passthrough inputs and a CEC playback type. */
    static boolean isBox(Context context) {
        // Any passthrough input marks the device as a TV.
        TvInputManager tim = (TvInputManager) context.getSystemService(TV_INPUT_SERVICE);
        if (tim != null) {
            for (TvInputInfo in : tim.getTvInputList()) {
                if (in.isPassthroughInput()) return false;
            }
        }
        // HDMI-CEC device types: 0 is a TV and 4 a playback device. The second property holds
        // named types.
        List<String> hdmi = cecTypes("ro.hdmi.device_type");
        List<String> cec = cecTypes("ro.hdmi.cec_device_types");
        if (hdmi.contains("0") || cec.contains("tv")) return false;
        // Without a CEC playback type, the device is not treated as a box either.
        return hdmi.contains("4") || cec.contains("playback_device");
    }

    /**
     * Reads a system property through reflection and splits it on commas: "4, 0" gives ["4", "0"].
     * Any failure gives an empty list.
     */
    private static List<String> cecTypes(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Object out = c.getMethod("get", String.class).invoke(null, key);
            String s = String.valueOf(out).trim();
            return s.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(s.split("\\s*,\\s*"));
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    private TvInputInfo inputById(String id) {
        // Searches the current inputs, so an id that is now hidden by the system or gone returns
        // null.
        for (TvInputInfo in : allInputs()) if (in.getId().equals(id)) return in;
        return null;
    }

    private String inputLabel(TvInputInfo in) {
        String custom = inputNames().get(in.getId());
        // A user rename passes through Strings.t like the presets; otherwise the system label is
        // used.
        return custom != null ? Strings.t(custom) : tvInputLabel(in);
    }

    private String tvInputLabel(TvInputInfo in) {
        // The user's custom label from the system comes first, then the input's label, then
        // "HDMI".
        String label = inputLabelOrNull(in.loadCustomLabel(this));
        if (label == null) label = inputLabelOrNull(in.loadLabel(this));
        return label != null ? label : "HDMI";
    }

    private static String inputLabelOrNull(CharSequence source) {
        if (source == null || source.length() == 0) return null;
        String label = withoutDeviceType(source.toString());
        // On the manufacturer named in this check, an empty label or the text "null" is treated as
        // no label, so the next source is tried.
        if ("Philips".equalsIgnoreCase(Build.MANUFACTURER)
                && (label.isEmpty() || "null".equals(label))) {
            return null;
        }
        return label;
    }

    private static String withoutDeviceType(String label) {
        // Other manufacturers' labels are returned unchanged.
        if (!"Philips".equalsIgnoreCase(Build.MANUFACTURER)) return label;
        int ampersand = label.lastIndexOf('&');
        // A trailing '&' or "&null" is dropped with what follows: "Game &" becomes "Game".
        if (ampersand >= 0 && (label.endsWith("&") || label.endsWith("&null"))) {
            return label.substring(0, ampersand).trim();
        }
        // A suffix after '&' made of a capital letter and at least two more capitals, digits or
        // underscores is dropped: "Console&HDMI_2" becomes "Console".
        if (ampersand > 0
                && label.substring(ampersand + 1).matches("[A-Z][A-Z0-9_]{2,}")) {
            return label.substring(0, ampersand).trim();
        }
        return label;
    }

    /** True when the package is installed and not a system app. */
    private boolean userInstalled(String pkg) {
        // Updated system apps still carry FLAG_SYSTEM, so they get "App info" in the edit menu
        // instead of uninstall.
        try {
            return (getPackageManager().getApplicationInfo(pkg, 0).flags
                    & ApplicationInfo.FLAG_SYSTEM) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Intent launchIntent(PackageManager pm, String pkg) {
        // The Leanback launch intent comes first, then the standard launcher intent; null means
        // the package has no tile.
        Intent leanback = pm.getLeanbackLaunchIntentForPackage(pkg);
        return leanback != null ? leanback : pm.getLaunchIntentForPackage(pkg);
    }

    /** Loads once. */
    private static void loadFonts(Context context) {
        // The fonts are static, so later activities skip loading.
        if (regular != null) return;
        try {
            // Font files in the app's external "fonts" dir override the bundled ones.
            File dir = context.getExternalFilesDir("fonts");
            // All three files must exist in the app's external "fonts" folder; otherwise the throw
            // jumps to the catch, which clears any partial load.
            File reg = new File(dir, "thm-regular.otf"),
                    med = new File(dir, "thm-medium.otf"),
                    bol = new File(dir, "thm-bold.otf");
            if (dir == null || !reg.isFile() || !med.isFile() || !bol.isFile())
                throw new RuntimeException();
            regular = Typeface.createFromFile(reg);
            semibold = Typeface.createFromFile(med);
            bold = Typeface.createFromFile(bol);
        } catch (Throwable ignored) { // fall back to the bundled assets
            regular = null;
            semibold = null;
            bold = null;
        } if (regular == null) {
            // Bundled assets are the next choice, and each falls back to a system sans-serif face
            // if its asset cannot be loaded.
            regular = asset(context, "thm-regular.otf", Typeface.create("sans-serif", Typeface.NORMAL));
        semibold = asset(context, "thm-medium.otf", Typeface.create("sans-serif-medium", Typeface.NORMAL));
        bold = asset(context, "thm-bold.otf", Typeface.create("sans-serif", Typeface.BOLD));}
    }

    /** Typeface from one asset with a second asset as fallback for missing glyphs. */
    private static Typeface font(Context context, String latin, String faFile,
                                  Typeface latinFallback) {
        if (Build.VERSION.SDK_INT >= 29) try { // API 29+: custom fallback family
            FontFamily lat = new FontFamily.Builder(
                    new Font.Builder(context.getAssets(), latin).build()).build();
            FontFamily fa = new FontFamily.Builder(
                    new Font.Builder(context.getAssets(), faFile).build()).build();
            return new Typeface.CustomFallbackBuilder(lat).addCustomFallback(fa).build();
        } catch (Throwable ignored) { }
        // Older versions: the first asset alone.
        return asset(context, latin, latinFallback);
    }

    private static Typeface asset(Context context, String file, Typeface fallback) {
        // Returns the fallback when the asset is missing or cannot be loaded.
        try { return Typeface.createFromAsset(context.getAssets(), file); }
        catch (Exception ignored) { return fallback; }
    }

    private static Typeface fromFile(String path, Typeface fallback) {
        try {
            if (new java.io.File(path).exists()) return Typeface.createFromFile(path);
        } catch (Exception ignored) { }
        return fallback;
    }

    /** Scale-to-fill ("cover") a drawable into a w x h bitmap. */
    private Drawable fit(Drawable d, int w, int h) {
        // The drawable is cover-scaled and centred into a new w x h bitmap. A 320x180 banner into
        // 216x121 gives k = max(0.675, 0.672) = 0.675, draws 216x122, and crops about one pixel.
        try {
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            // A drawable with no intrinsic size, such as a colour, is stretched to fill the box.
            if (dw <= 0 || dh <= 0) { dw = w; dh = h; }
            float k = Math.max((float) w / dw, (float) h / dh); // cover, crop overflow
            int tw = Math.round(dw * k), th = Math.round(dh * k);
            d.setBounds((w - tw) / 2, (h - th) / 2, (w - tw) / 2 + tw, (h - th) / 2 + th);
            d.draw(new Canvas(b));
            return new BitmapDrawable(getResources(), b);
        } catch (Throwable ignored) { return d; }
    }

    /**
     * Design pixels to screen pixels: px(96) is 64 at scale 0.667.
     */
    private int px(int dp) { return Math.round(dp * scale); }

    private TextClock clock(String f12, String f24, int size, int color, Typeface tf) {
        TextClock t = new TextClock(this);
        t.setFormat12Hour(f12);
        t.setFormat24Hour(f24);
        // Sizes are given in raw pixels because px() has already scaled them.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        t.setTextColor(color);
        t.setTypeface(tf);
        return t;
    }

    private TextView text(int size, int color, Typeface tf) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        t.setTextColor(color);
        if (tf != null) t.setTypeface(tf);
        return t;
    }

    /**
     * Absolute placement inside a FrameLayout: x and y become the left and top margins.
     */
    private static FrameLayout.LayoutParams at(int x, int y, int w, int h) {
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(w, h);
        l.leftMargin = x;
        l.topMargin = y;
        return l;
    }
}
