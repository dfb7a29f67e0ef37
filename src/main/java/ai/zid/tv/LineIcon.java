/*
 * Draws stroked outline glyphs into a Drawable's bounds from small integer op arrays. Each draw
 * walks the array, rebuilds one reused Path and strokes it with a round-capped paint. Every
 * coordinate and the stroke width are scaled by the bounds' width over 240. setAlpha and
 * setColorFilter go straight to that paint.
 */
package ai.zid.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Line-art glyphs drawn from integer-encoded path ops: 0=moveTo, 1=lineTo, 2=close,
 * 3=circle (cx,cy,r), else=arc (cx,cy,r,start,sweep). Coordinates are in a fixed 240-unit
 * grid scaled to the bounds' width.
 */
final class LineIcon extends Drawable {
    static final int[] PLAY = {0, 60, 45, 1, 60, 195, 1, 190, 120, 2};
    static final int[] HDMI = {0, 30, 90, 1, 210, 90, 1, 210, 130, 1, 185, 160, 1, 55, 160, 1, 30, 130, 2,
            0, 80, 120, 1, 160, 120};
    static final int[] SETTINGS = {0, 40, 70, 1, 140, 70, 0, 180, 70, 1, 200, 70, 0, 40, 170, 1, 60, 170,
            0, 100, 170, 1, 200, 170, 3, 160, 70, 20, 3, 80, 170, 20};
    static final int[] PHONE = {0, 82, 30, 1, 158, 30, 1, 158, 210, 1, 82, 210, 2, 0, 108, 184,
            1, 132, 184};
    static final int[] PLUS = {0, 120, 50, 1, 120, 190, 0, 50, 120, 1, 190, 120};
    /**
     * Op code 4 falls to the arc case: three arcs around (120,195) with radii 135, 92 and 50,
     * starting at 225° and sweeping 90°, then a dot of radius 4.
     */
    static final int[] WIFI = {4, 120, 195, 135, 225, 90, 4, 120, 195, 92, 225, 90, 4, 120, 195, 50,
            225, 90, 3, 120, 195, 4};
    // Variants of WIFI with fewer arcs (2 and 1 bars).
    static final int[] WIFI_2 = {4, 120, 195, 92, 225, 90, 4, 120, 195, 50, 225, 90, 3, 120, 195, 4};
    static final int[] WIFI_1 = {4, 120, 195, 50, 225, 90, 3, 120, 195, 4};
    static final int[] SLASH = {0, 50, 45, 1, 190, 205};
    static final int[] BLUETOOTH = {0, 70, 80, 1, 170, 160, 1, 120, 205, 1, 120, 35,
            1, 170, 80, 1, 70, 160};
    /**
     * The arcs start at -45° and sweep 90°, so they open to the right of the centre (120,120).
     */
    static final int[] SOUND = {0, 35, 95, 1, 75, 95, 1, 120, 55, 1, 120, 185, 1, 75, 145, 1, 35, 145,
            2, 4, 120, 120, 40, -45, 90, 4, 120, 120, 78, -45, 90};
    static final int[] ETHERNET = {0, 40, 60, 1, 200, 60, 1, 200, 165, 1, 160, 165, 1, 160, 195,
            1, 80, 195, 1, 80, 165, 1, 40, 165, 2, 0, 85, 60, 1, 85, 100, 0, 120, 60, 1, 120,
            100, 0, 155, 60, 1, 155, 100};
    static final int[] PICTURE = {0, 30, 50, 1, 210, 50, 1, 210, 165, 1, 30, 165, 2, 0, 120, 165,
            1, 120, 200, 0, 80, 200, 1, 160, 200};

    private final int[] ops;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF arc = new RectF();

    LineIcon(int[] ops) {
        this.ops = ops;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // White at alpha 0xEB; a later setAlpha call replaces that alpha.
        paint.setColor(0xEBFFFFFF);
    }

    @Override
    public void draw(Canvas canvas) {
        // With no ops array, nothing is drawn.
        if (ops == null) {
            return;
        }
        // For 44-px-wide bounds, s is 44/240 ≈ 0.183, so the stroke is about 2.9 px and PLAY's tip
        // (190,120) lands near (34.8, 22). Height is ignored, so both axes scale by width.
        float s = getBounds().width() / 240f;
        paint.setStrokeWidth(16f * s);
        // The Path is a field, so it must be reset or earlier draws' contours would pile up.
        path.reset();
        int i = 0;
        // Each op uses its code plus a fixed number of operands, so an array must end on a
        // complete op or indexing runs past its end.
        while (i < ops.length) {
            switch (ops[i]) {
                case 0:
                    path.moveTo(ops[i + 1] * s, ops[i + 2] * s);
                    i += 3;
                    break;
                case 1:
                    path.lineTo(ops[i + 1] * s, ops[i + 2] * s);
                    i += 3;
                    break;
                case 2:
                    path.close();
                    i += 1;
                    break;
                case 3:
                    path.addCircle(ops[i + 1] * s, ops[i + 2] * s, ops[i + 3] * s, Path.Direction.CW);
                    i += 4;
                    break;
                // Any code other than 0 to 3 reads five operands; start and sweep are degrees and
                // are not scaled.
                default:
                    float cx = ops[i + 1] * s;
                    float cy = ops[i + 2] * s;
                    float r = ops[i + 3] * s;
                    arc.set(cx - r, cy - r, cx + r, cy + r);
                    path.addArc(arc, ops[i + 4], ops[i + 5]);
                    i += 6;
                    break;
            }
        }
        canvas.save();
        // Path coordinates are relative to the bounds' corner, so the canvas is shifted there;
        // save and restore undo the shift for the caller.
        canvas.translate(getBounds().left, getBounds().top);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
    /**
     * Strokes cover only part of the bounds and the colour has alpha, so the result is never
     * opaque.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return 44; }
    @Override public int getIntrinsicHeight() { return 44; }
}
