package ai.zid.tv;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {

    private static final Interpolator FOCUS_EASE = new DecelerateInterpolator(1.8f);

    private static Typeface regular, bold, semibold;

    private boolean RTL;




    private static final String SETTINGS = "settings";
    private android.app.Dialog whatsNew;

    /** In-app "what's new" dialog; records that it has been seen. */
    private void showWhatsNew() {
        // This is recorded before anything is built, so the dialog counts as seen even if later
        // setup throws or the user never answers.
        prefs().edit().putString("whats_new", "1.9").apply();

        final android.app.Dialog dlg = new android.app.Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The dialog is kept in a field so it can be reached outside this method.
        this.whatsNew = dlg;
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(0xB3040710);
        // In RTL the card's columns swap, putting Pip on the right. Margins below use
        // setMarginStart so their spacing follows this direction.
        if (RTL) root.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);

        // Wide card: Pip on one side, what's new on the other.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(px(56), px(48), px(64), px(48));
        // The stroke is clamped to at least 1 px, so the card border never vanishes when px(2)
        // rounds down to 0.
        card.setBackground(Looks.glass(px(44), 0xEB0B1626,
                0x26FFFFFF, 0x08FFFFFF, 0x47FFFFFF, Math.max(1, px(2))));

        // Left column — speech bubble with Pip below it.
        LinearLayout avatarCol = new LinearLayout(this);
        avatarCol.setOrientation(LinearLayout.VERTICAL);
        avatarCol.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView bubble = new TextView(this);
        bubble.setTypeface(semibold);
        bubble.setTextColor(0xFF0B1A2A);
        // Unit 0 is COMPLEX_UNIT_PX, so px() values are used as raw pixels and are not scaled
        // again as sp.
        bubble.setTextSize(0, px(26));
        bubble.setLineSpacing(0, 1.12f);
        bubble.setGravity(Gravity.CENTER);
        bubble.setPadding(px(26), px(20), px(26), px(20));
        bubble.setText(L(
                "Hey, I'm Pip! Zid TV just got better. Want to make it yours?",
                "هلا، أنا Pip! صار Zid TV أحلى. تبي تخليه على ذوقك؟"));
        android.graphics.drawable.GradientDrawable bgb =
                new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[] {0xFFEEF7FF, 0xFFBFE0FF});
        bgb.setCornerRadius(px(30));
        bubble.setBackground(bgb);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(px(340), -2);
        blp.bottomMargin = px(22);
        avatarCol.addView(bubble, blp);

        ImageView avatar = new ImageView(this);
        // If the asset is missing or cannot be read, the failure is swallowed and the avatar stays
        // empty; the dialog still shows.
        try (java.io.InputStream in = getAssets().open("pip.webp")) {
            avatar.setImageBitmap(android.graphics.BitmapFactory.decodeStream(in));
        } catch (Exception ignored) {}
        avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        avatarCol.addView(avatar, new LinearLayout.LayoutParams(px(260), px(334)));

        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(px(360), -2);
        card.addView(avatarCol, alp);

        // Right column — the changes.
        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);

        TextView head = new TextView(this);
        head.setTypeface(bold);
        head.setTextColor(0xFFFFFFFF);
        head.setTextSize(0, px(52));
        head.setText(L("What's new in Zid TV ", "الجديد في Zid TV ")
                + Updater.myVersionName(this));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.bottomMargin = px(30);
        copy.addView(head, hlp);

        // Four white rounded squares in a two-by-two grid.
        android.graphics.drawable.Drawable dots = new android.graphics.drawable.Drawable() {
            final android.graphics.Paint p = new android.graphics.Paint(
                    android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(android.graphics.Canvas c) {
                android.graphics.Rect b = getBounds();
                // The grid spans ten units across: a 1-unit margin, a 3.6-unit square, a 0.8-unit
                // gap, a 3.6-unit square and a 1-unit margin. For 44 px bounds, u is 4.4 and each
                // square is about 15.8 px.
                float u = b.width() / 10f;
                p.setColor(0xFFFFFFFF);
                for (int i = 0; i < 4; i++) {
                    float x = b.left + u * (1 + (i % 2) * 4.4f);
                    float y = b.top + u * (1 + (i / 2) * 4.4f);
                    c.drawRoundRect(x, y, x + u * 3.6f, y + u * 3.6f, u, u, p);
                }
            }
            // Alpha and colour filters are ignored, so this glyph always draws opaque white
            // whatever is applied to it.
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(android.graphics.ColorFilter f) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
        // fx, colours, fx_i and fx_b are parallel arrays indexed together by the loop below. All
        // four must keep the same length and order, or rows mismatch or throw.
        android.graphics.drawable.Drawable[] fx = {
                new LineIcon(LineIcon.PHONE),
                new WeatherIcon(3, false),
                new WeatherIcon(0, true),
                dots,
                new LineIcon(LineIcon.SETTINGS),
        };
        int[] colours = {0xFF2F7BFF, 0xFF14A3C7, 0xFF3B3F8F, 0xFFFF5FA2, 0xFF8E5CFF};

        String[] fx_i = {L("Your phone is the remote",
                "جوالك صار الريموت"),
                L("Live weather", "الطقس مباشر"),
                L("Mountains at night", "الجبال في الليل"),
                L("Tinted apps", "تطبيقات ملوّنة"),
                L("Everything in Customize", "كل شي في التخصيص")};
        String[] fx_b = {L("Scan the code from the phone button up top. Works inside apps, types for you, and sets your own photo as the wallpaper.",
                "امسح الرمز من زر الجوال فوق. يشتغل داخل التطبيقات، يكتب عنك، ويحط صورتك خلفية."),
                L("Clouds, rain and storms show up on the wallpaper, and the weather sits under the date.",
                "الغيوم والمطر والعواصف تطلع على الخلفية، والطقس تحت التاريخ."),
                L("After sunset the mountains turn into a starry night, and wake up again at sunrise.",
                "بعد الغروب تصير الجبال ليل بنجوم وقمر، وترجع نهار مع الشروق."),
                L("Colour your apps and buttons in any shade from Appearance.",
                "لوّن تطبيقاتك وأزرارك بأي لون من المظهر."),
                L("Look, wallpaper, clock, numbers and the cube, all in one place. Home closes any menu.",
                "المظهر والخلفية والساعة والأرقام والمكعب في مكان واحد. وزر الهوم يقفل أي قائمة.")};

        // The loop is bounded by fx_i alone, so a shorter fx, colours or fx_b throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fx_i.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            android.widget.FrameLayout iconTile = new android.widget.FrameLayout(this);
            android.graphics.drawable.GradientDrawable tile =
                    new android.graphics.drawable.GradientDrawable();
            tile.setCornerRadius(px(20));
            tile.setColor(colours[i]);
            iconTile.setBackground(tile);
            ImageView glyph = new ImageView(this);
            glyph.setImageDrawable(fx[i]);
            iconTile.addView(glyph, new android.widget.FrameLayout.LayoutParams(
                    px(44), px(44), Gravity.CENTER));
            row.addView(iconTile, new LinearLayout.LayoutParams(px(76), px(76)));

            LinearLayout words = new LinearLayout(this);
            words.setOrientation(LinearLayout.VERTICAL);
            TextView ft = new TextView(this);
            ft.setTypeface(semibold);
            ft.setTextColor(0xFFFFFFFF);
            ft.setTextSize(0, px(29));
            ft.setText(fx_i[i]);
            words.addView(ft);
            TextView fb = new TextView(this);
            fb.setTypeface(regular);
            fb.setTextColor(0xB3FFFFFF);
            fb.setTextSize(0, px(23));
            fb.setLineSpacing(0, 1.12f);
            fb.setText(fx_b[i]);
            words.addView(fb);
            // A width of 0 with weight 1 makes the text take all row space left after the 76 px
            // tile, so long lines wrap instead of pushing past the card.
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, -2, 1);
            wlp.setMarginStart(px(26));
            row.addView(words, wlp);

            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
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
        LinearLayout.LayoutParams brlp = new LinearLayout.LayoutParams(-2, -2);
        brlp.topMargin = px(12);
        copy.addView(buttons, brlp);

        // Same rule as the rows: the copy column fills whatever the 360 px avatar column leaves of
        // the card.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1);
        clp.setMarginStart(px(36));
        card.addView(copy, clp);

        dlg.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(android.content.DialogInterface d, int keyCode,
                                 android.view.KeyEvent e) {
                // Both DOWN and UP of Back are consumed, and the dialog is dismissed only on UP,
                // so one press acts once and never falls through to default handling.
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    if (e.getAction() == android.view.KeyEvent.ACTION_UP) dlg.dismiss();
                    return true;
                }
                // On UP, the Enter keys click whichever pill has focus; any focus other than
                // "Later", including none, clicks "Customize it".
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
        // The bob repeats forever, so it must be cancelled on every dismissal path: Back, either
        // pill, or any other close.
        dlg.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override public void onDismiss(android.content.DialogInterface d) {
                bob.cancel();
            }
        });
        // The card is 1500 px wide, centred on the dim full-screen backdrop; its height follows
        // its content.
        root.addView(card, new android.widget.FrameLayout.LayoutParams(px(1500), -2,
                Gravity.CENTER));
        dlg.setContentView(root);
        dlg.show();

        // Card fades and slides in, then Pip scales up into place.
        card.setAlpha(0f);
        card.setTranslationY(px(40));
        card.animate().alpha(1f).translationY(0f).setDuration(420)
                .setInterpolator(FOCUS_EASE).start();
        avatar.setScaleX(0.6f);
        avatar.setScaleY(0.6f);
        avatar.animate().scaleX(1f).scaleY(1f).setStartDelay(180)
                .setDuration(520)
                .setInterpolator(new android.view.animation.OvershootInterpolator(2.2f))
                .start();
        // The delay equals the scale-in's 180 ms delay plus its 520 ms duration, so bobbing starts
        // only once Pip has settled at full size.
        bob.setStartDelay(700);
        bob.start();

        // "Customize it" starts focused, so Enter on open customises unless the user moves to
        // "Later".
        yes.requestFocus();
    }

    /**
     * Builds a focusable pill. The unfocused look set here must match the false branch of the
     * focus listener, or it changes on the first focus loss.
     */
    private TextView pill(String s) {
        final TextView t = new TextView(this);
        t.setTypeface(semibold);
        t.setTextSize(0, px(29));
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
                // Focus grows the pill to 105% over 160 ms and shrinks it back on loss.
                t.animate().scaleX(f ? 1.05f : 1f).scaleY(f ? 1.05f : 1f)
                        .setDuration(160).start();
            }
        });
        return t;
    }



    private void showSettings() { showSettings(0); }

}
