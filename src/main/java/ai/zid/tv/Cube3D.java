package ai.zid.tv;

import android.content.Context;
import android.view.View;

/** PLACEHOLDER (issue 3): the crystal cube; not written yet. */
final class Cube3D extends View {
    Cube3D(Context context, int edge) { super(context); }
    void play() {}
    void pause() {}
    void nudge(float sign) {}
}
