package ai.zid.tv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The crystal cube: a glass cube of the given edge, seen in perspective and slowly turning,
 * centred in its view box. A focus move gives it an eased extra turn that way.
 */
final class Cube3D extends View {
    /** Corner signs, and the four corners of each face (counter-clockwise seen from outside). */
    private static final int[][] CORNERS = {{-1, -1, -1}, {1, -1, -1}, {1, 1, -1}, {-1, 1, -1},
            {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}};
    private static final int[][] FACES = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4},
            {3, 7, 6, 2}, {0, 4, 7, 3}, {1, 2, 6, 5}};
    private static final float TILT = (float) Math.toRadians(24);
    private static final float SPEED = 20f;    // degrees a second while playing

    private final float half;
    private final Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float[][] p = new float[8][3];
    private float yaw = 35f;
    private boolean playing;
    private long last;
    private ValueAnimator kick;

    private final Runnable frame = new Runnable() {
        @Override public void run() {
            if (!playing) return;
            long now = System.nanoTime();
            yaw += SPEED * (now - last) / 1e9f;
            last = now;
            invalidate();
            // About 30 frames a second on the handler, enough for a slow turn; an endless vsync
            // loop would keep a test host's looper from ever going idle.
            postDelayed(this, 33);
        }
    };

    Cube3D(Context context, int edge) {
        super(context);
        half = edge / 2f;
        this.edge.setStyle(Paint.Style.STROKE);
        this.edge.setStrokeJoin(Paint.Join.ROUND);
        this.edge.setStrokeWidth(Math.max(1f, edge / 42f));
    }

    void play() {
        if (playing) return;
        playing = true;
        last = System.nanoTime();
        post(frame);
    }

    void pause() {
        playing = false;
        removeCallbacks(frame);
    }

    /** An extra quarter turn eased out, left for a negative sign. */
    void nudge(float sign) {
        if (kick != null) kick.cancel();
        final float amount = 90f * Math.signum(sign);
        final float[] done = {0f};
        kick = ValueAnimator.ofFloat(0f, 1f);
        kick.setDuration(900);
        kick.setInterpolator(Scene.EASE);
        kick.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                float f = (float) a.getAnimatedValue();
                yaw += amount * (f - done[0]);
                done[0] = f;
                invalidate();
            }
        });
        kick.start();
    }

    @Override protected void onDetachedFromWindow() {
        pause();
        if (kick != null) kick.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        float cy = (float) Math.cos(Math.toRadians(yaw)), sy = (float) Math.sin(Math.toRadians(yaw));
        float ct = (float) Math.cos(TILT), st = (float) Math.sin(TILT);
        float eye = half * 7f, ox = getWidth() / 2f, oy = getHeight() / 2f;
        for (int i = 0; i < 8; i++) {
            float x = CORNERS[i][0] * half, y = CORNERS[i][1] * half, z = CORNERS[i][2] * half;
            // Turn about the vertical axis, then tilt toward the viewer.
            float x1 = x * cy + z * sy, z1 = -x * sy + z * cy;
            float y2 = y * ct - z1 * st, z2 = y * st + z1 * ct;
            float k = eye / (eye + z2);
            p[i][0] = ox + x1 * k;
            p[i][1] = oy + y2 * k;
            p[i][2] = z2;
        }
        // Back faces first and fainter, so the glass shows what is behind it.
        for (int pass = 0; pass < 2; pass++) {
            for (int[] f : FACES) {
                float ax = p[f[1]][0] - p[f[0]][0], ay = p[f[1]][1] - p[f[0]][1];
                float bx = p[f[2]][0] - p[f[0]][0], by = p[f[2]][1] - p[f[0]][1];
                float cross = ax * by - ay * bx;
                boolean front = cross < 0;
                if (front != (pass == 1)) continue;
                path.rewind();
                path.moveTo(p[f[0]][0], p[f[0]][1]);
                for (int j = 1; j < 4; j++) path.lineTo(p[f[j]][0], p[f[j]][1]);
                path.close();
                // Faces turned toward the upper light are brighter.
                float lit = Math.min(1f, Math.abs(cross) / (4 * half * half));
                float top = (p[f[0]][1] + p[f[2]][1]) / 2f < oy ? 0.25f : 0f;
                int a = Math.round((front ? 40 : 14) + (front ? 60 : 10) * Math.min(1f, lit + top));
                face.setColor(Looks.tune((a << 24) | 0xDCEBFF));
                canvas.drawPath(path, face);
                edge.setColor(front ? 0xB3FFFFFF : 0x40FFFFFF);
                canvas.drawPath(path, edge);
            }
        }
    }
}
