/*
 * Drives MainActivity's first-run setup, its navigation list and the script update paths, using
 * script files placed under Host.scripts. phone() writes a codenames list and a partition layout
 * for the robolectric device. First run installs the onandroid script and busybox, records the
 * script version and the device name, copies the layout into /system and then shows
 * DefaultSettingsDialog. Later tests mark the defaults as done so that dialog is skipped, then
 * check each navigation item, the manual version check and the boot-time daily check that runs
 * ScriptUpdateService. Most assertions poll with Host.waitFor because the work runs on background
 * tasks.
 */
package com.obnenor.onnandbup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.obnenor.onnandbup.async.VersionCheckAsync;
import com.obnenor.onnandbup.dialog.DefaultSettingsDialog;
import com.obnenor.onnandbup.reciever.OnBootReciever;
import com.obnenor.onnandbup.reciever.UpdateCheckReciever;
import com.obnenor.onnandbup.service.ScriptUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** First run, the navigation list and the script version, against the script server replacement. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private Context c;
    private SharedPreferences sp;
    /**
     * Both the device list and the per-device layouts are read from this directory, so tests
     * change behaviour by editing or deleting files here.
     */
    private final File layouts = new File(Host.scripts, "OnlineNandroid/master/part_layouts");

    @Before
    public void phone() throws Exception {
        c = Host.phone();
        sp = PreferenceManager.getDefaultSharedPreferences(c);
        // Each line holds a codename, then a display name, and one line is blank. The patch list
        // later counts 3 entries, so the blank line is skipped, and the stored name keeps the
        // space that follows the codename.
        Files.write(new File(layouts, "codenames").toPath(), "zeta Zeta Phone\n\nrobolectric Robolectric Phone\nalpha Alpha Tab\n".getBytes());
        // Only the robolectric codename has a layout, and it is the one first run and the patch
        // install both copy to /system.
        Files.write(new File(layouts, "raw/partlayout4nandroid.robolectric").toPath(), "boot /dev/block/boot\n".getBytes());
    }

    private String waitForAlert() throws Exception {
        // Skips progress dialogs, which show while work runs, and waits for the alert that carries
        // the result.
        Host.waitFor("a dialog", () -> Host.dialog() != null && Host.dialog().isShowing() && !(Host.dialog() instanceof android.app.ProgressDialog));
        return Host.message(Host.dialog());
    }

    @Test
    public void firstRunInstallsThenAsksForDefaults() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The defaults dialog appears only after the install steps finish, so the file checks
        // below run after this wait.
        Host.waitFor("the default settings", () -> ShadowDialog.getLatestDialog() instanceof DefaultSettingsDialog);
        assertTrue(new File(c.getFilesDir(), "onandroid").canExecute());
        assertEquals("9.6", sp.getString("key_script_version", null));
        assertEquals("boot /dev/block/boot\n", Host.read(new File("/system/partlayout4nandroid")));
        // The stored name is the rest of the codenames line after the codename, leading space
        // included.
        assertEquals(" Robolectric Phone", sp.getString("KEY_PATHC_DEVICE_NAME", null));
        assertTrue(new File(c.getFilesDir(), "busybox").canExecute());
        assertEquals(0, sp.getInt("USE_SHELL", -1));
        Dialog d = ShadowDialog.getLatestDialog();
        // The type field opens a list; choosing item 0 stores backup type 0, and button1 saves and
        // clears the first-run flag so the dialog is not shown again.
        d.findViewById(R.id.type).performClick();
        shadowOf(Host.dialog()).clickOnItem(0);
        d.findViewById(R.id.button1).performClick();
        assertFalse(sp.getBoolean("KEY_INIT_DEFAULT_SETTINGS8", true));
        assertEquals(0, sp.getInt("KEY_BACKUP_TYPE", -1));
        assertFalse(d.isShowing());
    }

    @Test
    public void firstRunShowsWhatIsMissing() throws Exception {
        // While this marker exists, launch ends in the root alert. Each marker is removed before
        // the next is created, so each launch reports only the failure under test.
        Host.sh("touch /data/local/tmp/su_denied");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Root access was not given. This app needs a rooted phone.", waitForAlert());
        Host.sh("rm /data/local/tmp/su_denied && touch /data/local/tmp/no_busybox");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Busybox was not found. Please install busybox and start the app again.", waitForAlert());
        Host.sh("rm /data/local/tmp/no_busybox");
        // Without codenames the install collects the FileNotFoundException into the error alert,
        // and the first-run flag stays true so setup is tried again on the next launch.
        new File(layouts, "codenames").delete();
        Robolectric.buildActivity(MainActivity.class).setup();
        String msg = waitForAlert();
        assertTrue(msg, msg.startsWith("The following errors occured") && msg.contains("FileNotFoundException"));
        assertTrue(sp.getBoolean("KEY_INIT_DEFAULT_SETTINGS8", true));
    }

    @Test
    public void navigationOpensWhatEachItemOpens() throws Exception {
        // Marking the defaults as done keeps the first-run dialog from covering the navigation
        // list.
        sp.edit().putBoolean("KEY_INIT_DEFAULT_SETTINGS8", false).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView nav = (ListView) a.findViewById(R.id.nav);
        // Positions map to: 0 settings screen, 1 change list dialog, 3 store search, 4 Tasker help
        // dialog; position 2, the patch list, is tested afterwards.
        nav.performItemClick(null, 0, 0);
        assertEquals(PrefsActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        nav.performItemClick(null, 1, 0);
        assertEquals("Changes", shadowOf(Host.dialog()).getTitle().toString());
        nav.performItemClick(null, 3, 0);
        assertEquals("market://search?q=pname:com.example.bkrestore", Host.nextActivity().getDataString());
        nav.performItemClick(null, 4, 0);
        assertEquals("Tasker Support", shadowOf(Host.dialog()).getTitle().toString());

        nav.performItemClick(null, 2, 0);
        // The patch list loads in the background, so the test waits for its dialog title.
        Host.waitFor("the patch list", () -> "Select Device".equals(String.valueOf(shadowOf(Host.dialog()).getTitle())));
        Spinner devices = (Spinner) shadowOf(Host.dialog()).getView();
        assertEquals(3, devices.getCount());
        assertEquals(" Alpha Tab - alpha", devices.getItemAtPosition(0));
        // Entries read "name - codename" and are sorted by name ("Alpha" first although "zeta"
        // came first in the file), and the device's own codename is preselected.
        assertEquals(" Robolectric Phone - robolectric", devices.getSelectedItem());
        // Confirming installs the selected device's layout, reported by a toast.
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.waitFor("the patch", () -> "Patch installed!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("boot /dev/block/boot\n", Host.read(new File("/system/partlayout4nandroid")));

        new File(layouts, "codenames").delete();
        // Reset so the latest toast can only come from the failed load that follows.
        ShadowToast.reset();
        nav.performItemClick(null, 2, 0);
        Host.waitFor("the toast", () -> "The list of patches could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void versionCheckOffersTheNewScriptAndInstallsIt() throws Exception {
        // An installed 9.5 is older than the 9.6 the server offers, so a check must find a new
        // version.
        sp.edit().putBoolean("KEY_INIT_DEFAULT_SETTINGS8", false).putString("key_script_version", "9.5").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.version_check).performClick();
        Host.waitFor("the new version", () -> "New Version".equals(String.valueOf(shadowOf(Host.dialog()).getTitle())));
        android.app.AlertDialog offer = Host.dialog();
        // Neutral shows the change notes without closing the offer, which is why the offer's
        // positive button can still be clicked afterwards.
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals("9.6: Backups of the phone stand-in.\n", Host.message(Host.dialog()));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.waitFor("the install", () -> "9.6".equals(sp.getString("key_script_version", null)));
        // getVersion returns a double, compared with delta 0 so it must be exactly 9.6.
        assertEquals(9.6, VersionCheckAsync.getVersion(), 0);
        assertEquals("9.6", VersionCheckAsync.getVersion2(c));

        // With 9.6 now installed, a second check finds nothing newer.
        a.findViewById(R.id.version_check).performClick();
        Host.waitFor("the answer", () -> "No new version of the onandroid script is available.".equals(Host.message(Host.dialog())));
    }

    @Test
    public void bootSetsTheDailyCheckWhichUpdatesTheScript() throws Exception {
        new OnBootReciever().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Boot schedules a repeating alarm, one day apart, whose intent carries
        // UpdateCheckReciever.ACTION.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(UpdateCheckReciever.ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());

        sp.edit().putString("key_script_version", "9.5").commit();
        new UpdateCheckReciever().onReceive(c, new Intent(UpdateCheckReciever.ACTION));
        // The receiver only starts ScriptUpdateService; the test then runs that service from the
        // captured intent.
        Intent i = Host.nextService();
        assertEquals(ScriptUpdateService.class.getName(), i.getComponent().getClassName());
        Robolectric.buildService(ScriptUpdateService.class, i).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with this id marks the end of the update, so the checks below wait for
        // it.
        Host.waitFor("the update", () -> shadowOf(nm).getNotification(15464) != null);
        assertEquals("9.6", sp.getString("key_script_version", null));
        File script = new File(c.getFilesDir(), "onandroid");
        assertTrue(script.canExecute());
        // The installed script must be executable but not writable by other users.
        assertFalse(Files.getPosixFilePermissions(script.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE));
        assertNotNull(sp.getString("KEY_LAST_CHECK_OF_BK_SCRIPT", null));
        // Tapping the update notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shadowOf(nm).getNotification(15464).contentIntent).getSavedIntent().getComponent().getClassName());

        // A version file holding an HTML page instead of a number must leave the stored version
        // unchanged while the service still stops itself.
        Files.write(new File(Host.scripts, "OnlineNandroid/master/version").toPath(), "<html>Not Found</html>\n".getBytes());
        sp.edit().putString("key_script_version", "9.5").commit();
        ScriptUpdateService errorPage = Robolectric.buildService(ScriptUpdateService.class, i).create().startCommand(0, 1).get();
        Host.waitFor("the check to end", () -> shadowOf(errorPage).isStoppedBySelf());
        assertEquals("9.5", sp.getString("key_script_version", null));
    }
}
