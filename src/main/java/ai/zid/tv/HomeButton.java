package ai.zid.tv;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The "Zid TV Home button" accessibility service: the Home key opens the home screen, and the
 * phone remote reads the screen, types, moves focus and runs global actions through it.
 */
public class HomeButton extends AccessibilityService {
    /** The TV's own launchers, newest first. */
    private static final String[] STOCK = {"com.google.android.apps.tv.launcherx",
            "com.google.android.tvlauncher", "com.google.android.leanbacklauncher"};

    /** The service is declared in this build and the TV has an Accessibility screen to turn it on. */
    static boolean available(Context c) {
        PackageManager pm = c.getPackageManager();
        try {
            pm.getServiceInfo(new ComponentName(c, HomeButton.class), 0);
        } catch (Exception e) {
            return false;
        }
        return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).resolveActivity(pm) != null;
    }

    /** The home screen is in front: the phone remote shows it as home even without an event. */
    static void onHomeResumed(Activity a) {
        PhoneRemote.get(a).windowChanged(a.getPackageName());
    }

    /** The home screen settled or left; the service keeps nothing about it. */
    static void onHomeOk(Activity a) {}

    /** Opens the TV's stock launcher; false when the TV has none. */
    static boolean openGoogleTv(Activity a) {
        PackageManager pm = a.getPackageManager();
        for (String pkg : STOCK) {
            Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(pkg);
            if (i.resolveActivity(pm) == null) continue;
            try {
                a.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        PhoneRemote.get(this).attach(this);
    }

    @Override public boolean onUnbind(Intent intent) {
        PhoneRemote.get(this).detach(this);
        return super.onUnbind(intent);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            PhoneRemote.get(this).windowChanged(e.getPackageName());
        }
    }

    @Override protected boolean onKeyEvent(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.KEYCODE_HOME) return false;
        // Both halves of the press are kept from the system; the first down opens the home screen,
        // whose onNewIntent closes any open panel.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
            try {
                startActivity(new Intent(this, MainActivity.class).putExtra("home", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (Exception ignored) {}
        }
        return true;
    }

    @Override public void onInterrupt() {}
}
