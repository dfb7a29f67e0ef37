package ai.zid.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import java.util.Arrays;

public class MainActivity extends Activity {

    private float scale = 1f;

    interface Icon { Drawable at(int index) throws Exception; }
    interface Pick { void at(int i); }

    // ---- Appearance (light / dark / crystal / tinted) ---------------------

    private static final String[] TINT_NAMES_EN = {"None","Blue","Purple","Pink","Red","Orange","Gold","Green","Teal"};
    private static final int[] TINTS = {
        0x00000000, 0xFF3D8BFF, 0xFF8E5CFF, 0xFFFF5FA2, 0xFFFF4D4D,
        0xFFFF8A3D, 0xFFFFC53D, 0xFF3DDC84, 0xFF2EC4C4
    };

    private String tintName(int color) {
        if (color == 0) color = TINTS[1]; // 0 is treated as the default tint
        for (int i = 0; i < TINTS.length; i++) if (TINTS[i] == color) return RTL ? TINT_NAMES_AR[i] : TINT_NAMES_EN[i];
        return "";
    }

    private static Typeface regular, semibold;
    private boolean RTL;
    private Cube3D cube;
    private String focusedKey;                 // stable key of the last-focused tile

    private void showAppearance(final String[] ids, final String[] names, final int cur) {
        final CrystalPanel p = new CrystalPanel(this, L("Appearance", "المظهر"), scale, RTL,
                "dark".equals(look()), regular, semibold, false, px(30));
        // One-element arrays let the anonymous Runnable call itself to rebuild the list and change
        // the focus row. Captured locals could not be reassigned.
        final Runnable[] fill = new Runnable[1];
        final int[] focusAt = { cur };
        fill[0] = new Runnable() { public void run() {
            java.util.List<CrystalPanel.Item> items = new java.util.ArrayList<CrystalPanel.Item>();
            Icon ic = radio(cur);
            for (int i = 0; i < ids.length; i++) {
                // If an icon fails to load, the row is still shown, just without an icon.
                Drawable d = null; try { d = ic.at(i); } catch (Exception ignored) {}
                String sub = "tinted".equals(ids[i]) ? tintName(prefs().getInt("glass_tint", TINTS[1])) : null;
                if ("tinted".equals(ids[i]))
                    items.add(new CrystalPanel.Item(names[i], sub, d, true, new Runnable() {
                        public void run() { // Tinted -> straight into the tint colours, kept in Customize
                            chooseTint(new Runnable() { public void run() {
                                // focusedKey is set before buildTiles() so the rebuilt tiles can
                                // refocus the settings tile. showCustomize(0) then focuses the
                                // Appearance row.
                                applyLook(); focusedKey = "settings"; buildTiles(); enterTiles(); showCustomize(0); }});
                        }}));
                else { final int idx = i;
                    items.add(new CrystalPanel.Item(names[i], sub, d, true, new Runnable() { public void run() {
                        prefs().edit().putString("look", ids[idx]).apply();
                        applyLook(); focusedKey = "settings"; buildTiles(); enterTiles(); showCustomize(0);
                    }}));
                }
            }
            // This is read again on every rebuild. The handler below stores the opposite value and
            // then refills, so the sub-label follows the new state.
            boolean follows = wallpaperFollowsLook();
            items.add(new CrystalPanel.Item(
                L("Change wallpaper with mode", "تغيير الخلفية مع الوضع"),
                (follows ? L("On", "يعمل") : L("Off", "مغلق"))
                    + "  ·  " + L("Milky Way in Dark, Mountains otherwise",
                        "درب التبانة في الداكن، والجبال في غيره"),
                null, false, new Runnable() { public void run() {
                prefs().edit().putBoolean("wallpaper_follows", !follows).apply();
                if (!follows) applyLook();   // turning ON retunes the wall now
                // The toggle row is appended after the ids.length look rows, so its index is
                // ids.length.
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
        return new SystemScreens(MainActivity.this, scale, RTL,
                "dark".equals(look()), regular, semibold);
    }


    private void chooseTimeFormat() {
        String[] opts = {L("Automatic", "تلقائي"),
                L("12-hour", "١٢ ساعة"), L("24-hour", "٢٤ ساعة")};
        String cur = prefs().getString("clock", null);
        int sel = "12".equals(cur) ? 1 : "24".equals(cur) ? 2 : 0;
        choose(L("Time format", "نظام الوقت"), opts, sel, new Pick() { public void at(int i) {
            SharedPreferences.Editor e = prefs().edit();
            // For Automatic the key is removed, so getString returns null next time and sel falls
            // back to 0.
            if (i == 0) e.remove("clock"); else e.putString("clock", i == 1 ? "12" : "24");
            e.apply(); recreate();
        }});
    }

    /** Tiny helper so the Customize items read clearly. */
    private CrystalPanel.Item item(String title, String sub, Runnable act) {
        return new CrystalPanel.Item(title, sub, null, true, act);
    }

    // ---- Customize ---------------------------------------------------------
    /**
     * Appearance, Wallpaper, Weather, Clock, cube and Crystal UI clarity — all
     * in one list; focusAt selects the row that gets focus.
     */
    private void showCustomize(int focusAt) {
        final String[] lookIds = {"light","dark","crystal","tinted"};
        final String[] lookNames = {L("Light", "فاتح"), L("Dark", "داكن"),
                "Crystal UI", L("Tinted", "ملوّن")};
        final String[] clockSt = {"Crystal UI", L("Solid", "عادية")};
        final String[] digSt = {L("English 123", "إنجليزية 123"), L("Arabic ١٢٣", "عربية ١٢٣")};
        final String[] cubeOpts = {L("Show", "يظهر"), L("Hide", "مخفي")};
        final String[] thickNames = {L("Thin", "رفيعة"), L("Medium", "متوسطة"), L("Bold", "عريضة")};
        final String[] clarityNames = {L("Clear", "شفاف"), L("Normal", "عادي"), L("Frosted", "مثلّج")};
        // If look() is not a known id, indexOf gives -1. Clamping shows Light rather than throwing
        // on lookNames[-1].
        final int appAt = Math.max(0, Arrays.asList(lookIds).indexOf(look()));
        final int digAt = arabicDigits() ? 1 : 0;
        // The stored value is used directly as an index into thickNames.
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
        final int wxAt = weatherMode();
        String wxSub = wxNames[wxAt];
        // The live condition is only appended once weather_at holds a time, that is, after weather
        // has been fetched at least once.
        if (wxAt == 0 && prefs().getLong("weather_at", 0) > 0)
            wxSub += " · " + weatherName(prefs().getInt("weather_kind", 0));
        items.add(item(L("Weather on wallpaper", "الطقس على الخلفية"), wxSub, new Runnable() { public void run() {
            choose(L("Weather on wallpaper", "الطقس على الخلفية"), wxNames, wxAt, new Pick() { public void at(int i) {
                prefs().edit().putInt("weather_mode", i).apply();
                applyWeather();
                if (i == 0) refreshWeather(true);
                // The Customize rows are, in order: 0 Appearance, 1 Wallpaper, 2 Weather, 3 Clock,
                // 4 thickness, 5 numbers, 6 cube, 7 Crystal UI. These focus numbers and the
                // reopen_customize values must match those positions, so adding or reordering a
                // row means updating them.
                showCustomize(2);
            }});
        }}));
        items.add(item(L("Clock", "الساعة"), clockSt[clockGlass() ? 0 : 1], new Runnable() { public void run() {
            choose(L("Clock", "الساعة"), clockSt, clockGlass() ? 0 : 1, new Pick() { public void at(int i) {
                // recreate() rebuilds the activity. Before that, this row's index is saved under
                // reopen_customize, next to the choice.
                prefs().edit().putString("clockstyle", i == 0 ? "glass" : "solid").putInt("reopen_customize", 3).apply();
                recreate(); }});
        }}));
        items.add(item(L("Clock thickness", "سماكة الساعة"), thickNames[thickAt], new Runnable() { public void run() {
            choose(L("Clock thickness", "سماكة الساعة"), thickNames, thickAt, new Pick() { public void at(int i) {
                prefs().edit().putInt("clock_weight", i).putInt("reopen_customize", 4).apply(); recreate(); }});
        }}));
        items.add(item(L("Clock numbers", "أرقام الساعة"), digSt[digAt], new Runnable() { public void run() {
            choose(L("Clock numbers", "أرقام الساعة"), digSt, digAt, new Pick() { public void at(int i) {
                prefs().edit().putString("digits", i == 1 ? "ar" : "en").putInt("reopen_customize", 5).apply(); recreate(); }});
        }}));
        items.add(item(L("Zid AI cube", "مكعب Zid AI"), cubeOpts[cubeOn() ? 0 : 1], new Runnable() { public void run() {
            choose(L("Zid AI cube", "مكعب Zid AI"), cubeOpts, cubeOn() ? 0 : 1, new Pick() { public void at(int i) {
                prefs().edit().putString("cube", i == 0 ? "on" : "off").apply();
                // Show/hide the cube in place instead of recreating the page.
                if (i == 0) { cube.setVisibility(View.VISIBLE); cube.play();
                    cube.nudge(1f);
                    Scene.enter(cube, px(36), 0.8f, 0L, 900L);
                } else { cube.pause(); cube.setVisibility(View.GONE); }
                // No recreate() happens here, so no reopen_customize value is needed. The panel is
                // rebuilt with focus on the cube row.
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
        // The name lists and TINTS must stay parallel, in the same order and length. Index 0
        // ("None") is dropped here, so row i stands for TINTS[i + 1]. For example, Purple is
        // TINTS[2] and shows as row 1.
        String[] opts = Arrays.copyOfRange(RTL ? TINT_NAMES_AR : TINT_NAMES_EN, 1, TINTS.length);
        int sel = 0;
        // Starts at 1 to skip None, and maps back with i - 1. If the stored tint is not in TINTS,
        // sel stays 0 and the Blue row gets focus.
        for (int i = 1; i < TINTS.length; i++)
            if (TINTS[i] == prefs().getInt("glass_tint", TINTS[1])) sel = i - 1;
        choose(L("Tint colour", "لون التلوين"), opts, sel, new Pick() { public void at(int i) {
            // "look" is written together with the colour, so Tinted is only stored once a colour
            // is actually picked. Looks.tint is set as well so that applyLook() in after sees the
            // new colour at once.
            prefs().edit().putString("look", "tinted").putInt("glass_tint", TINTS[i + 1]).apply();
            Looks.tint = TINTS[i + 1];
            after.run();
        }});
    }

}
