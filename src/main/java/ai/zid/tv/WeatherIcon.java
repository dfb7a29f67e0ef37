package ai.zid.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A weather icon drawn with paths: sun or moon, cloud, rain and lightning. */
final class WeatherIcon extends Drawable {

    private final int kind;      // Weather.CLEAR, FEW, CLOUDY, RAIN, STORM
    private final boolean night;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    WeatherIcon(int kind, boolean night) {
        this.kind = kind;
        this.night = night;
        fill.setColor(0xFFFFFFFF);
        line.setColor(0xFFFFFFFF);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float u = b.width(), x = b.left, y = b.top;
        line.setStrokeWidth(u * 0.075f);
        if (kind == Weather.CLEAR) {
            body(canvas, x + u / 2, y + u / 2, u * 0.22f, 0xFFFFFFFF);
            return;
        }
        if (kind == Weather.FEW) {
            body(canvas, x + u * 0.64f, y + u * 0.34f, u * 0.16f, 0xB3FFFFFF);
            cloud(canvas, x, y + u * 0.10f, u);
            return;
        }
        cloud(canvas, x, y + (kind >= Weather.RAIN ? -u * 0.14f : 0), u);
        if (kind == Weather.RAIN) {
            for (int i = 0; i < 3; i++) {
                float rx = x + u * (0.34f + i * 0.20f);
                canvas.drawLine(rx, y + u * 0.72f, rx - u * 0.07f, y + u * 0.92f, line);
            }
        } else if (kind == Weather.STORM) {
            Path bolt = new Path();
            bolt.moveTo(x + u * 0.56f, y + u * 0.60f);
            bolt.lineTo(x + u * 0.40f, y + u * 0.80f);
            bolt.lineTo(x + u * 0.52f, y + u * 0.80f);
            bolt.lineTo(x + u * 0.44f, y + u * 0.98f);
            bolt.lineTo(x + u * 0.66f, y + u * 0.74f);
            bolt.lineTo(x + u * 0.54f, y + u * 0.74f);
            bolt.close();
            canvas.drawPath(bolt, fill);
        }
    }

    private void body(Canvas c, float cx, float cy, float r, int color) {
        fill.setColor(color);
        line.setColor(color);
        if (night) {
            Path moon = new Path();
            moon.addCircle(cx, cy, r * 1.15f, Path.Direction.CW);
            Path bite = new Path();
            bite.addCircle(cx + r * 0.62f, cy - r * 0.42f, r * 0.98f, Path.Direction.CW);
            moon.op(bite, Path.Op.DIFFERENCE);
            c.drawPath(moon, fill);
        } else {
            c.drawCircle(cx, cy, r, fill);
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * i / 4.0;
                float cs = (float) Math.cos(a), sn = (float) Math.sin(a);
                c.drawLine(cx + cs * r * 1.45f, cy + sn * r * 1.45f,
                        cx + cs * r * 1.90f, cy + sn * r * 1.90f, line);
            }
        }
        fill.setColor(0xFFFFFFFF);
        line.setColor(0xFFFFFFFF);
    }

    private void cloud(Canvas c, float x, float y, float u) {
        c.drawCircle(x + u * 0.34f, y + u * 0.56f, u * 0.17f, fill);
        c.drawCircle(x + u * 0.55f, y + u * 0.46f, u * 0.22f, fill);
        c.drawCircle(x + u * 0.74f, y + u * 0.58f, u * 0.15f, fill);
        c.drawRoundRect(x + u * 0.17f, y + u * 0.56f, x + u * 0.89f, y + u * 0.73f,
                u * 0.085f, u * 0.085f, fill);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override @SuppressWarnings("deprecation")
    public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
