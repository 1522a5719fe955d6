/*
 * Handles install-session status broadcasts. When the installer needs user confirmation, it
 * launches the confirmation intent it was given, but only if that intent does not lead to this
 * app's own package, and only after clearing its URI-grant flags.
 */
package com.syrinex.zaghloul2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// Receives PackageInstaller status callbacks for our own self-update sessions.
public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // A missing status reads as -1, so it matches nothing; every status other than
        // pending-user-action is ignored.
        int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) { // launch the system confirmation screen
            Intent conf = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (conf != null && !targetsOwnPackage(ctx, conf)) {
                // Clearing these flags means that starting the intent grants no URI access.
                conf.setFlags(conf.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                // NEW_TASK is required because this starts an activity from a receiver context.
                conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(conf);
            }
        }
    }

    // The confirmation screen belongs to the system installer, never to this app.
    private static boolean targetsOwnPackage(Context ctx, Intent conf) {
        String own = ctx.getPackageName();
        if (conf.getComponent() != null && own.equals(conf.getComponent().getPackageName())) return true;
        if (own.equals(conf.getPackage())) return true;
        // Checks in order: the explicit component, then the explicit package, then the activity
        // the intent resolves to.
        android.content.ComponentName cn = conf.resolveActivity(ctx.getPackageManager());
        return cn != null && own.equals(cn.getPackageName());
    }
}
