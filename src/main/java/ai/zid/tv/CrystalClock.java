package ai.zid.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Calendar;

/**
 * The big time, h:mm (12 h) or HH:mm (24 h), centred with its baseline at a given y; clear glass
 * letters with a rim, or solid ones. It redraws at each minute while attached.
 */
final class CrystalClock extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int baseline;
    private final Boolean clock24;
    private final boolean arabicDigits, glass;
    private final float scale;
    private boolean night;
    private String time = "";

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            update();
            long now = System.currentTimeMillis();
            // Wakes just after the next whole minute.
            postDelayed(this, 60000L - now % 60000L + 50L);
        }
    };

    CrystalClock(Context context, Typeface face, int size, int baseline, Boolean clock24,
                 boolean arabicDigits, boolean glass) {
        super(context);
        this.baseline = baseline;
        this.clock24 = clock24;
        this.arabicDigits = arabicDigits;
        this.glass = glass;
        // The caller's size is 330 on a 1920-wide screen.
        scale = size / 330f;
        for (Paint p : new Paint[]{fill, rim}) {
            p.setTypeface(face);
            p.setTextSize(size);
            p.setTextAlign(Paint.Align.CENTER);
        }
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(Math.max(1f, 2.5f * scale));
        style();
        update();
    }

    void setNight(boolean night) {
        this.night = night;
        style();
        invalidate();
    }

    private void style() {
        Paint.FontMetrics fm = fill.getFontMetrics();
        if (glass) {
            // Light at the top fading down, the way the glass tiles are lit.
            int top = Looks.tune(night ? 0x73E6EEFF : 0x99FFFFFF);
            int bottom = Looks.tune(night ? 0x1FB4C8FF : 0x33FFFFFF);
            fill.setShader(new LinearGradient(0, baseline + fm.ascent * 0.75f, 0, baseline,
                    top, bottom, Shader.TileMode.CLAMP));
            fill.setShadowLayer(24 * scale, 0, 4 * scale, night ? 0x40000000 : 0x2E001E46);
            rim.setColor(night ? 0x8CDCE6FF : 0xB3FFFFFF);
        } else {
            fill.setShader(null);
            fill.setColor(night ? 0xF2E6ECF5 : 0xFFFFFFFF);
            fill.setShadowLayer(18 * scale, 0, 2 * scale, night ? 0x66000000 : 0x59001E46);
            rim.setColor(0);
        }
    }

    private void update() {
        Calendar now = Calendar.getInstance();
        boolean h24 = clock24 != null ? clock24 : DateFormat.is24HourFormat(getContext());
        int h = now.get(h24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if (!h24 && h == 0) h = 12;
        int m = now.get(Calendar.MINUTE);
        String t = (h24 && h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
        if (arabicDigits) {
            StringBuilder ar = new StringBuilder();
            for (char c : t.toCharArray()) ar.append(c >= '0' && c <= '9' ? (char) ('٠' + (c - '0')) : c);
            t = ar.toString();
        }
        if (!t.equals(time)) {
            time = t;
            // Screen readers read the time from here.
            setContentDescription(t);
            invalidate();
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(tick);
        tick.run();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        canvas.drawText(time, x, baseline, fill);
        if (glass) canvas.drawText(time, x, baseline, rim);
    }
}
