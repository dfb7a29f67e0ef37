package ai.zid.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * One tier's scene = a back image (sky) and a front image (land), both
 * decoded from assets. Decoding tries a hardware bitmap first and falls
 * back to ARGB_8888.
 */
final class Scene {

    static final int DAY = 0;
    static final int MILKY = 1;
    static final int DUSK = 2;

    /** Ease-out shared by the entrance animations. */
    static final Interpolator EASE = new DecelerateInterpolator(2.4f);

    final ImageView back;
    final ImageView front;
    private final Context context;
    private int shown = -1;

    Scene(Context context, int tier) {
        this.context = context;
        back = new ImageView(context);
        front = new ImageView(context);
        /* CENTER_CROP: fills the view edge to edge. */
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        front.setScaleType(ImageView.ScaleType.CENTER_CROP);
        load(tier);
    }

    /** Decode (if needed) and bind this tier's art. Returns true when it changed. */
    boolean load(int tier) {
        if (shown == tier) return false;
        // Set before decoding, so a tier whose images failed is not decoded again by another load
        // of that tier.
        shown = tier;
        set(back, tier == MILKY ? "sky-night.jpg" : tier == DUSK ? "sky-mnight.jpg" : "sky.jpg");
        set(front, tier == MILKY ? "land-night.webp" : tier == DUSK ? "land-mnight.webp" : "land.webp");
        return true;
    }

    int shown() {
        return shown;
    }

    private void set(ImageView view, String asset) {
        // Hardware first, ARGB_8888 if that yields null. If both fail the view has no drawable and
        // ready() stays false.
        Bitmap bm = decode(context, asset, true);
        view.setImageBitmap(bm != null ? bm : decode(context, asset, false));
    }

    boolean ready() {
        return back.getDrawable() != null && front.getDrawable() != null;
    }

    void setVisible(boolean visible) {
        // GONE, so hidden layers take no layout space.
        int v = visible ? View.VISIBLE : View.GONE;
        back.setVisibility(v);
        front.setVisibility(v);
    }

    private static Bitmap decode(Context context, String asset, boolean hw) {
        InputStream in = null;
        try {
            in = context.getAssets().open(asset);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // HARDWARE exists only from API 26; below that hw has no effect.
            opt.inPreferredConfig = (hw && Build.VERSION.SDK_INT >= 26)
                ? Bitmap.Config.HARDWARE : Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(in, null, opt);
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    /* ─── Entrances ───────────────────────────────────────────────── */

    /** Horizontal glide with eased arrival to the given offset. */
    static void glide(View view, float toX) {
        if (view == null) return;
        view.animate()
            .translationX(toX)
            .setStartDelay(0)
            .setDuration(1100)
            .setInterpolator(EASE)
            .start();
    }

    /** Drop-in / settle-in: rise + fade + light scale-up, after a delay,
     *  animated on a hardware layer. */
    static void enter(View view, float fromY, float scale, long delay, long duration) {
        if (view == null) return;
        // Start state is applied now so the view does not show at its final pose during the delay.
        view.setTranslationY(fromY);
        view.setAlpha(0f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.animate()
            .translationY(0f).alpha(1f).scaleX(1f).scaleY(1f)
            .setStartDelay(delay).setDuration(duration)
            .setInterpolator(EASE)
            .withLayer()
            .start();
    }
}
