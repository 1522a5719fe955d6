/*
 * Sends the installer's status broadcast to UpdateReceiver and checks which activity, if any, it
 * starts. Status -1 is PackageInstaller.STATUS_PENDING_USER_ACTION and 0 is STATUS_SUCCESS. A
 * confirmation intent from another package must be started, stripped of every URI grant flag and
 * with NEW_TASK added. Any intent that names or resolves to this app must not be started.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest extends PetTestBase {
    /**
     * Every URI grant flag ORed into one mask, so a single AND shows whether any survived.
     */
    static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;

    // The installer's status broadcast, as the session's pending intent delivers it.
    Intent started(int status, Intent confirm) {
        app.sendBroadcast(new Intent(app, UpdateReceiver.class)
            .putExtra("android.content.pm.extra.STATUS", status).putExtra(Intent.EXTRA_INTENT, confirm));
        idle(0);
        // Null when the receiver started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void theInstallersConfirmationIsStartedWithoutGrants() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller").addFlags(GRANTS);
        Intent shown = started(-1, confirm);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shown.getAction());
        // All four grant flags must be gone from the started intent.
        assertEquals(0, shown.getFlags() & GRANTS);
        // NEW_TASK is required for starting an activity from a receiver's non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test public void nothingAimedAtThisAppIsStarted() {
        // A success status starts nothing, even with a valid confirmation attached.
        assertNull(started(0, new Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller")));
        assertNull(started(-1, new Intent().setComponent(new ComponentName(app, MainActivity.class))));
        assertNull(started(-1, new Intent("x.CONFIRM").setPackage(app.getPackageName())));
        Intent implicit = new Intent("x.SELF");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = app.getPackageName(); ri.activityInfo.name = MainActivity.class.getName();
        // Registers the resolution so that this implicit intent visibly lands on this app's own
        // activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(implicit, ri);
        assertNull(started(-1, implicit));
    }
}
