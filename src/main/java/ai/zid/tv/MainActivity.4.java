package ai.zid.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.tv.TvContract;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class MainActivity extends Activity {

    private static Typeface regular, semibold;

    private float scale = 1f;
    private FrameLayout root;
    private boolean RTL;
    private final List<View> tiles = new ArrayList<>();
    /**
     * Weak keys, so views that leave the screen do not stay reachable through their animators.
     */
    private final Map<View, ValueAnimator> lifts = new WeakHashMap<>();
    private String focusedKey;
    private Scene scene;
    private CrystalClock timeView;
    private ImageView netIcon;
    private int netState = -1;

    private static final String[] WALLPAPER_NAMES = {"Zid AI", "Zid AI Night", "Dusk", "Midnight", "Plum", "Forest",
            "Graphite", "Ocean", "Ember", "Sunset", "Lagoon", "Aurora", "Coral", "Iris", "Meadow", "Gold"};
    private static final String[][] LIVE_TV = {{"com.android.tv", "com.android.tv.MainActivity"},
            {"com.droidlogic.android.tv", "com.android.tv.TvActivity"}};

    private void lift(View v, GradientDrawable bg, boolean on,
                      int restFill, int focusFill, int restRadius, int focusRadius) {
        // Cancelling first stops a running focus-out animation from finishing on top of this one.
        v.animate().cancel();
        v.animate().scaleX(on ? 1.10f : 1f).scaleY(on ? 1.10f : 1f).translationZ(on ? px(26) : 0f)
                .setDuration(180).setInterpolator(FOCUS_EASE)
                .withLayer().start();
        tween(v, bg, on, restFill, focusFill, restRadius, focusRadius);
    }

    private void tween(View v, GradientDrawable bg, boolean on,
                       int restFill, int focusFill, int restRadius, int focusRadius) {
        if (bg == null) return;
        // Only one fill/radius animator may drive a view's background at a time. The old one is
        // taken out of the map before it is cancelled.
        ValueAnimator prev = lifts.remove(v);
        if (prev != null) prev.cancel();
        final int fillFrom = on ? restFill : focusFill, fillTo = on ? focusFill : restFill;
        final int radiusFrom = on ? restRadius : focusRadius, radiusTo = on ? focusRadius : restRadius;
        // Nothing to tween when both ends match. The focus circles in addIcon pass radius 0 to 0,
        // so only their fill animates.
        if (fillFrom == fillTo && radiusFrom == radiusTo) return;
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(180);
        anim.setInterpolator(FOCUS_EASE);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                float f = (float) a.getAnimatedValue();
                if (fillFrom != fillTo) bg.setColor(blend(fillFrom, fillTo, f));
                if (radiusFrom != radiusTo) bg.setCornerRadius(radiusFrom + (radiusTo - radiusFrom) * f);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            // This is an identity check, so an animator that ends after a newer one was stored
            // never evicts the newer entry.
            public void onAnimationEnd(Animator an) { if (lifts.get(v) == anim) lifts.remove(v); }
        });
        lifts.put(v, anim);
        anim.start();
    }

    /**
     * Blends each ARGB channel linearly on its own. For example, blend(0x00000000, 0x38FFFFFF,
     * 0.5f) gives alpha 0x1C and each colour channel 0x80 (127.5 rounded), so 0x1C808080.
     */
    private static int blend(int a, int b, float f) {
        return (channel(a, b, 24, f) << 24) | (channel(a, b, 16, f) << 16)
                | (channel(a, b, 8, f) << 8) | channel(a, b, 0, f);
    }
    private static int channel(int a, int b, int shift, float f) {
        // The unsigned shift keeps the alpha of negative colours as a value from 0 to 255. With f
        // between 0 and 1 the result stays in that range, so it never spills into the next
        // channel.
        int ca = (a >>> shift) & 0xff, cb = (b >>> shift) & 0xff;
        return Math.round(ca + (cb - ca) * f);
    }

    private static final Interpolator FOCUS_EASE = new DecelerateInterpolator(1.8f);

    private ImageView addIcon(final String key, String desc, Drawable icon, int index) {
        final int size = px(72), inner = px(40);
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
                lift(v, bg, focused, 0x00000000, 0x38FFFFFF, 0, 0);
            }
        });
        circle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { open(key); }
        });
        final FrameLayout wrap = new FrameLayout(this);
        // The circle grows to 1.10x and gains elevation on focus. Without this the wrap, which is
        // exactly the circle's size, would clip it.
        wrap.setClipChildren(false);
        wrap.addView(circle, new FrameLayout.LayoutParams(size, size));
        root.addView(wrap, at(mx(index, size), px(76), size, size));
        tiles.add(circle);
        // The inner image is returned so the caller can replace the icon later.
        return iv;
    }

    private void open(String key) {
        // Keys are matched in this order. Anything that is not a reserved key, an input or a
        // "quick:" key is treated as something launchIntent can resolve.
        if ("add".equals(key)) { showAddMenu(-1); return; }
        if ("settings".equals(key)) {
            List<String> items = new ArrayList<>(Arrays.asList(SETTINGS_ITEMS));
            if (isBox(this)) items.remove("Brightness");
            String[] shown = items.toArray(new String[0]);
            showSettings();
            return;
        }
        if (isInput(key)) { openInput(key); return; }
        if ("remote:web".equals(key)) { systems().webRemote(); return; }
        if ("network".equals(key)) { openNetworkSettings(); return; }
        if (key.startsWith("quick:")) { openQuick(key.substring("quick:".length())); return; }
        final PackageManager pm = getPackageManager();
        Intent launch = launchIntent(pm, key);
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final View from = tile(key);
        Bundle opts = null;
        // The scale-up transition needs a laid-out view, so a tile with width 0 launches without
        // it.
        if (from != null && from.getWidth() > 0) {
            from.animate().scaleX(1.17f).scaleY(1.17f).setStartDelay(0).setDuration(120)
                    .setInterpolator(FOCUS_EASE).withLayer().withEndAction(new Runnable() {
                // The press pulse settles back to the focus size only if the tile still holds
                // focus.
                public void run() { from.animate().scaleX(from.hasFocus() ? 1.10f : 1f).scaleY(from.hasFocus() ? 1.10f : 1f)
                        .setDuration(260).setInterpolator(FOCUS_EASE).start(); }
            }).start();
            try {
                opts = ActivityOptions.makeScaleUpAnimation(from, 0, 0, from.getWidth(), from.getHeight()).toBundle();
            } catch (Exception ignored) { }
        }
        // A failed launch is dropped silently and leaves the screen unchanged.
        try { startActivity(launch, opts); } catch (Exception ignored) { }
    }

    private void openInput(String inputId) {
        Intent input = new Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(inputId));
        List<Intent> players = new ArrayList<>();
        // Players are tried in order: the input player, only when it is the default handler; then
        // the known live-TV activities that resolve; then the plain intent. The first one that
        // starts wins.
        ResolveInfo def = getPackageManager().resolveActivity(input, PackageManager.MATCH_DEFAULT_ONLY);
        if (def != null && def.activityInfo != null && "com.google.android.tv.inputplayer".equals(def.activityInfo.packageName))
            players.add(new Intent(input).setClassName("com.google.android.tv.inputplayer", def.activityInfo.name));
        for (String[] p : LIVE_TV) {
            Intent tv = new Intent(input).setClassName(p[0], p[1]);
            if (tv.resolveActivity(getPackageManager()) != null) players.add(tv);
        }
        players.add(input);
        for (Intent i : players) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { startActivity(i); return; } catch (Exception ignored) { }
        }
    }

    private static final String[] QUICK_NAMES = {"bluetooth", "sound", "picture"};

    private List<Integer> quickList() {
        List<Integer> ids = new ArrayList<>();
        String saved = getSharedPreferences("config", MODE_PRIVATE).getString("quick", null);
        if (saved == null) return ids;
        // Tokens may be split by commas or whitespace, and case is ignored. Unknown names and
        // repeats are skipped, and so is the empty token from a leading separator. For example,
        // "Sound, bluetooth sound" gives [1, 0].
        for (String token : saved.split("[,\\s]+")) {
            int i = Arrays.asList(QUICK_NAMES).indexOf(token.toLowerCase(Locale.ROOT));
            if (i < 0 || ids.contains(i)) continue;
            // A name with no resolvable intent on this device is left out of the list.
            if (!quickIntents(QUICK_NAMES[i]).isEmpty()) ids.add(i);
        }
        return ids;
    }

    // 0 = offline, 1..3 = Wi-Fi signal bars, 4 = any other link
    private int networkState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return 0;
        try {
            int rssi;
            if (Build.VERSION.SDK_INT >= 23) {
                NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (c == null) return 0;
                if (!c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return 4;
                // Integer.MIN_VALUE marks an unknown RSSI. It is also what getSignalStrength
                // reports when unspecified, so both cases fall back to WifiManager below.
                rssi = Build.VERSION.SDK_INT >= 29 ? c.getSignalStrength() : Integer.MIN_VALUE;
            } else {
                @SuppressWarnings("deprecation") NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null || !ni.isConnected()) return 0;
                if (ni.getType() != ConnectivityManager.TYPE_WIFI) return 4;
                rssi = Integer.MIN_VALUE;
            }
            if (rssi == Integer.MIN_VALUE) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wm != null && wm.getConnectionInfo() != null) rssi = wm.getConnectionInfo().getRssi();
            }
            // calculateSignalLevel with 3 levels returns 0 to 2, so Wi-Fi maps to 1 to 3.
            return 1 + WifiManager.calculateSignalLevel(rssi, 3);
        } catch (Exception ignored) { }
        return 0;
    }

    private void refreshNetwork() {
        if (netIcon == null) return;
        int state = networkState();
        // The icon is redrawn only on a change. The initial -1 forces the first draw.
        if (state == netState) return;
        netState = state;
        if (state == 4) netIcon.setImageDrawable(new LineIcon(LineIcon.ETHERNET));
        else {
            LineIcon ghost = new LineIcon(LineIcon.WIFI);
            // A faint full Wi-Fi shape (71 of 255) sits under the current bars, or under the slash
            // when offline.
            ghost.setAlpha(71);
            int[] bars = state == 0 ? LineIcon.SLASH : state == 1 ? LineIcon.WIFI_1
                    : state == 2 ? LineIcon.WIFI_2 : LineIcon.WIFI;
            netIcon.setImageDrawable(new LayerDrawable(new Drawable[]{ghost, new LineIcon(bars)}));
        }
        ((View) netIcon.getParent()).setContentDescription(state == 0 ? Strings.t("Offline")
                : state == 4 ? "Ethernet" : "Wi-Fi");
    }

    private String wifiSummary() {
        try { return WifiScreen.summary(this, RTL); }
        catch (Exception ignored) { return null; }
    }
    private void showWifi() {
        try { new WifiScreen(this, scale, RTL, "dark".equals(look()), regular, semibold).show(); }
        catch (Exception e) { openAction(Settings.ACTION_WIFI_SETTINGS); }
    }

    private void applyLook() {
        if (scene == null) return;
        // Wallpapers 0 and 1 are the day and night pair. On a mismatch the choice is saved and
        // showWallpaper takes over, so the reload below is skipped.
        if (wallpaperFollowsLook()) {
            int night = "dark".equals(look()) ? 1 : 0;
            if (night != wallpaper()) {
                prefs().edit().putString("wallpaper", WALLPAPER_NAMES[night]).apply();
                showWallpaper(night);
                return;
            }
        }
        boolean had = scene.back.getDrawable() != null;
        boolean changed = scene.load(sceneVariant(wallpaper()));
        if (timeView != null) timeView.setNight(nightClock(wallpaper()));
        // The cross-fade runs only when an image was already showing and it changed. A first load
        // appears without a fade from blank.
        if (changed && had && root != null && root.isAttachedToWindow()
                && scene.back.getVisibility() == View.VISIBLE) {
            for (View v : new View[]{scene.back, scene.front}) {
                v.setAlpha(0f);
                v.animate().alpha(1f).setStartDelay(0).setDuration(700).setInterpolator(Scene.EASE).start();
            }
        }
    }

    private void openNetworkSettings() {
        // The in-app Wi-Fi screen is used unless the active link is a non-Wi-Fi one. Otherwise
        // system screens are tried from most to least specific.
        if (getSystemService(WIFI_SERVICE) != null && networkState() != 4) { showWifi(); return; }
        for (String a : new String[]{Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS}) {
            try { startActivity(new Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
            catch (Exception ignored) { }
        }
    }

    private List<Intent> quickIntents(String which) {
        List<Intent> out = new ArrayList<>();
        String picType = which.equals("sound") ? "SoundPreset" : which.equals("picture") ? "picture" : null;
        if (picType != null) {
            // The SHOW_WINDOW service intents exist only for sound and picture. They come first,
            // so openQuick prefers them over the standard settings screens.
            for (String tv : new String[]{"com.tcl.settings", "com.android.tv.settings"}) {
                out.add(new Intent("com.tcl.settings.SHOW_WINDOW")
                        .setClassName(tv, "com.tcl.settings.ShowWindowService")
                        .putExtra("Type", picType));
            }
        }
        switch (which) {
            case "bluetooth":
                out.add(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                out.add(new Intent("com.google.android.intent.action.CONNECT_INPUT"));
                break;
            case "sound": out.add(new Intent(Settings.ACTION_SOUND_SETTINGS)); break;
            case "picture": out.add(new Intent(Settings.ACTION_DISPLAY_SETTINGS)); break;
            // An unknown name returns the empty list before any resolution.
            default: return out;
        }
        PackageManager pm = getPackageManager();
        List<Intent> valid = new ArrayList<>();
        for (Intent i : out) {
            // SHOW_WINDOW targets a service, so it has to be resolved as a service rather than as
            // an activity.
            boolean ok = "com.tcl.settings.SHOW_WINDOW".equals(i.getAction())
                    ? pm.resolveService(i, 0) != null
                    : i.resolveActivity(pm) != null;
            if (ok) valid.add(i);
        }
        return valid;
    }

    private boolean openQuick(String which) {
        // Returns true at the first intent that starts. Callers fall back on false.
        for (Intent i : quickIntents(which)) {
            try {
                if ("com.tcl.settings.SHOW_WINDOW".equals(i.getAction())) startService(i);
                else startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception ignored) { }
        }
        return false;
    }

    private static final String[] TV_DISPLAY_SOUND = {
            "com.android.tv.settings",
            "com.android.tv.settings.device.displaysound.DisplaySoundActivity"
    };

    private void openBrightness() {
        // Fallback order: the quick picture screen, then the TV display-and-sound activity, then
        // general settings.
        if (openQuick("picture")) return;
        Intent i = new Intent().setClassName(TV_DISPLAY_SOUND[0], TV_DISPLAY_SOUND[1]);
        if (i.resolveActivity(getPackageManager()) != null) {
            try { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; } catch (Exception ignored) { }
        }
        openTvSettings();
    }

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

    private static final String[] SETTINGS_ITEMS = {"Wallpaper", "Brightness", "TV settings"};

    interface Pick { void at(int which); }
    interface Icon { Drawable at(int i) throws Exception; }

    private void panel(String title, List<String> items, Pick done) { panel(title, items, null, 0, -1, null, done); }

    private void panel(String title, List<String> items, Icon icon, int iconPx, int selected, Pick live, Pick done) {
        CrystalPanel panel = new CrystalPanel(this, title, scale, RTL, "dark".equals(look()),
                regular, semibold, live != null, iconPx > 0 ? iconPx : px(40));
        List<CrystalPanel.Item> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Drawable d = null;
            // An icon that fails to load leaves that row without an icon instead of dropping the
            // row.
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
                // Cancel hands the live preview back the original selection exactly as passed,
                // including -1. Only the initial focus below is clamped to 0.
                public void run() { live.at(selected); }
            });
        }
        panel.setItems(rows, Math.max(0, selected));
        panel.show();
    }

    private void frost(Window w, boolean honor) {
        // Window blur needs API 31. Throwable is caught so that devices lacking the blur calls
        // still show the window without it.
        if (Build.VERSION.SDK_INT < 31) return;
        try {
            w.setBackgroundBlurRadius(px(70));
            if (honor) {
                w.addFlags(4);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.setBlurBehindRadius(px(28));
                w.setAttributes(lp);
            }
        } catch (Throwable ignored) { }
    }

    private Icon radio(final int selected) {
        return new Icon() {
            public Drawable at(int i) {
                GradientDrawable ring = new GradientDrawable();
                ring.setShape(GradientDrawable.OVAL);
                ring.setColor(i == selected ? 0x40FFFFFF : 0x00000000);
                // The stroke is kept at least 1 pixel so the ring stays visible at small scales.
                ring.setStroke(Math.max(1, px(3)), i == selected ? 0xFFFFFFFF : 0x80FFFFFF);
                if (i != selected) return ring;
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(0xFFFFFFFF);
                LayerDrawable chosen = new LayerDrawable(new Drawable[]{ring, dot});
                int inset = px(9);
                // The selected entry gets a solid dot inset 9 px inside its ring.
                chosen.setLayerInset(1, inset, inset, inset, inset);
                return chosen;
            }
        };
    }

    private void choose(String title, String[] items, int selected, final Pick done) {
        // Single-choice list with 30 px radio icons and no live preview.
        panel(title, Arrays.asList(items), radio(selected), px(30), selected, null, done);
    }
}
