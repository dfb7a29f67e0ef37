package ai.zid.tv;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

/** PLACEHOLDER (issue 4): the "Zid TV Home button" accessibility service; not written yet. */
public class HomeButton extends AccessibilityService {
    static boolean available(Context c) { return false; }
    static void onHomeResumed(Activity a) {}
    static void onHomeOk(Activity a) {}
    static boolean openGoogleTv(Activity a) { return false; }
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}
    @Override public void onInterrupt() {}
}
