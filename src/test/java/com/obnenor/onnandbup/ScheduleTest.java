/*
 * Drives scheduled backup from start to finish on a freshly prepared host. Each test calls
 * Host.phone first, clicks through ScheduleBackupActivity's dialogs, then checks what AutoBackup
 * stored and which alarm the AlarmManager shadow holds. It also checks that OnBootReciever re-arms
 * the backup alarm from the stored next time. Finally, it checks that AutoBackupService stops
 * itself without running a backup when the version string lacks "beta", whether the alarm or a
 * TaskerReciever intent starts it.
 */
package com.obnenor.onnandbup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obnenor.onnandbup.database.UploadServiceDatabase;
import com.obnenor.onnandbup.ext.keys.AutoBackup;
import com.obnenor.onnandbup.reciever.OnBootReciever;
import com.obnenor.onnandbup.reciever.TaskerReciever;
import com.obnenor.onnandbup.service.AutoBackupService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Scheduled backup: the schedule screen, the boot and Tasker receivers and the pro check. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private Context c;
    private AlarmManager am;

    @Before
    public void phone() throws Exception {
        c = Host.phone();
        am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Save opens a confirmation dialog. Its positive button stores the schedule, and idling
     * afterwards runs what the click posted, so the activity has finished before the caller
     * checks.
     */
    private static void set(ScheduleBackupActivity a) {
        a.findViewById(R.id.save).performClick();
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void setStoresTheScheduleAndArmsTheAlarm() {
        AutoBackup.setCustomName(c, "nightly");
        // setup() takes the activity through create, start and resume, so its views are bound and
        // filled from stored values.
        ScheduleBackupActivity a = Robolectric.buildActivity(ScheduleBackupActivity.class).setup().get();
        // The name field is filled from AutoBackup's stored custom name. The clear button stays
        // hidden because no schedule has been set yet.
        assertEquals("nightly", ((EditText) a.findViewById(R.id.editText1)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.clear).getVisibility());
        a.findViewById(R.id.backup_period).performClick();
        ((Spinner) Host.dialog().findViewById(R.id.spinner1)).setSelection(2);
        Host.idle();
        ((TimePicker) Host.dialog().findViewById(R.id.timePicker1)).setCurrentHour(4);
        ((TimePicker) Host.dialog().findViewById(R.id.timePicker1)).setCurrentMinute(15);
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Every 3 Days", ((TextView) a.findViewById(R.id.days)).getText().toString());

        // Name type item 0 is the custom name, which requires text, so saving with an empty field
        // only shows a toast and stores nothing.
        a.findViewById(R.id.backup_name).performClick();
        shadowOf(Host.dialog()).clickOnItem(0);
        ((EditText) a.findViewById(R.id.editText1)).setText("");
        a.findViewById(R.id.save).performClick();
        assertEquals("You must enter a name for your backup!", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.editText1)).setText("weekly");
        a.findViewById(R.id.backup_mode).performClick();
        // Mode item 1 needs at least one partition, so saving is refused until one is picked.
        shadowOf(Host.dialog()).clickOnItem(1);
        a.findViewById(R.id.save).performClick();
        assertEquals("You must select at least one partition to backup!", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.button1).performClick();
        // Partition item 6 is stored with the value "d", as the assertions after saving confirm.
        shadowOf(Host.dialog()).clickOnItem(6);
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // No upload service exists in the database, so the upload click leaves the box unticked.
        // The schedule therefore stores upload off and service type -1.
        a.findViewById(R.id.upload).performClick();
        assertFalse(((CheckBox) a.findViewById(R.id.CheckBox01)).isChecked());
        ((CheckBox) a.findViewById(R.id.bk_if_chrg)).setChecked(true);
        set(a);

        assertTrue(a.isFinishing());
        assertTrue(AutoBackup.hasBackupSet(c));
        assertEquals(3, AutoBackup.getBackupDays(c));
        assertEquals(4, AutoBackup.getTimeHour(c));
        assertEquals(15, AutoBackup.getTimeMinute(c));
        assertEquals("weekly", AutoBackup.getCustomName(c));
        assertEquals(1, AutoBackup.getBackupMode(c));
        assertEquals(0, AutoBackup.getBackupNameType(c));
        assertTrue(AutoBackup.getBackupOnlyWhenCharging(c));
        assertFalse(AutoBackup.uploadBackup(c));
        assertEquals(-1, AutoBackup.getUploadServiceType(c));
        assertEquals("d", AutoBackup.getPartitions(c).get(0).value);
        assertTrue(AutoBackup.getBackupCommands(c).startsWith(" --advanced d --custom 'weekly'"));
        // Saving arms one repeating RTC_WAKEUP alarm every 3 × INTERVAL_DAY that targets
        // AutoBackupService. Its trigger time matches the stored next backup within 1000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(AutoBackup.getNextScheduledBackup(c), alarm.triggerAtTime, 1000);
        assertEquals(AutoBackupService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void uploadChoiceAndRemove() {
        UploadServiceDatabase db = new UploadServiceDatabase(c);
        db.open();
        // Adds one FTP service. It is the first row, so it is stored with id 1, and FTP is upload
        // type 0.
        db.addFTPService(c, "localhost", 21, 0, "nand", "secret", "/");
        db.close();
        ScheduleBackupActivity a = Robolectric.buildActivity(ScheduleBackupActivity.class).setup().get();
        a.findViewById(R.id.upload).performClick();
        // With a service present, the upload click ticks the box and shows the upload options;
        // CheckBox02 is what stores delete-after-upload.
        assertTrue(((CheckBox) a.findViewById(R.id.CheckBox01)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.upload_options).getVisibility());
        ((CheckBox) a.findViewById(R.id.CheckBox02)).setChecked(true);
        set(a);
        assertTrue(AutoBackup.uploadBackup(c) && AutoBackup.deleteBackupAfterUpload(c));
        assertEquals(0, AutoBackup.getUploadServiceType(c));
        assertEquals(1, AutoBackup.getUploadServiceId(c));

        // A new screen reads the saved schedule back, so the upload box starts ticked and the
        // clear button is offered.
        ScheduleBackupActivity b = Robolectric.buildActivity(ScheduleBackupActivity.class).setup().get();
        assertTrue(((CheckBox) b.findViewById(R.id.CheckBox01)).isChecked());
        b.findViewById(R.id.clear).performClick();
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(b.isFinishing());
        assertFalse(AutoBackup.hasBackupSet(c));
        // Confirming clear removes the stored schedule and cancels the alarm, so the shadow holds
        // none.
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void bootReArmsTheBackupAlarm() {
        AutoBackup.setHasBackup(c, true);
        AutoBackup.setBackupDays(2, c);
        long next = System.currentTimeMillis() + 3600000;
        AutoBackup.setNextSchedluedBackup(c, next);
        new OnBootReciever().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // Boot sets two alarms. The backup alarm is found by its 2-day interval rather than by
        // position, so the order does not matter.
        assertEquals(2, alarms.size());
        ShadowAlarmManager.ScheduledAlarm backup = alarms.get(0).interval == 2 * AlarmManager.INTERVAL_DAY ? alarms.get(0) : alarms.get(1);
        // The trigger is exactly the stored next time, not one worked out again from the hour and
        // minute.
        assertEquals(next, backup.triggerAtTime);
        assertEquals(AutoBackupService.class.getName(), shadowOf(backup.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void autoBackupStopsWithoutPro() throws Exception {
        // The outcome below depends on a version string without "beta", so that is asserted first.
        assertFalse(c.getString(R.string.version).contains("beta"));
        AutoBackup.setBackupDays(30, c);
        long start = System.currentTimeMillis();
        // Starts the service as the alarm would, with no extras.
        ServiceController<AutoBackupService> alarm = Robolectric.buildService(AutoBackupService.class,
                new Intent(c, AutoBackupService.class)).create().startCommand(0, 1);
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
        // the next backup is 30 days on, also across the end of a year
        long hours = (AutoBackup.getNextScheduledBackup(c) - start) / 3600000;
        // 30 days is 720 h. The range 718 to 722 h leaves room for a daylight-saving change inside
        // those 30 days.
        assertTrue(hours + " h", hours >= 30 * 24 - 2 && hours <= 30 * 24 + 2);
        // No backup ran, so the last scheduled backup time stays 0.
        assertEquals(0, AutoBackup.getLastScheduledBackup(c));

        Bundle b = new Bundle();
        b.putString("cmd", " -o --utc --storage '/sdcard' -pd -r");
        b.putString("path", "/sdcard");
        // The receiver turns the Tasker bundle into a service start whose "data" extra carries the
        // same command.
        new TaskerReciever().onReceive(c, new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", b));
        Intent fired = Host.nextService();
        assertEquals(" -o --utc --storage '/sdcard' -pd -r", fired.getBundleExtra("data").getString("cmd"));
        ServiceController<AutoBackupService> tasker = Robolectric.buildService(AutoBackupService.class, fired).create().startCommand(0, 1);
        assertTrue(shadowOf(tasker.get()).isStoppedBySelf());
        // The one-second wait would give a started backup time to write its pid file; the file is
        // absent, so none was started.
        Thread.sleep(1000);
        assertFalse(new File("/data/local/tmp/onandroid.pid").exists());
    }
}
