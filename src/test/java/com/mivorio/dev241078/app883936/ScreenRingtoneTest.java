/*
 * Checks the context menu items that make a track the ringtone, notification or alarm sound on
 * each screen, and the cases that refuse. Two grants gate the change: writing system settings,
 * switched through the app-ops shadow, and storage, answered by calling onRequestPermissionsResult
 * directly. The result is read back from RingtoneManager and each refusal from the latest toast.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound, and the refusals. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRingtoneTest extends ScreenTestBase {

    @Test
    public void aRingtoneIsSetThroughTheSettingsAndStoragePermissionRequests() throws Exception {
        // Without the settings grant, confirming the dialog must open the system settings screen
        // for a result.
        canWriteSettings(false);
        contextItem(row('a'), R.string.audio_context_menu_ringtone);
        AlertDialog confirm = (AlertDialog) dialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Settings are allowed before the result returns, so the screen goes on to ask for
        // storage.
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // Nothing is set while the storage request is still open.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        grantStorage(storage.requestCode);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsAreSetOnceAllowed() throws Exception {
        canWriteSettings(true);
        // With both grants held the sound is set at once, with no dialog or request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(row('a'), R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        contextItem(row('f'), R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamsMissingStorageAndNoTelephonyAreRefused() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A live stream is refused with a toast naming the ringtone kind.
        contextItem(row('s'), R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // Removed storage blocks the alarm sound even though the permission is held.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(row('a'), R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a device without a phone: no ringtone item, and a request that comes back later is refused
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied, this tap leaves a request open; the phone type changes before the
        // answer, so the granted request must now be refused.
        contextItem(row('a'), R.string.audio_context_menu_ringtone);
        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(hasContextItem(row('a'), R.string.audio_context_menu_ringtone));
        grantStorage(shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private void canWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Checks the mode really changes Settings.System.canWrite before the test relies on it.
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /** The person allows the storage request: the system answers the screen. */
    private void grantStorage(int requestCode) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The answer goes straight to the screen, and idle then lets the work it queues run.
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
    }

    private void phoneType(int type) {
        // PHONE_TYPE_NONE makes the device report no phone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }
}
