package ai.zid.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {
    private Scene scene;
    private Cube3D cube;
    private TextView moveHint;
    private boolean clockStill() { return scene == null || scene.back.getVisibility() != View.VISIBLE; }
    private int screenW;
    private float scale = 1f;
    private boolean RTL;
    private TextView brand;
    private TextClock dateView;
    private TextView weatherLine;
    private int gridTop;

    private CrystalClock timeView;
    /** Last normalized focus position, used for the cube's nudge. */
    private float lastF;

    private final List<View> tiles = new ArrayList<>();
    private final List<String> rowApps = new ArrayList<>(); // visible apps in row order
    private String movingKey;                               // app being relocated
    private boolean longPressed;

    /** Ease for focus-driven motion. */
    private static final Interpolator FOCUS_EASE = new DecelerateInterpolator(1.8f);
    /** Scene entry. */
    private void enter() {
        Scene.enter(scene.back, px(24), 1.04f, 0, 1200);
        Scene.enter(scene.front, px(90), 1f, 0, 1300);
        if (cubeOn()) { cube.play(); Scene.enter(cube, px(36), 0.8f, 260, 1200); }
        Scene.enter(dateView, px(30), 1f, 140, 1000);
        Scene.enter(timeView, px(50), 1f, 100, 1100);
        Scene.enter(brand, px(16), 1f, 320, 900);
        int i = 0;
        for (View t : tiles) {
            View c = (View) t.getParent();   // the cell carries the entrance
            if (c == null) continue;
            // The stagger is capped at 12 steps, so later cells all start at 740ms instead of
            // delaying further. Tiles without a cell are skipped and do not use up a step.
            Scene.enter(c, px(48), 1f, 260 + Math.min(i, 12) * 40, 900);
            i++;
        }
    }
    /** Shine sweep across a view of width w. */
    private void shine(final View shine, final int w) {
        shine.animate().cancel();
        shine.setVisibility(View.VISIBLE);
        // The sweep runs from -0.55w to 1.15w; for example, w 200 covers -110 to 230. RTL runs the
        // same span in reverse.
        final float from = -w * 0.55f, to = w * 1.15f;
        shine.setTranslationX(RTL ? to : from);
        shine.animate().translationX(RTL ? from : to).setStartDelay(80).setDuration(760)
                .setInterpolator(FOCUS_EASE).withLayer()
                .withEndAction(new Runnable() { public void run() { shine.setVisibility(View.INVISIBLE); } })
                .start();
    }
    /** One gradient sweep across the brand text (0.45 of the width). */
    private void shimmerOnce() {
        if (brand == null || !brand.isShown()) return;
        float w = brand.getPaint().measureText(brand.getText().toString());
        if (w <= 0) return;
        final Matrix m = new Matrix();
        final LinearGradient lg = new LinearGradient(0, 0, w * 0.45f, 0,
                new int[]{0xf0ffffff, 0xff9cc8ef, 0xf0ffffff}, null, Shader.TileMode.CLAMP);
        brand.getPaint().setShader(lg);
        // The 0.45w gradient band travels from -0.5w to 1.1w, so it starts and ends fully off the
        // text. The shader is removed at the end to restore plain paint.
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
            public void onAnimationEnd(Animator a) { brand.getPaint().setShader(null); brand.invalidate(); }
        });
        s.start();
    }
    /**
     * Parallax: shifts the scene layers by the focused view's horizontal
     * position on screen, each layer by its own depth.
     */
    private void parallax(final View host) {
        if (host == null || screenW == 0) return;
        // A host with zero width has not been laid out yet, so its screen position is meaningless.
        // The check is retried once after the next layout pass, and nothing happens if the width
        // is still 0.
        if (host.getWidth() == 0) {
            host.post(new Runnable() { public void run() {
                if (host.getWidth() > 0) parallax(host);
            } });
            return;
        }
        int[] l = new int[2];
        host.getLocationOnScreen(l);
        // f is the focused view's centre as a fraction of the screen width, and raw maps it to
        // -1..1 (clamped). For example, screenW 1920 with the centre at 1440 gives f 0.75 and raw
        // 0.5, so the backdrop shifts by -5dp and the front slab by -20dp.
        float cx = l[0] + host.getWidth() / 2f, f = cx / screenW;
        float raw = Math.max(-1f, Math.min(1f, (f - 0.5f) * 2f));
        // This is the change in raw since the previous focus, not a position. The cube is nudged
        // only when it moved by more than 0.01, so refocusing in place leaves the cube alone.
        float sign = raw - lastF;                  // change since the last focus
        lastF = raw;
        if (cube != null && cubeOn() && Math.abs(sign) > 0.01f) {
            cube.nudge(sign);
        }
        // While the backdrop is not visible, tILo is 0, so the date, weather and time layers
        // return to offset 0 while the other layers still follow focus.
        float tILo = clockStill() ? 0 : raw;                    // clock layers stay put when still
        Scene.glide(scene.back, -raw * px(10));                 // backdrop
        Scene.glide(cube, -raw * px(16));                       // the cube
        Scene.glide(dateView, -tILo * px(20));
        Scene.glide(weatherLine, -tILo * px(20));
        Scene.glide(timeView, -tILo * px(24));
        Scene.glide(scene.front, -raw * px(40));                // front slab
    }



    /** Top margin of the row that holds index idx (7 tiles per row). */
    private int gridY(int idx) { return gridTop + (idx / 7) * px(224); }

    /** The tile tagged with the given key, or null. */
    private View tile(String key) {
        // Every tile must carry a non-null tag, or equals throws here.
        for (View t : tiles) if (t.getTag().equals(key)) return t;
        return null;
    }

    /** Marks a tile as being moved: white outline, hint shown, focus on it. */
    private void startMove(String key) {
        View t = tile(key);
        if (t == null) return;
        movingKey = key;
        GradientDrawable ring = new GradientDrawable();
        ring.setCornerRadius(px(26));
        ring.setStroke(px(4), 0xffffffff);
        ((FrameLayout) t).setForeground(ring);
        moveHint.setVisibility(View.VISIBLE);
        t.requestFocus();
    }

    /** Handles keys while a tile is being moved. */
    private boolean moveKey(final String key, int code, boolean repeat, boolean shift) {
        int d = 0;
        // Left and right swap under RTL so that the tile follows the arrow on screen.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) d = RTL ? 1 : -1;
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) d = RTL ? -1 : 1;
        else if (code == KeyEvent.KEYCODE_DPAD_UP) d = -7;     // up one row
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN) d = 7;    // down one row
        else if (repeat || code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) {
            if (!shift) {                           // ends the move
                movingKey = null; longPressed = false;
                ((FrameLayout) tile(key)).setForeground(null);
                moveHint.setVisibility(View.GONE);
                saveRow();
                refreshApps();
            }
            return true;
        }
        if (d == 0) return true;
        // A direction key without shift is consumed but moves nothing. A target outside the list
        // is also ignored, so the first and last tiles never wrap around.
        int pos = rowApps.indexOf(key), dst = pos + d;
        if (!shift) return true;
        if (dst < 0 || dst >= rowApps.size()) return true;             // no wrap
        // Removing and reinserting shifts every app between pos and dst by one slot. For example,
        // moving from 2 to 9 puts items 3..9 into 2..8, so only that range needs new margins.
        rowApps.add(dst, rowApps.remove(pos));
        // Re-seat only the slots that actually changed.
        for (int i = Math.min(pos, dst); i <= Math.max(pos, dst); i++) {
            String k = rowApps.get(i);
            // Every key in rowApps must have a tile with a parent cell, or this throws.
            View cell = (View) tile(k).getParent();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cell.getLayoutParams();
            lp.leftMargin = gridX(i);
            lp.topMargin = gridY(i);
            cell.setLayoutParams(lp);
        }
        // Keep the moved tile in view.
        final View placed = tile(key);
        // The rectangle is requested after the margin change has been laid out, so it uses the
        // tile's new position.
        placed.post(new Runnable() {
            public void run() {
                placed.requestRectangleOnScreen(new Rect(0, 0,
                        placed.getWidth(), placed.getHeight()));
            }
        });
        return true;
    }

    /**
     * A slash after the first character marks an input id rather than a package name.
     */
    private static boolean isInput(String action) { return action.indexOf('/') > 0; }

    /** The inputs the user actually sees: the shown ones, capped at four. */
    private List<TvInputInfo> hdmiInputs() {
        List<TvInputInfo> all = new ArrayList<>();
        Set<String> hidden = hiddenInputs();
        for (TvInputInfo in : allInputs()) if (!hidden.contains(in.getId())) all.add(in);
        // The list is sorted by id in allInputs, so the cap keeps the first four ids. The returned
        // sublist is a view over the list.
        return all.size() > 4 ? all.subList(0, 4) : all;
    }

    /**
     * Top-level, non-hidden HDMI inputs; with the "fakeinputs" preference set,
     * inputs of any type count.
     */
    private boolean countsAsInput(TvInputInfo in) {
        // Only the exact value "1" enables this; any other value or no value means HDMI only.
        boolean fake = "1".equals(prefs().getString("fakeinputs", null));
        return (fake || in.getType() == TvInputInfo.TYPE_HDMI)
                && in.getParentId() == null && !in.isHidden(this);
    }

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
        TvInputManager tim = (TvInputManager) context.getSystemService(TV_INPUT_SERVICE);
        if (tim != null) {
            for (TvInputInfo in : tim.getTvInputList()) {
                // Any passthrough input rules out a box before the CEC properties are read.
                if (in.isPassthroughInput()) return false;
            }
        }
        List<String> hdmi = cecTypes("ro.hdmi.device_type");
        List<String> cec = cecTypes("ro.hdmi.cec_device_types");
        // The "0" and "tv" markers are checked first, so a device that reports both kinds is never
        // treated as a box.
        if (hdmi.contains("0") || cec.contains("tv")) return false;
        return hdmi.contains("4") || cec.contains("playback_device");
    }

    private static List<String> cecTypes(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Object out = c.getMethod("get", String.class).invoke(null, key);
            String s = String.valueOf(out).trim();
            // The value is split on commas, with surrounding spaces dropped. An empty value, or
            // any reflection failure, yields an empty list, which matches none of the markers.
            return s.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(s.split("\\s*,\\s*"));
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    private TvInputInfo inputById(String id) {
        for (TvInputInfo in : allInputs()) if (in.getId().equals(id)) return in;
        return null;
    }

    private String inputLabel(TvInputInfo in) {
        String custom = inputNames().get(in.getId());
        // A user-set name takes priority over the system labels. Otherwise the order is custom
        // label, then label, then "HDMI".
        return custom != null ? Strings.t(custom) : tvInputLabel(in);
    }

    private String tvInputLabel(TvInputInfo in) {
        String label = inputLabelOrNull(in.loadCustomLabel(this));
        if (label == null) label = inputLabelOrNull(in.loadLabel(this));
        return label != null ? label : "HDMI";
    }

    private static String inputLabelOrNull(CharSequence source) {
        if (source == null || source.length() == 0) return null;
        String label = withoutDeviceType(source.toString());
        // On that manufacturer, an empty or literal "null" label counts as missing, so the caller
        // falls through to the next label source.
        if ("Philips".equalsIgnoreCase(Build.MANUFACTURER)
                && (label.isEmpty() || "null".equals(label))) {
            return null;
        }
        return label;
    }

    private static String withoutDeviceType(String label) {
        if (!"Philips".equalsIgnoreCase(Build.MANUFACTURER)) return label;
        int ampersand = label.lastIndexOf('&');
        // On the one manufacturer checked, a trailing "&" or "&null" is stripped. The second rule
        // strips an uppercase tag of at least 3 characters after '&', such as "Console&PLAYBACK"
        // becoming "Console", but only when '&' is not the first character.
        if (ampersand >= 0 && (label.endsWith("&") || label.endsWith("&null"))) {
            return label.substring(0, ampersand).trim();
        }
        if (ampersand > 0
                && label.substring(ampersand + 1).matches("[A-Z][A-Z0-9_]{2,}")) {
            return label.substring(0, ampersand).trim();
        }
        return label;
    }

    /** True when the package is installed and not a system app. */
    private boolean userInstalled(String action) {
        try {
            return (getPackageManager().getApplicationInfo(action, 0).flags
                    & ApplicationInfo.FLAG_SYSTEM) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Intent launchIntent(PackageManager pm, String action) {
        Intent leanback = pm.getLeanbackLaunchIntentForPackage(action);
        // The leanback launcher intent is preferred. The result can be null when the package has
        // neither.
        return leanback != null ? leanback : pm.getLaunchIntentForPackage(action);
    }

    interface Pick {
        void at(int index);
    }

     interface Icon {
         Drawable at(int size) throws Exception;
     }

    private static Typeface regular, semibold, bold; // thm-regular / -medium / -bold

    /** Loads once. */
    private static void loadFonts(Context context) {
        if (regular != null) return;
        try {
            // Font files in the app's external "fonts" dir override the bundled ones.
            File dir = context.getExternalFilesDir("fonts");
            File reg = new File(dir, "thm-regular.otf"),
                    med = new File(dir, "thm-medium.otf"),
                    bol = new File(dir, "thm-bold.otf");
            // All three external files must exist, or none are used. A partial failure clears all
            // three, so faces from the two sources are never mixed.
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
            regular = asset(context, "thm-regular.otf", Typeface.create("sans-serif", Typeface.NORMAL));
        semibold = asset(context, "thm-medium.otf", Typeface.create("sans-serif-medium", Typeface.NORMAL));
        bold = asset(context, "thm-bold.otf", Typeface.create("sans-serif", Typeface.BOLD));}
    }

    /** Typeface from one asset with a second asset as fallback for missing glyphs. */
    private static Typeface font(Context context, String latin, String faFile,
                                  Typeface latinFallback) {
        // CustomFallbackBuilder needs API 29. If building either font fails, only the first asset
        // is used.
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
        try {
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            if (dw <= 0 || dh <= 0) { dw = w; dh = h; }
            // The larger factor fills both sides and crops the overflow. For example, 100x50 into
            // 200x200 gives k 4, so the drawable is drawn at 400x200 with bounds (-100, 0, 300,
            // 200). Without an intrinsic size, the drawable fills w x h exactly.
            float k = Math.max((float) w / dw, (float) h / dh); // cover, crop overflow
            int tw = Math.round(dw * k), th = Math.round(dh * k);
            d.setBounds((w - tw) / 2, (h - th) / 2, (w - tw) / 2 + tw, (h - th) / 2 + th);
            d.draw(new Canvas(b));
            return new BitmapDrawable(getResources(), b);
        } catch (Throwable ignored) { return d; }
    }

    private int px(int dp) { return Math.round(dp * scale); }

    private TextClock clock(String f12, String f24, int size, int color, Typeface tf) {
        TextClock t = new TextClock(this);
        t.setFormat12Hour(f12);
        t.setFormat24Hour(f24);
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

    private static FrameLayout.LayoutParams at(int x, int y, int w, int h) {
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(w, h);
        l.leftMargin = x;
        l.topMargin = y;
        return l;
    }

}
