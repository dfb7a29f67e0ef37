package ai.zid.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.tv.TvInputInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class MainActivity extends Activity {

    // System apps kept out of the app picker (Play is still offered).
    private static final List<String> NOT_APPS = Arrays.asList(
            "com.android.vending",                 // Google Play
            "com.android.tv.settings",             // Settings
            "com.android.tv",                      // TV live screen
            "com.google.android.tvlauncher",       // Google TV's own launcher
            "com.google.android.apps.tv.launcherx",
            "com.google.android.leanbacklauncher");

    private float scale = 1f;
    private final List<View> tiles = new ArrayList<>();
    private static Typeface regular, semibold;
    private String focusedKey;                 // survives rebuilds — focus is restored
    private final List<String> rowApps = new ArrayList<>();
    private int tileW;

    interface Pick { void at(int i); }

    interface Icon { Drawable at(int i) throws Exception; }

    private static final String[] EDIT_ITEMS = {"Move", "Replace", "Remove from home", "Uninstall"};
    private static final String[] EDIT_ITEMS_SYSTEM = {"Move", "Replace", "Remove from home", "App info"};

    private static final String[] INPUT_PRESETS = {
            "TV", "PlayStation", "Xbox", "Switch", "Laptop", "PC", "Blu-ray", "Soundbar"};
    private boolean RTL;

    private void showLegal() {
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

        int radius = px(40);
        CrystalPanel p = new CrystalPanel(this, L("Terms & privacy", "الشروط والخصوصية"),
                scale, RTL, "dark".equals(look()), regular, semibold, false, radius);
        p.setItems(items, 0);
        p.show();
    }

    // Open a page in some browser; if there is none, show the link so it still reads.
    private void web(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app handles the link, or building the intent throws, the link is shown in a
            // note instead.
            if (i.resolveActivity(getPackageManager()) != null) { startActivity(i); return; }
        } catch (Exception ignored) {}
        note(L("Read it on your phone", "اقرأها على جوالك"), url.replace("https://", ""));
    }

    private void note(String title, String line) {
        List<CrystalPanel.Item> items = new ArrayList<>();
        items.add(new CrystalPanel.Item(line, null, null, true, null));
        int radius = px(40);
        CrystalPanel p = new CrystalPanel(this, title, scale, RTL, "dark".equals(look()), regular, semibold, false, radius);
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
            // If the asset can't be read, the dialog still opens, with an empty body.
            in.close(); body = out.toString("UTF-8");
        } catch (Exception ignored) {}
        AlertDialog.Builder b = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        ScrollView sv = new ScrollView(b.getContext());
        TextView tv = text(px(22), 0xE6FFFFFF, regular);
        tv.setText(body);
        // Licence text reads left to right even when the UI is RTL.
        tv.setTextDirection(View.TEXT_DIRECTION_LTR);
        tv.setPadding(px(40), px(16), px(40), px(16));
        tv.setFocusable(true);
        sv.addView(tv);
        AlertDialog d = b.setTitle(title).setView(sv).setPositiveButton(android.R.string.ok, null).create();
        Window w = d.getWindow();
        w.setBackgroundDrawable(Looks.glass(px(26), 0xF20B1626, 0x2EFFFFFF, 0x0AFFFFFF, 0x47FFFFFF, Math.max(1, px(2))));
        d.show();
        w.setLayout(px(1100), px(820));
    }

    private void enterTiles() {
        int n = 0;
        for (View tile : tiles) {
            View cell = (View) tile.getParent();
            if (cell == null) continue;
            // Cells without a parent are skipped and use no step. The delay grows by 30 ms per
            // tile and is capped after 12 tiles at 360 ms, so long rows don't lag.
            Scene.enter(cell, px(30), 1f, Math.min(n++, 12) * 30L, 700);
        }
    }

    // Dropdown: a rounded glass panel under the anchor, with a highlight lens
    // that glides to the focused row.
    private void dropdown(final View anchor, String[] labels, final Pick pick) {
        final Dialog d = new Dialog(this, android.R.style.Theme_Material_Dialog_NoActionBar);
        final FrameLayout box = new FrameLayout(this);
        int pad = px(10);
        final int rowH = px(64);
        box.setPadding(pad, pad, pad, pad);
        final boolean dark = "dark".equals(look());
        box.setBackground(Looks.glass(px(26), dark ? 0xF0070C16 : 0xD90E1828,
                0x33FFFFFF, 0x0DFFFFFF, 0x59FFFFFF, Math.max(1, px(2))));

        final View lens = new View(this);
        lens.setBackground(Looks.glass(px(26 - pad), 0x2EFFFFFF, 0x33FFFFFF, 0x08FFFFFF, 0x73FFFFFF, Math.max(1, px(2))));
        // The lens stays invisible until a row first takes focus.
        lens.setAlpha(0f);
        box.addView(lens, new FrameLayout.LayoutParams(-1, rowH));

        final LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        box.addView(col, new FrameLayout.LayoutParams(-1, -2));

        // Width: the widest label, but never narrower than the anchor or px(320).
        float natural = 0;
        for (int i = 0; i < labels.length; i++) {
            final int row = i;
            final TextView t = text(px(26), 0xD9FFFFFF, regular);
            t.setText(Strings.t(labels[row]));
            t.setSingleLine(true);
            t.setGravity((RTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
            t.setPadding(px(22), 0, px(22), 0);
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
                        // On the first focus the lens jumps to the row and fades in, so it does
                        // not slide down from the top.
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
                // The menu is dismissed before pick runs, because pick may open another dialog.
                public void onClick(View v) { d.dismiss(); pick.at(row); }
            });
            col.addView(t, new LinearLayout.LayoutParams(-1, rowH));
        }

        d.setContentView(box);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // The anchor may be scaled, for example by focus. Its drawn height is height × scaleY, so
        // the menu sits below the visible edge.
        int anchorTop = loc[1] + Math.round(anchor.getHeight() * anchor.getScaleY());
        // For example, a 300 px tile at scale 1.1 gives 330, which beats px(320) unless a label
        // measures wider.
        int w = Math.max(Math.max(Math.round(anchor.getWidth() * anchor.getScaleX()), px(320)), (int) Math.ceil(natural));
        // For example, 4 rows at scale 1 give 20 + 4 × 64 = 276 px.
        int h = pad * 2 + labels.length * rowH;
        int gap = px(64);
        int y = anchorTop + gap;
        int sh = getResources().getDisplayMetrics().heightPixels;
        // If the menu would run within px(24) of the screen bottom, it opens above the anchor
        // instead.
        if (y + h > sh - px(24)) y = loc[1] - h - px(16);   // not enough room below → flip above the tile
        Window wnd = d.getWindow();
        wnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The rest of the screen stays undimmed behind the menu.
        wnd.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        wnd.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams lp = wnd.getAttributes();
        // Aligned with the tile — its right edge, in RTL.
        lp.x = RTL ? Math.max(0, loc[0] + Math.round(anchor.getWidth() * anchor.getScaleX()) - w) : loc[0];
        lp.y = y; lp.width = w; lp.height = h;
        wnd.setAttributes(lp);
        // Pivot from the anchor — scale OUT of the tile, settle INTO place.
        box.setPivotX(RTL ? w : 0);
        // A menu flipped above the tile grows from its bottom edge, so it still seems to come out
        // of the tile.
        box.setPivotY(y < loc[1] ? h : 0);
        box.setAlpha(0f); box.setScaleX(0.9f); box.setScaleY(0.9f);
        d.show();
        box.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setStartDelay(0).setDuration(300)
                .setInterpolator(Scene.EASE).withLayer().start();
    }

    private void showEditMenu(final String key) {
        final int pos = rowApps.indexOf(key);
        if (pos < 0) return;
        final boolean user = userInstalled(key);     // only user-installed apps get an uninstall box
        // The two item lists differ only at index 3, so the indices tested below hold for both.
        dropdown(tile(key), user ? EDIT_ITEMS : EDIT_ITEMS_SYSTEM, new Pick() {
            public void at(int which) {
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
                    // pos was taken when the menu opened. This removes by index, not by key.
                    rowApps.remove(pos);
                    saveRow();
                    // Focus moves to the app that now sits in the removed slot, or to the new last
                    // app. For example, removing pos 2 from a row of 3 leaves size 2, so min(2, 1)
                    // = 1. An empty row focuses "add".
                    focusedKey = rowApps.isEmpty() ? "add" : rowApps.get(Math.min(pos, rowApps.size() - 1));
                    buildTiles();
                }
            }
        });
    }

    private void showInputMenu(final String id) {
        final View anchor = tile(id);
        if (anchor == null) return;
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
        final TvInputInfo info = inputById(id);
        if (info == null) return;
        final String own = tvInputLabel(info);
        final List<String> names = new ArrayList<>();
        names.add(own);
        // A preset equal to the input's own name is skipped, so it is not listed twice.
        for (String ppn : INPUT_PRESETS) if (!ppn.equals(own)) names.add(ppn);

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < names.size(); i++)
            labels.add(i == 0 ? own : Strings.t(names.get(i)));
        labels.add(Strings.t("Type a name…"));

        panel(Strings.t("Rename"), labels, new Pick() {
            public void at(int i) {
                // The custom entry is appended after every name, so its index is exactly
                // names.size().
                if (i == names.size()) { showInputNameEditor(id, own); return; }
                // Row 0 is the input's own name. Passing null drops the stored rename, so the
                // input's own label shows again.
                setInputName(id, i == 0 ? null : names.get(i));
                focusedKey = id;
                buildTiles();
            }
        });
    }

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
        // This is captured before any editing and is the reference for the delayed reselect.
        final String initialName = edit.getText().toString();
        edit.setSelectAllOnFocus(true);    // remote focus = "select the word"
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(32));
        edit.setTextColor(0xFFFFFFFF);
        FrameLayout frame = new FrameLayout(b.getContext());
        frame.setPadding(px(40), px(16), px(40), 0);
        frame.addView(edit, new FrameLayout.LayoutParams(-1, -2));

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
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(26));
        bg.setColor(0xFF17202D);
        bg.setStroke(Math.max(1, px(2)), 0x17FFFFFF);
        w.setBackgroundDrawable(bg);
        d.show();
        // AlertDialog sets its window size during show(), so the size is applied after it. The
        // same holds in showText.
        w.setLayout(px(800), -2);
        // AlertDialog only creates its buttons in show(), so this must follow d.show(). Replacing
        // the listener makes OK save through the same path as Done. Without it, OK would only
        // dismiss.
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
            // The name is selected again only if it is still unchanged, so text typed within the
            // 500 ms is not selected and overwritten.
            edit.postDelayed(new Runnable() { public void run() {
                if (d.isShowing() && edit.hasFocus()
                        && initialName.equals(edit.getText().toString()))
                    edit.selectAll();
            } }, 500);
        } });
    }

    private void hideInput(String id) {
        Set<String> hidden = hiddenInputs();
        hidden.add(id);
        saveHiddenInputs(hidden);
        focusedKey = "add";
        buildTiles();
    }

    private void showHiddenInputs() {
        final List<String> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        Set<String> hidden = hiddenInputs();
        // Only inputs still present are offered. Ids of inputs that have gone stay in the stored
        // set.
        for (TvInputInfo info : allInputs()) if (hidden.contains(info.getId())) {
            ids.add(info.getId());
            names.add(inputLabel(info));
        }
        // With nothing hidden, no panel opens.
        if (ids.isEmpty()) return;
        panel(Strings.t("Show hidden inputs"), names, new Pick() {
            public void at(int i) {
                Set<String> set = hiddenInputs();
                set.remove(ids.get(i));
                saveHiddenInputs(set);
                focusedKey = ids.get(i);
                buildTiles();
            }
        });
    }

    private SharedPreferences prefs() { return getSharedPreferences("config", MODE_PRIVATE); }

    // Stored as id=Name lines.
    private Map<String, String> inputNames() {
        Map<String, String> map = new HashMap<>();
        for (String line : prefs().getString("inputnames", "").split("\n")) {
            int eq = line.indexOf('=');
            // Only the first '=' splits, so a name may itself contain '='. Lines with no '=' or an
            // empty id are skipped.
            if (eq > 0) map.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return map;
    }

    private void setInputName(String id, String name) {
        if (name != null) {
            // Stored names are one per line, so a line break would split the entry. A name that is
            // blank after trimming counts as no rename.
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
        prefs().edit().putString("inputnames", sb.toString()).apply();
    }

    private Set<String> hiddenInputs() {
        Set<String> set = new HashSet<>();
        for (String id : prefs().getString("hiddeninputs", "").split("\n"))
            if (!id.isEmpty()) set.add(id);
        return set;
    }

    private void saveHiddenInputs(Set<String> set) {
        // Sorting gives the same stored text for the same set.
        prefs().edit().putString("hiddeninputs", TextUtils.join("\n", new TreeSet<>(set))).apply();
    }

    private void showAddMenu(final int replace) {
        final PackageManager pm = getPackageManager();
        // Everything installed that opens from the launcher, minus what is
        // already in the row, minus system noise apps.
        TreeMap<String, String> found = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String cat : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(cat), 0)) {
                String pkg = ri.activityInfo.packageName;
                // An app often resolves for both the leanback and the plain launcher category, and
                // a package can have several launcher activities. The containsValue check keeps
                // each package to one row.
                if (rowApps.contains(pkg) || found.containsValue(pkg)) continue;
                if (pkg.equals(getPackageName())) continue;
                // NOT_APPS also lists Play, so it is let through here by name, while the other
                // entries stay out of the picker.
                if (NOT_APPS.contains(pkg) && !pkg.equals("com.android.vending")) continue;
                String label = labelOf(pkg);
                // Labels are keys under a case-insensitive order, so a second app whose label
                // differs only in case is dropped. The first one seen wins, and leanback entries
                // are seen first.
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
        // The values and keySet of a TreeMap come in the same sorted order, so index i names the
        // same app in the labels, the icons and pkgs.
        final List<String> pkgs = new ArrayList<>(found.values());
        panel(replace < 0 ? Strings.t("Add an app")
                : String.format(Strings.t("Replace %s"), labelOf(rowApps.get(replace))),
                new ArrayList<>(found.keySet()), new Icon() {
            public Drawable at(int i) throws Exception { return fit(pm.getApplicationIcon(pkgs.get(i)), px(48), px(48)); }
        }, px(48), -1, null, new Pick() {
            public void at(int i) {
                // A negative replace means add to the end. Otherwise the app at that slot is
                // swapped.
                if (replace < 0) rowApps.add(pkgs.get(i));
                else rowApps.set(replace, pkgs.get(i));
                saveRow();
                focusedKey = pkgs.get(i);
                buildTiles();
            }
        });
    }

    private String labelOf(String pkg) {
        PackageManager pm = getPackageManager();
        try { return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(); }
        catch (Exception e) { return pkg; }
    }

    private void saveRow() {
        getSharedPreferences("config", MODE_PRIVATE).edit()
                .putString("apps", TextUtils.join(",", rowApps)).apply();
    }

    /**
     * Columns wrap every 7. Before mx, with px at scale 1 and tileW 200, col 8 gives 96 + 1 × 236
     * = 332.
     */
    private int gridX(int col) { return mx(px(96) + (col % 7) * (tileW + px(36)), tileW); }
}
