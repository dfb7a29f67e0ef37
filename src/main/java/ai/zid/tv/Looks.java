package ai.zid.tv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import java.util.Arrays;

/**
 * Wallpaper "looks": the named styles and the pixel transforms that render a bitmap into a
 * look, plus the tint and translucency helpers used by coloured surfaces.
 */
final class Looks {

    static final String LIGHT = "light";
    static final String CRYSTAL = "crystal";
    static final String DARK = "dark";
    static final String TINTED = "tinted";

    // Translucency level: 0 scales alpha down, 1 leaves it, 2 scales it up (see tune()).
    static int clarity = 1;

    /** The sampled tint colour; 0 means none has been set and FALLBACK_TINT is used. */
    static int tint = 0;

    /**
     * For example, alpha 200 gives 90 at clarity 0 and 280, capped to 255, at clarity 2. Any
     * clarity other than 0 or 2 acts as 1.
     */
    static int tune(int argb) {
        // Scales the colour's alpha by the clarity level, capped at 255.
        float f = clarity == 0 ? 0.45f : clarity == 2 ? 1.4f : 1f;
        int a = Math.min(255, Math.round(Color.alpha(argb) * f));
        // RGB is kept and only the alpha byte is replaced.
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Same as {@link #tune(int)}; the second argument is ignored. */
    static int tune(int argb, float ignored) {
        return tune(argb);
    }

    // -- tint roles ----------------------------------------------------------------------------

    /** The tint used when no wallpaper tone has been set. */
    static final int FALLBACK_TINT = 0xFF3D8BFF;

    /** Tile fill: the tint darkened toward black, alpha 240 when focused and 208 otherwise. */
    static int tintTile(boolean focused) {
        // With the fallback tint, focused gives 0xF01F4680 (0x3D8BFF halved toward black, alpha
        // 240).
        return ((focused ? 240 : 208) << 24)
                | (mix(tint == 0 ? FALLBACK_TINT : tint, 0xFF000000, focused ? 0.50f : 0.66f) & 0xFFFFFF);
    }

    /** Opaque ink colour: the tint lightened toward white. */
    static int tintInk() {
        // Only a literal 0 selects the fallback, so a set opaque black tint is used as is.
        int base = tint == 0 ? FALLBACK_TINT : tint;
        return 0xFF000000 | (mix(base, 0xFFFFFFFF, 0.35f) & 0xFFFFFF);
    }

    /** Translucent edge colour: the tint lightened toward white at alpha 0x66. */
    static int tintEdge() {
        return (0x66 << 24) | (mix(tint == 0 ? FALLBACK_TINT : tint, 0xFFFFFFFF, 0.30f) & 0xFFFFFF);
    }

    /**
     * A {@link #crystal} matte recoloured to the lightened tint: the matte supplies the alpha,
     * the tint supplies the colour.
     */
    static Bitmap tinted(Bitmap bmp) {
        // The alpha comes entirely from the crystal matte, and every pixel gets the same RGB.
        Bitmap cut = crystal(bmp);
        int w = cut.getWidth();
        int h = cut.getHeight();
        int[] px = new int[w * h];
        cut.getPixels(px, 0, w, 0, 0, w, h);
        int rgb = mix(tint == 0 ? FALLBACK_TINT : tint, 0xFFFFFFFF, 0.35f) & 0xFFFFFF;
        for (int i = 0; i < px.length; i++) {
            px[i] = (px[i] & 0xFF000000) | rgb; // tint colour; cutout supplies alpha
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Per-channel linear blend: t = 0 gives a and t = 1 gives b. The result is always opaque, so
     * callers mask it and attach their own alpha.
     */
    private static int mix(int a, int b, float t) {
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /**
     * Builds a white matte whose alpha marks the subject. When the border is mostly uniform,
     * alpha grows with the distance from the border colour; otherwise it follows luminance.
     */
    static Bitmap crystal(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);

        int bg = border(px, w, h);
        // This is the fraction of sampled edge pixels lying within distance 40 of the border
        // colour.
        float uniform = uniformity(px, w, h, bg);
        int[] out = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            // With a uniform border, k ramps from 0 at distance 22 to 1 at 92. Otherwise k stays
            // in 0.25..0.95 over luminance 0.35..0.85, so no pixel becomes fully clear.
            float k = uniform > 0.55f
                    ? smooth((dist(p, bg) - 22f) / 70f)
                    : 0.25f + 0.7f * smooth((lum(p) - 0.35f) / 0.5f);
            // The source alpha scales k, and the result peaks at 245. For example, k = 1 on an
            // opaque pixel gives 245.
            int a = Math.round(k * (Color.alpha(p) / 255f) * 245f);
            out[i] = (a << 24) | 0x00FFFFFF;
        }
        Bitmap m = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        m.setPixels(out, 0, w, 0, 0, w, h);
        return m;
    }

    /** Invert light wallpapers (keeping hue) into dark ones; leave dark ones alone. */
    static Bitmap dark(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        // A dark border returns the input bitmap itself, not a copy.
        if (lum(border(px, w, h)) < 0.5f) {
            return bmp; // already dark: return unchanged
        }
        float[] hsl = new float[3];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            toHsl(p, hsl);
            // Lightness 1 maps to 0.07, 0 to 0.97, and 0.5 to 0.52.
            hsl[2] = 0.07f + (1f - hsl[2]) * 0.9f; // invert lightness into 0.07..0.97
            px[i] = (p & 0xFF000000) | (fromHsl(hsl) & 0xFFFFFF);
        }
        Bitmap m = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        m.setPixels(px, 0, w, 0, 0, w, h);
        return m;
    }

    /** A rounded tile: tuned solid fill, diagonal gradient overlay and a stroked rim. */
    static Drawable glass(float radius, int fill, int top, int bottom, int rim, int rimWidth) {
        GradientDrawable base = new GradientDrawable();
        base.setCornerRadius(radius);
        base.setColor(tune(fill));
        GradientDrawable sheen = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{top, bottom});
        sheen.setCornerRadius(radius);
        // The transparent fill lets only the stroke show over the lower layers.
        GradientDrawable edge = new GradientDrawable();
        edge.setCornerRadius(radius);
        edge.setColor(0x00000000);
        edge.setStroke(rimWidth, rim);
        return new LayerDrawable(new Drawable[]{base, sheen, edge});
    }

    // -- internals -----------------------------------------------------------------------------

    // Median colour (per channel) of a 3-pixel-deep ring along the bitmap's edges.
    private static int border(int[] px, int w, int h) {
        // Each depth adds exactly 2w + 2h samples, so n is filled exactly, with corners counted
        // twice. Bitmaps need at least 3 pixels per side, or rows and columns index outside the
        // array.
        int n = (w + h) * 2 * 3;
        int[] r = new int[n];
        int[] g = new int[n];
        int[] b = new int[n];
        int k = 0;
        for (int d = 0; d < 3; d++) {
            for (int x = 0; x < w; x++) {
                k = add(px[d * w + x], r, g, b, k);
                k = add(px[(h - 1 - d) * w + x], r, g, b, k);
            }
            for (int y = 0; y < h; y++) {
                k = add(px[y * w + d], r, g, b, k);
                k = add(px[y * w + (w - 1 - d)], r, g, b, k);
            }
        }
        Arrays.sort(r, 0, k);
        Arrays.sort(g, 0, k);
        Arrays.sort(b, 0, k);
        // Each channel's median is taken separately, so the result need not match any real pixel.
        return Color.rgb(r[k / 2], g[k / 2], b[k / 2]);
    }

    private static int add(int p, int[] r, int[] g, int[] b, int k) {
        // Once the buffers are full, further samples are dropped and k stays unchanged.
        if (k >= r.length) {
            return k;
        }
        r[k] = Color.red(p);
        g[k] = Color.green(p);
        b[k] = Color.blue(p);
        return k + 1;
    }

    private static float uniformity(int[] px, int w, int h, int bg) {
        int same = 0;
        int total = 0;
        // Every second pixel of the outermost ring is sampled, two per step.
        for (int x = 0; x < w; x += 2) {
            total += 2;
            if (dist(px[x], bg) < 40f) same++;
            if (dist(px[(h - 1) * w + x], bg) < 40f) same++;
        }
        for (int y = 0; y < h; y += 2) {
            total += 2;
            if (dist(px[y * w], bg) < 40f) same++;
            if (dist(px[y * w + w - 1], bg) < 40f) same++;
        }
        return total == 0 ? 0f : (float) same / total;
    }

    /**
     * Euclidean RGB distance, ranging from 0 to about 441.7.
     */
    private static float dist(int a, int b) {
        int dr = Color.red(a) - Color.red(b);
        int dg = Color.green(a) - Color.green(b);
        int db = Color.blue(a) - Color.blue(b);
        return (float) Math.sqrt(dr * dr + dg * dg + db * db);
    }

    private static float lum(int p) {
        // The weights sum to 1, so the result is in 0..1.
        return (0.2126f * Color.red(p) + 0.7152f * Color.green(p) + 0.0722f * Color.blue(p)) / 255f;
    }

    /**
     * Clamped smoothstep: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    private static void toHsl(int p, float[] out) {
        float r = Color.red(p) / 255f;
        float g = Color.green(p) / 255f;
        float b = Color.blue(p) / 255f;
        float mx = Math.max(r, Math.max(g, b));
        float mn = Math.min(r, Math.min(g, b));
        float l = (mx + mn) / 2f;
        float h = 0f;
        float s = 0f;
        // Greys keep hue and saturation at 0. Hue is a fraction of a turn in 0..1.
        if (mx != mn) {
            float d = mx - mn;
            s = l > 0.5f ? d / (2f - mx - mn) : d / (mx + mn);
            if (mx == r) h = (g - b) / d + (g < b ? 6f : 0f);
            else if (mx == g) h = (b - r) / d + 2f;
            else h = (r - g) / d + 4f;
            h /= 6f;
        }
        out[0] = h;
        out[1] = s;
        out[2] = l;
    }

    private static int fromHsl(float[] hsl) {
        float h = hsl[0];
        float s = hsl[1];
        float l = Math.max(0f, Math.min(1f, hsl[2]));
        // Zero saturation is grey, so all three channels equal the lightness.
        if (s == 0f) {
            int g = Math.round(l * 255f);
            return Color.rgb(g, g, g);
        }
        float q = l < 0.5f ? l * (1f + s) : l + s - l * s;
        float p = 2f * l - q;
        return Color.rgb(
                Math.round(hue(p, q, h + 1f / 3f) * 255f),
                Math.round(hue(p, q, h) * 255f),
                Math.round(hue(p, q, h - 1f / 3f) * 255f));
    }

    private static float hue(float p, float q, float t) {
        // Hue offsets of ±1/3 keep t within -1/3..4/3, so a single wrap is enough.
        if (t < 0f) t += 1f;
        if (t > 1f) t -= 1f;
        if (t < 1f / 6f) return p + (q - p) * 6f * t;
        if (t < 0.5f) return q;
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f;
        return p;
    }
}
