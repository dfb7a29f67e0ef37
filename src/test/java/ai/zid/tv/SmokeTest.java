package ai.zid.tv;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import ai.zid.tv.stubs.TvInputs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    static void dump(View v, String ind) {
        String s = v.getClass().getSimpleName() + (v.isFocused() ? " *F*" : "") + (v.getTag() != null ? " tag=" + v.getTag() : "");
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(ind + s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    static void key(View decor, int code) {
        if (!decor.hasWindowFocus()) { decor.getViewRootImpl().windowFocusChanged(true); shadowOf(android.os.Looper.getMainLooper()).idle(); }
        long t = SystemClock.uptimeMillis();
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, 0, code, 0));
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, 1, code, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
    @Test public void smoke() {
        Application app = RuntimeEnvironment.getApplication();
        TvInputs.install(app);
        System.out.println("font " + android.graphics.Typeface.createFromAsset(app.getAssets(), "thm-bold.otf"));
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("setup_done", true).putString("whats_new", "1.9").commit();
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        View decor = a.getWindow().getDecorView();
        System.out.println("focus " + decor.findFocus());
        key(decor, KeyEvent.KEYCODE_DPAD_RIGHT);
        System.out.println("focus " + decor.findFocus());
        decor.findViewWithTag("HW1");
        View t = decor.findViewWithTag("ai.zid.tv.stubs.hdmi/.HdmiInputService/HW1");
        t.requestFocus();
        key(decor, KeyEvent.KEYCODE_MENU);
        Dialog d = ShadowDialog.getLatestDialog();
        dump(d.getWindow().getDecorView(), "");
        key(d.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN);
        dump(d.getWindow().getDecorView(), "");
    }
}
