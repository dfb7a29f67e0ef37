/*
 * Draws an animated weather layer in one of two modes fixed at construction: a sky mode (grey
 * gradient wash plus a drifting cloud band) and a rain mode (falling streaks plus storm flashes).
 * set() picks the weather and shows or hides the view, dropping the cached gradient, cloud bitmap
 * and drop array when kind or night changes; onSizeChanged drops them too, and the draw methods
 * rebuild them lazily at the current size. onDraw measures the frame gap, delegates to drawSky or
 * drawRain, then re-posts itself every 33 or 50 ms while the window is visible, so animation stops
 * when the view is not shown.
 */
package ai.zid.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

final class WeatherView extends View {

    private final boolean rain;
    /**
     * Shared by the gradient wash, the cloud bitmap and the lightning rectangle; each use sets its
     * own shader, alpha or colour first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint drop = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random rnd = new Random();
    private final Rect dst = new Rect();

    private int kind = Weather.CLEAR; // 0 clear, 1 partly, 2 cloudy, 3 rain, 4 storm
    private boolean night;
    private boolean soft;

    private Bitmap clouds;
    /**
     * Horizontal offset of the cloud band in pixels, kept in [0, w) by the modulo in drawSky.
     */
    private float drift;

    private LinearGradient grey;
    /**
     * Four floats per drop, packed as x, y, streak length and fall speed in pixels per second.
     */
    private float[] drops;
    /**
     * Lightning intensity: set to 1 on a strike and decayed toward 0, where it stops drawing.
     */
    private float flash;
    /**
     * Uptime of the previous frame; 0 means no previous frame, so the next dt is 0.
     */
    private long last;

    WeatherView(Context context, boolean rainOverlay) {
        super(context);
        rain = rainOverlay;
        drop.setStrokeCap(Paint.Cap.ROUND);
        setVisibility(GONE);
    }

    void set(int kind, boolean night, boolean media) {
        // The rain overlay shows only from Weather.RAIN upward; the sky shows from Weather.FEW
        // upward, so a clear sky hides it.
        boolean on = rain ? kind >= Weather.RAIN : kind >= Weather.FEW;
        soft = media;
        // Caches are cleared only on a real change, so repeated calls with the same weather keep
        // drift and drop positions.
        if (this.kind != kind || this.night != night) {
            this.kind = kind;
            this.night = night;
            clouds = null;
            grey = null;
            drops = null;
        }
        setVisibility(on ? VISIBLE : GONE);
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        clouds = null;
        grey = null;
        drops = null;
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Resetting the clock makes the first frame after a visibility change use dt 0, not the
        // whole hidden interval.
        last = 0;
        if (visibility == VISIBLE) invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap memory; drawSky rebuilds it on the next frame.
        clouds = null;
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        long now = SystemClock.uptimeMillis();
        // The frame gap is capped at 0.1 s: a 250 ms stall advances motion as if 100 ms had
        // passed, so drops and clouds do not jump.
        float dt = last == 0 ? 0 : Math.min(0.1f, (now - last) / 1000f);
        last = now;
        if (rain) drawRain(canvas, w, h, dt);
        else drawSky(canvas, w, h, dt);
        if (getWindowVisibility() == VISIBLE && isShown()) postInvalidateDelayed(rain ? 33 : 50);
    }

    private void drawSky(Canvas canvas, int w, int h, float dt) {
        if (kind >= Weather.CLOUDY) {
            if (grey == null) {
                int top, bot;
                if (night) {
                    top = kind >= Weather.RAIN ? 0xF20E1116 : 0xE6191D24;
                    bot = kind >= Weather.RAIN ? 0xE61A1F27 : 0xCC262B33;
                } else if (kind >= Weather.STORM) {
                    top = 0xF24A525C;
                    bot = 0xE6646D78;
                } else if (kind >= Weather.RAIN) {
                    top = 0xEB6C757F;
                    bot = 0xDB858E98;
                } else {
                    top = 0xE0A9B1BA;
                    bot = 0xCCC2C8CF;
                }
                // The gradient spans the top 62% of the height; CLAMP holds the bottom colour
                // below that.
                grey = new LinearGradient(0, 0, 0, h * 0.62f, top, bot, Shader.TileMode.CLAMP);
            }
            paint.setShader(grey);
            // In soft mode the wash is faded to about 35–47% opacity instead of drawn opaque.
            paint.setAlpha(soft ? (kind >= Weather.RAIN ? 120 : 90) : 255);
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }
        if (clouds == null) clouds = makeClouds(w, h);
        if (clouds != null) {
            paint.setAlpha(soft ? 215 : 255);
            // The band moves one full width every 150 s from RAIN upward and every 240 s
            // otherwise; at w 1920 and dt 0.05 that is 0.4 px per frame at 240 s.
            drift = (drift + w * dt / (kind >= Weather.RAIN ? 150f : 240f)) % w;
            int band = Math.round(h * 0.62f);
            int x = Math.round(drift);
            // Two copies placed at [x−w, x) and [x, x+w) cover the whole width for any x in [0,
            // w), so wrapping drift back to 0 shows no seam.
            dst.set(x - w, 0, x, band);
            canvas.drawBitmap(clouds, null, dst, paint);
            dst.set(x, 0, x + w, band);
            canvas.drawBitmap(clouds, null, dst, paint);
        }
    }

    // A tileable cloud band, stretched across the sky and drawn twice to loop seamlessly.
    private Bitmap makeClouds(int w, int h) {
        // Built at half width and half the band height, then stretched about two times onto the
        // 62% band to save memory.
        int bw = Math.max(1, w / 2);
        int bh = Math.max(1, Math.round(h * 0.31f));
        final Bitmap image;
        try {
            image = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            // On allocation failure no band is drawn; clouds stays null, so creation is tried
            // again next frame.
            return null;
        }
        Canvas layer = new Canvas(image);
        // A seed from kind and night gives the same cloud layout every time that weather is
        // rebuilt, e.g. after a resize.
        Random r = new Random(kind * 31 + (night ? 7 : 0));
        // FEW draws 5 clusters, CLOUDY 13, and every other kind 16.
        int clusters = kind == Weather.FEW ? 5 : (kind == Weather.CLOUDY ? 13 : 16);
        int base;
        if (night) base = kind >= Weather.RAIN ? 0x2A3038 : 0x343A44;
        else if (kind >= Weather.STORM) base = 0x5E6670;
        else if (kind >= Weather.RAIN) base = 0x7D8690;
        else if (kind == Weather.CLOUDY) base = 0xDCE1E7;
        else base = 0xFFFFFF;

        Paint blob = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int c = 0; c < clusters; c++) {
            float cx = r.nextFloat() * bw;
            // Cluster centres lie between 12% and 52% of the bitmap height for FEW, and between
            // 12% and 74% otherwise.
            float cy = bh * (0.12f + r.nextFloat() * (kind == Weather.FEW ? 0.40f : 0.62f));
            float size = bw * (kind == Weather.FEW ? 0.05f : 0.07f) * (0.7f + r.nextFloat() * 0.8f);
            int puffs = 7 + r.nextInt(5);
            for (int p = 0; p < puffs; p++) {
                float x = cx + (r.nextFloat() - 0.5f) * size * 3.2f;
                float y = cy + (r.nextFloat() - 0.6f) * size * 0.9f;
                float radius = size * (0.6f + r.nextFloat() * 0.7f);
                int alpha = kind == Weather.FEW ? 208 : 184;
                // Each puff is also drawn shifted by one bitmap width either way, so puffs
                // crossing an edge reappear on the other side and the band tiles horizontally.
                for (int tile = -1; tile <= 1; tile++) {
                    float tx = x + tile * bw;
                    // Copies that fall entirely outside the bitmap are skipped.
                    if (tx + radius < 0 || tx - radius > bw) continue;
                    // The puff fades from full alpha at the centre to half at 55% of the radius,
                    // then to zero alpha at the rim (base & 0xFFFFFF).
                    blob.setShader(new RadialGradient(tx, y, radius,
                            new int[] {(alpha << 24) | base, ((alpha / 2) << 24) | base, base & 0xFFFFFF},
                            new float[] {0f, 0.55f, 1f},
                            Shader.TileMode.CLAMP));
                    layer.drawCircle(tx, y, radius, blob);
                }
            }
        }
        return image;
    }

    private void drawRain(Canvas canvas, int w, int h, float dt) {
        int n = kind >= Weather.STORM ? 220 : 140;
        // Reallocates when the drop count changes between 140 and 220, scattering the new drops
        // over the full height.
        if (drops == null || drops.length != n * 4) {
            drops = new float[n * 4];
            for (int i = 0; i < n; i++) seed(i, w, h, true);
        }
        drop.setColor(night ? 0x59AEB9C6 : 0x70DCE6F0);
        // The stroke scales with width but never drops below 1.5 px; at 1920 px wide it is about
        // 1.75.
        drop.setStrokeWidth(Math.max(1.5f, w / 1100f));
        for (int i = 0; i < n; i++) {
            drops[i * 4 + 1] += drops[i * 4 + 3] * dt;
            // Drops slide left at 16% of their fall speed, matching the slant of the drawn streak.
            drops[i * 4] -= drops[i * 4 + 3] * dt * 0.16f;
            // A drop respawns above the top once its tail passes the bottom or it has drifted 40
            // px past the left edge.
            if (drops[i * 4 + 1] - drops[i * 4 + 2] > h || drops[i * 4] < -40) seed(i, w, h, false);
            float x = drops[i * 4], y = drops[i * 4 + 1], len = drops[i * 4 + 2];
            canvas.drawLine(x, y, x + len * 0.16f, y - len, drop);
        }
        if (kind >= Weather.STORM) {
            // A chance of dt/9 per frame averages one strike every nine seconds; a dt of 0 (first
            // frame) never strikes.
            if (flash <= 0 && dt > 0 && rnd.nextFloat() < dt / 9f) flash = 1f;
            if (flash > 0) {
                // White overlay whose alpha falls from 85 as flash decays.
                paint.setColor(((int) (flash * 85f) << 24) | 0xFFFFFF);
                canvas.drawRect(0, 0, w, h, paint);
                // A flash fades out in about 0.38 s (1 / 2.6).
                flash -= dt * 2.6f;
            }
        }
    }

    /**
     * The x range reaches 20% of the height past the right edge, so left-drifting drops still
     * cover that edge; streaks are 2.5–6% of the height long and fall at 1.1–1.9 heights per
     * second.
     */
    private void seed(int i, int w, int h, boolean anywhere) {
        drops[i * 4] = rnd.nextFloat() * (w + h * 0.2f);
        drops[i * 4 + 1] = anywhere ? rnd.nextFloat() * h : -rnd.nextFloat() * h * 0.2f;
        drops[i * 4 + 2] = h * (0.025f + rnd.nextFloat() * 0.035f);
        drops[i * 4 + 3] = h * (1.1f + rnd.nextFloat() * 0.8f);
    }
}
