package ai.zid.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

/** PLACEHOLDER (issue 3): the big clock; not written yet. */
final class CrystalClock extends View {
    CrystalClock(Context context, Typeface face, int size, int baseline, Boolean clock24,
                 boolean arabicDigits, boolean glass) {
        super(context);
    }
    void setNight(boolean night) {}
}
