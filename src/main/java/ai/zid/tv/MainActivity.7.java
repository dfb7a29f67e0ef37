package ai.zid.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Members used here that are declared elsewhere in the class:
//   private String look()
//   private boolean arabicDigits()
//   private String L(String s, String s1)
//   private void buildTiles()
//   private String wifiSummary()
//   private void showWifi()
//   private void applyLook()
//   private void openBrightness()
//   private void openAction(String... ss)
//   private void openTvSettings()
//   private void choose(String s, String[] ss, int i, Pick pick)
//   private SystemScreens systems()
//   private void chooseTimeFormat()
//   private CrystalPanel.Item item(String s, String s1, Runnable runnable)
//   private void showCustomize(int i)
//   private void showWhatsNew()
//   private void showSettings()
//   private void showLegal()
//   private void note(String s, String s1)
//   private void enterTiles()
//   private SharedPreferences prefs()
//   private void saveRow()
//   static boolean isBox(Context context)
//   private int px(int i)
public class MainActivity extends Activity {
    /**
     * Callback for choose(), given the index of the picked option in the array shown.
     */
    interface Pick { void at(int position); }
    private static Typeface regular;
    private static Typeface semibold;

    private FrameLayout root;
    private float scale = 1f;
    private final List<View> tiles = new ArrayList<>();
    private boolean RTL;
    private boolean setupShowing;
    private Updater updater;
    private final List<String> rowApps = new ArrayList<>();

    /** Builds and shows the Settings panel, focusing the item at fromIndex. */
    private void showSettings(final int fromIndex) {
        final String[] looks = {"light", "dark", "crystal"};
        final String[] lookNames = {L("Light", "فاتح"), L("Dark", "داكن"), "Crystal UI"};
        final String[] langs = {"English", "العربية"};
        final String[] cubes = {"Crystal UI", L("Solid", "عادية")};
        final String[] digits = {L("English 123", "إنجليزية 123"), L("Arabic ١٢٣", "عربية ١٢٣")};
        final String[] clocks = {L("Automatic", "تلقائي"), L("12-hour", "١٢ ساعة"), L("24-hour", "٢٤ ساعة")};
        final String[] onOff = {L("Show", "يظهر"), L("Hide", "مخفي")};
        // indexOf gives -1 for an unknown look, which falls back to 0.
        int lookCur = Math.max(0, Arrays.asList(looks).indexOf(look()));
        String cs = prefs().getString("clock", null);
        // Only "12" and "24" pick a fixed format. Null or any other value means Automatic (0),
        // matching the order of clocks.
        int clockCur = "12".equals(cs) ? 1 : "24".equals(cs) ? 2 : 0;
        arabicDigits();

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
                    // Index 4 is the Language row's position in items. Picking the language
                    // already in use reopens Settings on that row, so this number must change if
                    // rows are added or moved above it.
                    if ((pos == 1) == RTL) { showSettings(4); return; }
                    prefs().edit().putString("lang", pos == 1 ? "ar" : "en").remove("digits").apply();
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
                // On a box no brightness action is passed (null).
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
                    // The row is saved before the tiles are rebuilt from it.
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

        // Only the "dark" look gets the dark panel. Light and Crystal both use the light one.
        CrystalPanel panel = new CrystalPanel(this, Strings.t("Settings"), scale, RTL, "dark".equals(look()), regular, semibold, false, px(40));
        panel.setItems(items, fromIndex);
        panel.show();
    }

    /** Summary line for the iPhone remote row: off, not set up, or how many phones. */
    private String phoneRemoteSummary() {
        PhoneRemote r = PhoneRemote.get(this);
        // Off takes precedence over the phone count.
        if (!r.enabled()) return L("Off", "متوقف");
        int n = r.phones();
        if (n == 0) return L("Not set up", "غير مُعد");
        if (n == 1) return L("1 iPhone", "آيفون واحد");
        return L(n + " iPhones", n + " أجهزة آيفون");
    }

    /** Whether the Home accessibility service is switched on. */
    private boolean homeButtonOn() {
        String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is null when no service was ever enabled. Matching the package name with its
        // trailing slash stops a package whose name only starts with this one from counting.
        return enabled != null && enabled.contains(getPackageName() + "/");
    }

    /** Offers to turn the Home button back on, to skip for now, or to stop asking. */
    private void askHomeButton() {
        // Asking only when focused keeps this from stacking over another panel or showing behind
        // another window.
        if (isFinishing() || homeButtonOn() || !hasWindowFocus()) return;
        final List<CrystalPanel.Item> items = new ArrayList<>();
        items.add(new CrystalPanel.Item(L("Turn it back on", "أعد تفعيله"),
                L("In Accessibility, turn on \"Zid TV Home button\", then press Back", "من إمكانية الوصول فعّل \"Zid TV Home button\" ثم اضغط رجوع"),
                null, true, new Runnable() { @Override public void run() {
                    openAction(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                }}));
        // No action and nothing saved, so the question can come again.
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
        // Once setup_done is saved, the walkthrough never shows again.
        if (isFinishing() || prefs().getBoolean("setup_done", false)) return;
        // Steps: 0 language, 1 Home button, 2 look, anything higher is the final screen.
        int step = prefs().getInt("setup_step", 0);

        // Skip the Home button step when it is already on or not available.
        if (step == 1 && (homeButtonOn() || !HomeButton.available(this))) {
            // Saved so a later call does not land on step 1 again.
            prefs().edit().putInt("setup_step", 2).apply();
            step = 2;
        }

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
                        // The step stays 1 while the user is away. The next showSetup skips to 2
                        // only if the Home button is on by then.
                        setupShowing = false;
                        openAction(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    }}));
            // From Android 13 the accessibility switch may be restricted until allowed in App info.
            if (Build.VERSION.SDK_INT >= 33) {
                items.add(new CrystalPanel.Item(L("Switch greyed out?", "الخيار غير متاح؟"),
                        L("App info, then the menu, then Allow restricted settings", "معلومات التطبيق ثم القائمة ثم السماح بالإعدادات المقيدة"),
                        null, true, new Runnable() { @Override public void run() {
                            setupShowing = false;
                            // Any failure to open App info is ignored, and the user stays in the
                            // walkthrough.
                            try { startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                            catch (Exception ignore) {}
                        }}));
            }
            items.add(new CrystalPanel.Item(L("Skip for now", "\u062a\u062e\u0637\u064e\u0651 \u0627\u0644\u0622\u0646"),
                    L("You can turn it on later in Accessibility", "يمكنك تفعيله لاحقاً من إمكانية الوصول"),
                    null, true, new Runnable() { @Override public void run() {
                        // Shows the look step at once instead of waiting for another call.
                        prefs().edit().putInt("setup_step", 2).apply();
                        showSetup();
                    }}));
        } else if (step == 2) {
            title = L("Pick your look", "اختر المظهر");
            // Order differs from the looks array in showSettings. looks, names and hints are
            // parallel: index i in each must describe the same look.
            final String[] looks = {"crystal", "light", "dark"};
            String[] names = {"Crystal UI", L("Light", "فاتح"), L("Dark", "داكن")};
            String[] hints = {L("Clear glass tiles", "بلاطات زجاجية شفافة"),
                    L("Your apps' own logos", "شعارات التطبيقات الأصلية"),
                    L("Easy on the eyes at night", "مريح للعين ليلاً")};
            for (int i = 0; i < looks.length; i++) {
                final int n = i;
                items.add(new CrystalPanel.Item(names[i], hints[i], null, true, new Runnable() {
                    @Override public void run() {
                        // The look and the move to step 3 are saved in one edit, so a restart
                        // never shows the look step again after a pick.
                        prefs().edit().putString("look", looks[n]).putInt("setup_step", 3).apply();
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
                        // Saved first, so the check at the top of showSetup ends the walkthrough
                        // for good.
                        prefs().edit().putBoolean("setup_done", true).apply();
                        setupShowing = false;
                        // Guarded because there may be no tiles to focus.
                        if (!tiles.isEmpty()) tiles.get(0).requestFocus();
                        // What's new opens 500 ms later, and only if the activity is not closing
                        // by then.
                        root.postDelayed(new Runnable() { @Override public void run() {
                            if (!isFinishing()) showWhatsNew();
                        }}, 500);
                    }}));
        }

        CrystalPanel panel = new CrystalPanel(this, title, scale, RTL, dark, regular, semibold, false, px(40));
        // Cancelling leaves setup_step unchanged, so the next showSetup resumes the same step.
        panel.onCancel(new Runnable() { @Override public void run() { setupShowing = false; } });
        panel.setItems(items, 0);
        panel.show();
    }

    private void setupLanguage(boolean ar) {
        // The step moves to 1 before any recreate, so after the restart the walkthrough resumes at
        // the Home button step, not at language.
        prefs().edit().putInt("setup_step", 1).apply();
        // Same language as now: no restart is needed, so go straight on to the next step.
        if (ar == RTL) {
            showSetup();
            return;
        }
        // The saved digit choice is dropped along with the language change, then the activity is
        // rebuilt in the new language.
        prefs().edit().putString("lang", ar ? "ar" : "en").remove("digits").apply();
        setupShowing = false;
        recreate();
    }

    private void checkUpdates() {
        updater.check(true, new Updater.Done() {
            @Override public void at(String message) {
                // A null message means there is nothing to tell the user, so no note is shown.
                if (message != null) note(L("Updates", "التحديثات"), message);
            }
        });
    }

}
