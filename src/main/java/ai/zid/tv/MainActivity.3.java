package ai.zid.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.tv.TvInputInfo;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    private static Typeface regular;
    /**
     * QUICK_NAMES, QUICK_LABELS and QUICK_ICONS are parallel arrays; each entry of quickList()
     * indexes all three.
     */
    private static final String[] QUICK_NAMES = {"bluetooth", "sound", "picture"};
    private static final String[] QUICK_LABELS = {"Bluetooth", "Sound", "Picture"};
    private static final int[][] QUICK_ICONS =
            {LineIcon.BLUETOOTH, LineIcon.SOUND, LineIcon.PICTURE};
    private static final Interpolator FOCUS_EASE = new DecelerateInterpolator(1.8F);
    private static final String[] WALLPAPER_NAMES = {"Nova", "Nova Night", "Dusk", "Midnight", "Plum", "Forest",
            "Graphite", "Ocean", "Ember", "Sunset", "Lagoon", "Aurora", "Coral", "Iris", "Meadow", "Gold"};

    /**
     * Selects the Arabic strings and mirrors the sheen tilt.
     */
    private boolean RTL;
    private FrameLayout root;
    private Scene scene;

    private final List<View> tiles = new ArrayList<>();
    // Current order of the app tiles; drives their grid positions and key moves.
    private final List<String> rowApps = new ArrayList<>();
    private String focusedKey;
    // The tile being moved with the D-pad; null when nothing is held.
    private String movingKey;
    private android.widget.TextView moveHint;
    private int tileW;
    private int tileH;
    private int gridTop; // absolute y of the top of the app grid

    private ImageView netIcon; // the network indicator icon
    private int netState = -1; // last drawn network state; -1 until refreshNetwork() draws it

    private String okDownKey;    // the tile an OK press began on
    private boolean longPressed; // its hold already opened the menu

    /**
     * Receives the index of a panel entry.
     */
    interface Pick { void at(int index); }

    private void refreshWeather(boolean explicit) {
        // Fresh means fetched within the last 30 minutes (1,800,000 ms). A missing timestamp reads
        // as 0 and is always stale.
        boolean fresh = System.currentTimeMillis()
                - prefs().getLong("weather_at", 0L) < 30 * 60 * 1000L;
        // An automatic refresh is skipped only when the data is fresh and a temperature is stored;
        // Integer.MIN_VALUE marks that none is stored.
        if (!explicit && fresh
                && prefs().getInt("weather_temp", Integer.MIN_VALUE)
                        != Integer.MIN_VALUE) return;
        Weather.fetch(this, new Weather.Done() {
            @Override public void got(int kind, int temp) {
                // The result is saved before the finishing check, so it is kept even when the
                // activity is closing.
                prefs().edit().putInt("weather_kind", kind).putInt("weather_temp", temp)
                        .putLong("weather_at", System.currentTimeMillis()).apply();
                if (isFinishing()) return;
                int w = wallpaper();
                // A photo wallpaper whose scene variant no longer matches is redrawn;
                // otherwise the weather is reapplied in place.
                if (scene != null && w != 16 && isPhoto(w)
                        && scene.shown() != sceneVariant(w)) {
                    showWallpaper(w);
                } else {
                    applyWeather();
                }
                updateWeatherLine();
            }
        });
    }

    private String weatherName(int kind) {
        String[] en = {"Sunny", "Partly cloudy", "Cloudy", "Rain", "Storm"};
        String[] ar = {"مشمس", "غائم جزئياً", "غائم", "ممطر", "عاصف"};
        // Out-of-range kinds are clamped: below 0 reads as sunny, above 4 as storm.
        return (RTL ? ar : en)[Math.max(0, Math.min(4, kind))];
    }

    // Wallpaper picker: the phone photo slot, then the two built-in scenes.
    // The photo slot opens the phone web remote until a photo has arrived.
    private void showWallpapers() {
        final int pick = px(40);
        final int PHONE = 16;
        final int[] order = {PHONE, 0, 1};
        List<String> names = new ArrayList<>();
        for (int n : order) names.add(wallpaperLabel(n));
        // Default to the second entry when the current wallpaper is not listed.
        int current = 1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == wallpaper()) { current = i; break; }
        }
        panel(Strings.t("Wallpaper"), names,
                new Icon() {
                    @Override public Drawable at(int index) {
                        int w = order[index];
                        if (w == PHONE) {
                            LineIcon li = new LineIcon(photoFile(MainActivity.this).isFile()
                                    ? LineIcon.PICTURE : LineIcon.PLUS);
                            li.setBounds(0, 0, pick, pick);
                            return li;
                        }
                        // Uses entries 0, 1, 3 and 4 of the scene palette; the two ends blend
                        // entries 3 and 4 toward base colour 0 through glow.
                        int[] colors = WALLPAPERS[w];
                        GradientDrawable c = new GradientDrawable(
                                GradientDrawable.Orientation.TL_BR,
                                new int[]{glow(colors[3], colors[0]), colors[1],
                                        glow(colors[4], colors[0])});
                        c.setShape(GradientDrawable.OVAL);
                        c.setStroke(Math.max(1, px(2)), 0x26FFFFFF);
                        c.setSize(pick, pick);
                        return c;
                    }
                },
                pick, current,
                new Pick() {
                    // Shows the entry without saving it; the photo slot shows nothing until a
                    // photo file exists.
                    @Override public void at(int index) {
                        int w = order[index];
                        if (w != PHONE || photoFile(MainActivity.this).isFile()) {
                            showWallpaper(w);
                        }
                    }
                },
                new Pick() {
                    // This pick saves a built-in choice. For the photo slot it applies the stored
                    // photo, or opens the phone web remote when there is none yet.
                    @Override public void at(int index) {
                        int w = order[index];
                        if (w == PHONE) {
                            if (photoFile(MainActivity.this).isFile()) photoArrived(MainActivity.this);
                            else systems().webRemote();
                        } else {
                            // Only built-in wallpapers reach here, since 16 would be past the end
                            // of WALLPAPER_NAMES. The choice is stored by name, not by index.
                            getSharedPreferences("config", MODE_PRIVATE).edit()
                                    .putString("wallpaper", WALLPAPER_NAMES[w]).apply();
                            showWallpaper(w);
                        }
                    }
                });
    }

    // Blends base toward c by c's alpha, tripled and capped at full strength.
    private static int glow(int c, int base) {
        // Alpha is tripled, so any alpha of 85 or more gives full c. For example, alpha 0x40 (64)
        // gives t = 192/255, about 0.75. The result is always opaque.
        float t = Math.min(1f, (c >>> 24) * 3 / 255f);
        int r = Math.round(Color.red(base) + (Color.red(c) - Color.red(base)) * t);
        int g = Math.round(Color.green(base) + (Color.green(c) - Color.green(base)) * t);
        int bl = Math.round(Color.blue(base) + (Color.blue(c) - Color.blue(base)) * t);
        return Color.rgb(r, g, bl);
    }

    private static GradientDrawable radial(int color, float cx, float cy, float radiusFraction) {
        GradientDrawable d = new GradientDrawable();
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Same RGB with zero alpha, so the gradient fades the colour out to transparent rather
        // than to black.
        int alpha = color & 0xFFFFFF;
        d.setColors(new int[]{color, alpha});
        d.setGradientCenter(cx, cy);
        d.setGradientRadius(radiusFraction);
        return d;
    }

    private void buildTiles() {
        final String focused = focusedKey;
        // Taken before rowApps is cleared below, to find the slot the focused app held.
        int before = rowApps.indexOf(focused);
        // Block focus while the grid is torn down and rebuilt.
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        for (View old : tiles) {
            // Each card sits in its own slot frame, so removing the card's parent removes the slot
            // together with its caption.
            View wrap = (View) old.getParent();
            ((ViewGroup) wrap.getParent()).removeView(wrap);
        }
        tiles.clear();
        rowApps.clear();
        // A rebuild drops any move in progress.
        movingKey = null;
        moveHint.setVisibility(View.GONE);

        PackageManager pm = getPackageManager();
        int edge = px(96);
        int gap = px(36);
        int screenW = getResources().getDisplayMetrics().widthPixels;
        // Seven tiles and six gaps fill the width between the edges. With screenW 1920, px(96) =
        // 96 and px(36) = 36, this gives (1920 - 192 - 216) / 7 = 216 wide and 216 * 9 / 16 = 121
        // high.
        int tileWidth = (screenW - 2 * edge - 6 * gap) / 7; // 7 per row
        int tileHeight = tileWidth * 9 / 16;
        tileW = tileWidth;
        tileH = tileHeight;

        List<String> favorites = appList(pm);
        // Add a Play Store tile to the fixed row when it is not already pinned.
        boolean showStore = !favorites.contains("com.android.vending")
                && launchIntent(pm, "com.android.vending") != null;
        int appCount = 0;
        for (String pkg : favorites) if (launchIntent(pm, pkg) != null) appCount++;
        appCount += 7; // rounds up to whole rows of seven
        // App rows grow upward from a fixed start; the fixed row sits right below them.
        int pitch = px(224);
        // This is launchable apps divided by seven, rounded up, with at least one row: 0 apps give
        // 1 row, 7 give 1, 8 give 2.
        int rows = Math.max(1, (appCount - 1) / 7);
        // Each extra row moves the top up one pitch until it clamps at px(400). From two rows on
        // (604 - 224 = 380) the clamp applies, so further rows push the grid and the fixed row
        // downward.
        gridTop = Math.max(px(400), px(604) - (rows - 1) * pitch);
        int bottomY = gridTop + rows * pitch;
        // The move hint sits above the first row.
        FrameLayout.LayoutParams hint = (FrameLayout.LayoutParams) moveHint.getLayoutParams();
        hint.topMargin = gridTop - px(64);
        root.setMinimumHeight(bottomY + tileHeight + px(96));

        int slot = 0;
        for (String pkg : favorites) {
            Intent intent = launchIntent(pm, pkg);
            if (intent == null) continue; // not launchable, no tile
            // Positions count only launchable packages, so the grid has no holes and rowApps
            // indexes match grid positions.
            int position = slot++;
            Drawable banner = null;
            try {
                banner = pm.getActivityBanner(intent);
                // The activity banner is tried first, then the application banner; a failed lookup
                // just leaves no banner.
                if (banner == null) banner = pm.getApplicationBanner(pkg);
            } catch (Exception ignored) { }
            String name;
            try { name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(); }
            catch (Exception e) { name = pkg; }
            Drawable fallback = null;
            // The app icon is fetched only as a fallback when there is no banner.
            if (banner == null) {
                try { fallback = pm.getApplicationIcon(pkg); } catch (Exception ignored) { }
            }
            rowApps.add(pkg);
            addTile(root, pkg, name, banner, null, fallback,
                    gridX(position), gridY(position), tileWidth, tileHeight);
        }

        int slotAt = 0;
        if (showStore) {
            addTile(root, "com.android.vending", L("Play Store", "متجر Play"), null, LineIcon.PLAY, null,
                    mx(edge + slotAt++ * (tileWidth + gap), tileWidth), bottomY, tileWidth, tileHeight);
        }
        // HDMI sources take the next slots of the fixed row, at most five with the store.
        List<TvInputInfo> hdmi = hdmiInputs();
        // Store, up to this many inputs, Settings and Add never exceed seven slots: 1 + 4 + 2 or 0
        // + 5 + 2.
        int capacity = 5 - (showStore ? 1 : 0);
        if (hdmi.size() > capacity) hdmi = hdmi.subList(0, capacity);
        for (TvInputInfo input : hdmi) {
            addTile(root, input.getId(), inputLabel(input), null, LineIcon.HDMI, null,
                    mx(edge + slotAt++ * (tileWidth + gap), tileWidth), bottomY, tileWidth, tileHeight);
        }
        addTile(root, "settings", Strings.t("Settings"), null, LineIcon.SETTINGS, null,
                mx(edge + slotAt++ * (tileWidth + gap), tileWidth), bottomY, tileWidth, tileHeight);
        addTile(root, "add", Strings.t("Add app"), null, LineIcon.PLUS, null,
                mx(edge + slotAt++ * (tileWidth + gap), tileWidth), bottomY, tileWidth, tileHeight);

        // Quick settings icons, then the phone remote and the network indicator,
        // laid out so the row ends at the right edge.
        List<Integer> picks = quickList();
        int quickW = px(72);
        int perIcon = quickW + px(12);
        int rightEdge = screenW - edge + (quickW - px(40)) / 2;
        // The row holds n quick icons plus the remote and network icons, with n + 1 gaps between
        // them, so the last icon ends exactly at rightEdge.
        int startX = rightEdge - (picks.size() + 2) * quickW - (picks.size() + 1) * px(12);
        int x = startX;
        for (int choice : picks) {
            addIcon("quick:" + QUICK_NAMES[choice], Strings.t(QUICK_LABELS[choice]),
                    new LineIcon(QUICK_ICONS[choice]), x);
            x += perIcon;
        }
        addIcon("remote:web", L("Phone remote", "ريموت الجوال"),
                new LineIcon(LineIcon.PHONE), x);
        x += perIcon;
        netIcon = addIcon("network", Strings.t("Network"), null, x);
        // Reset so the new icon counts as not yet drawn.
        netState = -1;
        refreshNetwork();

        // Re-enable focus and restore it; if the focused app is gone, focus the tile
        // now at its position.
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // before is -1 when nothing or a non-app tile had focus, and that key is kept; a null key
        // matches no tile and leaves focus unset. For example, with focus on the fifth app and
        // only three apps left, the third app is focused.
        String target = before >= 0 && !rowApps.contains(focused)
                ? (rowApps.isEmpty() ? "add"
                : rowApps.get(Math.min(before, rowApps.size() - 1))) : focused;
        View chosen = null;
        // Tags are the tile keys; if keys repeat, the last match wins.
        for (View t : tiles) if (t.getTag().equals(target)) chosen = t;
        if (chosen != null) chosen.requestFocus();
    }

    private void addTile(ViewGroup parent, final String key, String label,
                         Drawable banner, int[] iconGlyph, Drawable appIcon,
                         int x, int y, final int width, int height) {
        FrameLayout card = new FrameLayout(this);
        final GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(26));
        // Tile skin from the chosen look.
        String look = look();
        final boolean tinted = "tinted".equals(look);
        // Tinted also counts as crystal, so every look branch below tests tinted before crystal;
        // otherwise tinted tiles would get the crystal skin.
        final boolean crystal = "crystal".equals(look) || tinted;
        final boolean dark = "dark".equals(look);
        // True for the default look; banner art is recoloured for every other look.
        final boolean crystalText = !crystal && !dark;
        int rest;
        int lit;
        if (banner != null) {
            Drawable icon = fit(banner, width, height);
            // Only bitmap banners are recoloured, and only in non-default looks; if recolouring
            // throws, the banner is kept as is.
            if (icon instanceof BitmapDrawable && !crystalText) {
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
                rest = 0xFF0B111C; lit = 0xFF0B111C; bg.setStroke(Math.max(1, px(2)), 0x2EFFFFFF);
            } else {
                // rest and lit match here and in the dark branch above, so the background colour
                // does not change on focus.
                rest = 0xFF141C28; lit = 0xFF141C28;
            }
            bg.setColor(rest);
            ImageView art = new ImageView(this);
            art.setImageDrawable(icon);
            card.addView(art, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            if (tinted) {
                rest = Looks.tintTile(false); lit = Looks.tintTile(true);
                bg.setStroke(Math.max(1, px(2)), Looks.tintEdge());
            } else if (crystalText) {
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
            int glyphSize = px(iconGlyph != null ? 44 : 64);
            if (iconGlyph != null) {
                glyph.setImageDrawable(new LineIcon(iconGlyph));
                if (crystalText) glyph.setColorFilter(0xFF1C2230);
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
            android.widget.TextView labelView = text(px(24),
                    crystalText ? 0xF01C2230 : tinted ? 0xE0000000 | (Looks.tintInk() & 0xFFFFFF)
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
        // Clipping to the rounded outline keeps the art and the sheen inside the corners.
        card.setClipToOutline(true);
        // A soft tilted streak that shine() sweeps across the tile on focus; hidden at rest.
        final android.view.View sheen = new android.view.View(this);
        sheen.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00FFFFFF, 0x4DFFFFFF, 0x00FFFFFF}));
        sheen.setVisibility(View.INVISIBLE);
        sheen.setRotation(RTL ? -16f : 16f);
        // Twice the tile height, so the tilted streak still spans the full height; the tilt is
        // mirrored for RTL.
        card.addView(sheen, new FrameLayout.LayoutParams(Math.round(width * 0.42f), height * 2,
                Gravity.CENTER_VERTICAL));
        card.setFocusable(true);
        card.setTag(key);

        // On focus the caption rises into place beneath its tile.
        final float rise = px(12);
        final Interpolator ease = FOCUS_EASE;
        // Banner tiles get a caption that floats below the tile only on focus;
        // other tiles carry their label inside the card.
        final android.widget.TextView caption = banner == null ? null
                : text(px(24), 0xFFFFFFFF, regular);
        if (caption != null) {
            caption.setText(label);
            caption.setGravity(Gravity.CENTER_HORIZONTAL);
            caption.setVisibility(View.INVISIBLE);
        }

        final int tintRest = rest;
        final int tintLit = lit;
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the tile gaining focus records focusedKey, which buildTiles uses to restore
                // focus.
                if (hasFocus) { focusedKey = key; parallax(v); shine(sheen, width); }
                // Grow and lift on focus, settle back on blur.
                lift(v, bg, hasFocus, tintRest, tintLit, px(26), px(36));
                if (caption != null) {
                    // Cancelling first also drops a pending fade-out end action, so a quick blur
                    // and refocus cannot hide a caption that was just shown.
                    caption.animate().cancel();
                    if (hasFocus) {
                        caption.setVisibility(View.VISIBLE);
                        caption.setAlpha(0f);
                        caption.setTranslationY(rise);
                        caption.animate().alpha(1f).translationY(0f).setDuration(360)
                                .setInterpolator(ease).start();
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
        // Only app tiles are editable. This works because buildTiles adds the package to rowApps
        // before it calls addTile.
        final boolean editable = rowApps.contains(key);
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { open(key); }
        });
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
        } : "add".equals(key) && !hiddenInputs().isEmpty() ? new Runnable() {
            @Override public void run() { showHiddenInputs(); }
        } : null;
        card.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int code, KeyEvent event) {
                boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER
                        || code == KeyEvent.KEYCODE_ENTER
                        || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
                boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
                // While this tile is being moved, every key goes to moveKey first, including MENU
                // and OK.
                if (key.equals(movingKey)) return moveKey(key, code, ok, down);
                if (menu != null && code == KeyEvent.KEYCODE_MENU) {
                    // MENU is consumed on both down and up; the menu opens on release.
                    if (!down) menu.run();
                    return true;
                }
                if (!ok) return false;
                // OK downs and ups are both consumed, so a key launch goes only through the
                // release path below and never through the click listener.
                if (down) {
                    // The first down of a press records the tile it began on and clears the shared
                    // hold flag; repeats of the same press fall to the branch below.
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
                    return true;
                }
                // A short press that began on this tile and was not canceled launches.
                boolean launched = key.equals(okDownKey) && !event.isCanceled();
                // Cleared on every release, so a later release on another tile, without a press of
                // its own, cannot launch.
                okDownKey = null;
                if (launched && !longPressed) open(key);
                return true;
            }
        });

        FrameLayout slot = new FrameLayout(this);
        // Unclipped, so the card can draw beyond the slot when it grows on focus.
        slot.setClipChildren(false);
        slot.addView(card, new FrameLayout.LayoutParams(width, height));
        if (caption != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = px(22) + height;
            slot.addView(caption, lp);
        }
        parent.addView(slot, at(x, y, width, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The list holds the card, not the slot; buildTiles relies on this to remove slots through
        // the card's parent.
        tiles.add(card);
    }

    /**
     * Builds the drawable for the panel entry at index; it may throw.
     */
    interface Icon { Drawable at(int index) throws Exception; }

}
