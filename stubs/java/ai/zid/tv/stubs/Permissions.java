package ai.zid.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import ai.zid.tv.Start;
import java.util.Arrays;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host stand-in for the TV's permission screens: the permission dialog an activity's requestPermissions
 * opens (OK allows, Back denies; the answer reaches the activity as Android delivers it, before it resumes),
 * and the TV settings' "Install unknown apps" switch (OK turns it on for the app, Back returns).
 */
public final class Permissions {
    private Permissions() {}

    private static ShadowActivity.PermissionsRequest shown;
    private static Activity asking;

    /** Declares the switch's screen and hands the TV both screens' keys. */
    public static void install(Map<String, Start.Screen> screens) {
        Installer.declare("com.android.tv.settings/.device.apps.specialaccess.ManageExternalSource",
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        screens.put(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, (switchScreen, key) -> {
            if (key != KeyEvent.KEYCODE_DPAD_CENTER) return false;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            System.out.println("Install unknown apps: " + switchScreen.getData().getSchemeSpecificPart() + " allowed");
            return false;
        });
        screens.put(PackageManager.ACTION_REQUEST_PERMISSIONS, Permissions::answer);
    }

    /** The dialog for a request the activity made that the TV has not shown yet, else null. */
    public static Intent asked(Activity a) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || r == shown) return null;
        shown = r;
        asking = a;
        System.out.println("Permission dialog: allow Zid TV " + Arrays.toString(r.requestedPermissions)
                + "? (OK allows, Back denies)");
        return new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra("code", r.requestCode);
    }

    /** OK allows, Back denies; either closes the dialog and the activity hears the answer. */
    public static boolean answer(Intent dialog, int key) {
        boolean allow = key == KeyEvent.KEYCODE_DPAD_CENTER;
        if (!allow && key != KeyEvent.KEYCODE_BACK) return false;
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        shadowOf(asking).internalCallDispatchActivityResult("@android:requestPermissions:",
                dialog.getIntExtra("code", 0), Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return true;
    }
}
