package ai.zid.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import ai.zid.tv.Start;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in for the TV's package installer. An install session keeps the APK written to it; its commit
 * reports STATUS_PENDING_USER_ACTION with the confirmation screen's intent to the session's status
 * receiver; OK on that screen installs the APK (the package takes the APK's version, MY_PACKAGE_REPLACED
 * reaches the app), Back cancels. The uninstaller (ACTION_DELETE package:...) removes the package on OK
 * (PACKAGE_REMOVED), Back cancels. The session is registered as a shadow (@Config) by the start and tests.
 */
public final class Installer {
    private Installer() {}

    static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";
    /** Committed sessions waiting for the user: the APK and the status receiver. */
    private static final Map<Integer, Object[]> waiting = new HashMap<>();

    /** Declares the installer's screens and hands the TV their keys. */
    public static void install(Map<String, Start.Screen> screens) {
        declare("com.android.packageinstaller/.InstallStart", CONFIRM);
        declare("com.android.packageinstaller/.UninstallerActivity", Intent.ACTION_DELETE);
        screens.put(CONFIRM, Installer::confirm);
        screens.put(Intent.ACTION_DELETE, Installer::uninstall);
    }

    /** An activity of the TV's own that handles the action (with a package: address where it takes one). */
    static void declare(String component, String action) {
        IntentFilter f = Start.filter(action, Intent.CATEGORY_DEFAULT);
        if (!CONFIRM.equals(action)) f.addDataScheme("package");
        Start.declare(ComponentName.unflattenFromString(component), f);
    }

    /** The confirmation screen: OK installs the session's APK, Back cancels; true when it closes. */
    public static boolean confirm(Intent screen, int key) {
        if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_BACK) return false;
        Application app = RuntimeEnvironment.getApplication();
        int id = screen.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        Object[] session = waiting.remove(id);
        ShadowPackageInstaller installer = shadowOf(app.getPackageManager().getPackageInstaller());
        if (key == KeyEvent.KEYCODE_BACK || session == null) { installer.setSessionFails(id); return true; }
        PackageInfo apk = app.getPackageManager().getPackageArchiveInfo(((File) session[0]).getPath(), 0);
        if (apk == null) { installer.setSessionFails(id); return true; }
        PackageInfo mine = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(apk.packageName);
        mine.versionName = apk.versionName;
        mine.setLongVersionCode(apk.getLongVersionCode());
        System.out.println("installer: " + apk.packageName + " " + apk.versionName + " installed");
        send((IntentSender) session[1], new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(apk.packageName));
        return true;
    }

    /** The uninstaller: OK removes the package, Back cancels; true when it closes. */
    public static boolean uninstall(Intent screen, int key) {
        if (key != KeyEvent.KEYCODE_DPAD_CENTER) return key == KeyEvent.KEYCODE_BACK;
        String pkg = screen.getData().getSchemeSpecificPart();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(pkg);
        if (info.activities != null) for (ActivityInfo a : info.activities)
            shadowOf(pm).removeActivity(new ComponentName(pkg, a.name));
        shadowOf(pm).removePackage(pkg);
        System.out.println("installer: " + pkg + " removed");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        return true;
    }

    private static void send(IntentSender to, Intent status) {
        try { to.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null); }
        catch (IntentSender.SendIntentException e) { throw new IllegalStateException(e); }
    }

    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) {
            return written;
        }

        @Implementation @Override protected void commit(IntentSender status) {
            int id = ReflectionHelpers.getField(this, "sessionId");
            File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "session-" + id + ".apk");
            try { Files.write(apk.toPath(), written.toByteArray()); } catch (Exception e) { throw new IllegalStateException(e); }
            waiting.put(id, new Object[]{apk, status});
            Intent ask = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM).putExtra(PackageInstaller.EXTRA_SESSION_ID, id));
            new Handler(Looper.getMainLooper()).post(() -> send(status, ask));
        }
    }
}
