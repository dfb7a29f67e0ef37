package ai.zid.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Relaunches the app after its package was replaced, and starts the
 *  installer's confirmation intent when an install session reports that
 *  user action is pending. */
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            try {
                // A receiver context needs NEW_TASK to start an activity; a failed launch is
                // ignored.
                ctx.startActivity(new Intent(ctx, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
            return;
        }
        // A missing status reads as failure, so only a pending-user-action report continues.
        if (PackageInstaller.STATUS_PENDING_USER_ACTION
                != intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) return;
        // The installer's confirmation screen, started in a new task for the same reason.
        Intent launch = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        try { if (launch != null) ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception ignored) {}
    }
}
