/*
 * Checks that every choice made on the default settings screen, the default settings dialog and
 * the preferences screen reaches shared preferences under its key, and is read back when a screen
 * is opened again. Each test first calls Host.phone. It then clicks through dialogs, using helpers
 * that idle the main looper after each click so that posted handlers have run before the
 * assertions. The preferences part also covers the link and bug-report intents, system tool
 * install and removal on the host paths, and the script install, which finishes on a background
 * thread.
 */
package com.obnenor.onnandbup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnenor.onnandbup.dialog.DefaultSettingsDialog;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.ext.StringPair;
import com.obnenor.onnandbup.ext.keys.AutoBackup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Default settings (screen and dialog) and every preference of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context c;
    private SharedPreferences sp;

    @Before
    public void phone() throws Exception {
        c = Host.phone();
        sp = PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * Picks a list item in the latest dialog, then idles so the item's handler and any dialog it
     * opens have run.
     */
    private static void pick(int item) {
        shadowOf(Host.dialog()).clickOnItem(item);
        Host.idle();
    }

    /**
     * Presses a button of the latest dialog, then idles for the same reason.
     */
    private static void press(int button) {
        Host.dialog().getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void defaultSettingsScreenSavesEveryChoice() {
        DeafultSettingsActivity a = Robolectric.buildActivity(DeafultSettingsActivity.class).setup().get();
        a.findViewById(R.id.backup_type).performClick();
        // The picks that follow are: type 0, mode 1, partition item 6, location item 0 (which
        // opens a path text box), name type 3 and retention item 3, all read back after saving.
        pick(0);
        a.findViewById(R.id.backup_mode).performClick();
        pick(1);
        a.findViewById(R.id.button1).performClick();
        pick(6);
        press(DialogInterface.BUTTON_POSITIVE);
        a.findViewById(R.id.location).performClick();
        pick(0);
        ((EditText) shadowOf(Host.dialog()).getView()).setText("/storage/ext");
        press(DialogInterface.BUTTON_POSITIVE);
        a.findViewById(R.id.backup_period).performClick();
        pick(3);
        ((CheckBox) a.findViewById(R.id.md5)).setChecked(true);
        // performClick toggles these rows through their click handlers, whereas setChecked only
        // sets the box.
        a.findViewById(R.id.yaffs_over).performClick();
        a.findViewById(R.id.exclude_gm).performClick();
        ((CheckBox) a.findViewById(R.id.checkBox2)).setChecked(false);
        a.findViewById(R.id.retention).performClick();
        pick(3);
        // The save menu item writes every choice and finishes. Storing KEY_INIT_DEFAULT_SETTINGS8
        // as false marks the defaults as set.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertTrue(a.isFinishing());
        assertFalse(sp.getBoolean("KEY_INIT_DEFAULT_SETTINGS8", true));
        assertEquals(0, sp.getInt("KEY_BACKUP_TYPE", -1));
        assertEquals(1, sp.getInt("KEY_BACKUP_MODE", -1));
        assertEquals(3, sp.getInt("BACKUP_NAME_TYPE", -1));
        assertEquals("/storage/ext", sp.getString("KEY_SAVE_LOCATION1", null));
        assertTrue(sp.getBoolean("KEY_BACKUP_DISSABLE_MD5", false) && sp.getBoolean("KEY_USE_YAFFS_OVERRIDE", false)
                && sp.getBoolean("KEY_BACKUP_ECLUDE_GM1", false));
        assertFalse(sp.getBoolean("KEY_BACKUP_EXCLUDE_DALVKICK1", true) || sp.getBoolean("KEY_BACKUP_USE_COMPRESSION", true));
        // Choosing name type 3 here leaves date-in-name for the Build ID name off.
        assertFalse(Keys.BackupNameType.getUseDateTimeForBuildIDName(c));
        assertEquals(3, Keys.BackupRetentionPolicy.getPolicy(c));
        List<StringPair> parts = Keys.getPartitions(c);
        assertEquals("d", parts.get(0).value);
        assertEquals("data", parts.get(0).name);

        // Once defaults are saved, a new screen hides the retention row and shows the stored
        // location and partition name.
        DeafultSettingsActivity again = Robolectric.buildActivity(DeafultSettingsActivity.class).setup().get();
        assertEquals(android.view.View.GONE, again.findViewById(R.id.retention).getVisibility());
        assertEquals("/storage/ext", ((TextView) again.findViewById(R.id.TextView03)).getText().toString());
        assertEquals("data", ((TextView) again.findViewById(R.id.EditText01)).getText().toString());
    }

    @Test
    public void backKeyAsksWhetherToSave() {
        DeafultSettingsActivity a = Robolectric.buildActivity(DeafultSettingsActivity.class).setup().get();
        // onKeyDown returns true, so the back key is consumed and the save question is shown
        // instead of leaving.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals("Save current default settings?", Host.message(Host.dialog()));
        // Neutral keeps the screen open, negative finishes without writing anything, and positive
        // saves the untouched screen as type 1 and policy 0.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertFalse(sp.contains("KEY_BACKUP_TYPE"));
        DeafultSettingsActivity b = Robolectric.buildActivity(DeafultSettingsActivity.class).setup().get();
        b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());
        assertEquals(1, sp.getInt("KEY_BACKUP_TYPE", -1));
        assertEquals(0, Keys.BackupRetentionPolicy.getPolicy(c));
    }

    @Test
    public void defaultSettingsDialogSavesItsChoices() {
        // Preset values that the dialog must show and must still hold after saving, since only
        // mode, location and name are changed.
        sp.edit().putInt("KEY_BACKUP_TYPE", 0).putString("KEY_SAVE_LOCATION1", "/data/media").putBoolean("KEY_BACKUP_USE_COMPRESSION", true).commit();
        DefaultSettingsDialog d = new DefaultSettingsDialog(Robolectric.buildActivity(MainActivity.class).get(), true);
        d.show();
        assertEquals("TWRP", ((TextView) d.findViewById(R.id.textView3)).getText().toString());
        assertEquals("/data/media", ((TextView) d.findViewById(R.id.textView5)).getText().toString());
        assertTrue(((CheckBox) d.findViewById(R.id.compress)).isChecked());
        d.findViewById(R.id.mode).performClick();
        pick(1);
        d.findViewById(R.id.location).performClick();
        // Location item 1 stores "/external_sd".
        pick(1);
        d.findViewById(R.id.name).performClick();
        pick(2);
        // button1 saves the dialog's choices. The preset type and compression stay as stored.
        d.findViewById(R.id.button1).performClick();
        assertEquals(1, sp.getInt("KEY_BACKUP_MODE", -1));
        assertEquals("/external_sd", sp.getString("KEY_SAVE_LOCATION1", null));
        assertEquals(2, sp.getInt("BACKUP_NAME_TYPE", -1));
        assertEquals(0, sp.getInt("KEY_BACKUP_TYPE", -1));
        assertTrue(sp.getBoolean("KEY_BACKUP_USE_COMPRESSION", false));
    }

    private PrefsActivity prefs() {
        return Robolectric.buildActivity(PrefsActivity.class).setup().get();
    }

    private static void click(PrefsActivity a, String key) {
        // Calls onPreferenceClick directly with the preference found by key, without touching the
        // preference list's views.
        a.onPreferenceClick(a.findPreference(key));
        Host.idle();
    }

    /**
     * Types the problem text and presses OK, then unwraps the chooser: the started activity's
     * EXTRA_INTENT is the SEND intent. It returns the first recipient and the body joined by a
     * newline, so one string can be checked.
     */
    private static String report(PrefsActivity a, String key, String typed) {
        click(a, key);
        AlertDialog d = Host.dialog();
        ((EditText) shadowOf(d).getView()).setText(typed);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + "\n" + send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void linksAndBugReports() throws Exception {
        PrefsActivity a = prefs();
        String[][] links = {{"aauthor", "http://forum.example/member.php?u=1001"}, {"sauthor", "http://forum.example/member.php?u=1002"},
                {"community", "https://community.example/communities/1"}, {"support", "http://forum.example/showthread.php?p=1#post1"}};
        // Each link preference must start a VIEW intent with exactly its URL.
        for (String[] l : links) {
            click(a, l[0]);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(l[1], i.getDataString());
        }
        click(a, "default_settings");
        // default_settings opens DeafultSettingsActivity.
        assertEquals(DeafultSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // /data/local/tmp is cleared by phone(), so the log holds only this line.
        Host.sh("echo 'script log line' > /data/local/tmp/onandroid.log");
        String bug = report(a, "bug", "it broke");
        // The script report carries the script, BusyBox and SuperUser version lines, the typed
        // problem and the contents of onandroid.log.
        assertTrue(bug, bug.startsWith("script-support@mail.example\nonandroid script version: ")
                && bug.contains("BusyBox version: BusyBox v1.36.1 (phone stand-in)") && bug.contains("SuperUser version: 1.0 phone stand-in")
                && bug.contains("Problem: it broke") && bug.contains("Contents of onandroid.log\nscript log line"));
        // The app report lists the script log first, then the app's own nandroid.log, under "Last
        // completed backup".
        try (FileOutputStream out = c.openFileOutput("nandroid.log", Context.MODE_PRIVATE)) {
            out.write("Backing up to /sdcard/x\n".getBytes());
        }
        String app = report(a, "bug_app", "crash");
        assertTrue(app, app.startsWith("app-support@mail.example\nApp version: 4.4.5") && app.contains("Problem: crash")
                && app.contains("Last completed backup:\nscript log line\nBacking up to /sdcard/x"));
        String boot = report(a, "bug_boot", "odd layout");
        // The boot report is compared with the first line of the host's own /proc/partitions, so
        // the host must provide that file.
        assertTrue(boot, boot.contains("Comments: odd layout") && boot.contains("Contents of: /proc/partitions\n"
                + Host.read(new File("/proc/partitions")).split("\n")[0]));
    }

    @Test
    public void systemToolsInstallAndRemove() throws Exception {
        // The patch file's presence enables rm_patch, and mkyaffs2image's absence disables rm_mky.
        // Each action below switches these enabled states over.
        Host.sh("echo patch > /system/partlayout4nandroid");
        PrefsActivity a = prefs();
        assertTrue(a.findPreference("rm_patch").isEnabled());
        assertFalse(a.findPreference("rm_mky").isEnabled());
        click(a, "rm_patch");
        assertFalse(new File("/system/partlayout4nandroid").exists());
        assertEquals("Patch removed.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findPreference("rm_patch").isEnabled());

        click(a, "install_mky");
        assertTrue(new File("/system/bin/mkyaffs2image").canExecute());
        assertEquals("mkyaffs2image installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findPreference("rm_mky").isEnabled());
        assertFalse(a.findPreference("install_mky").isEnabled());
        click(a, "rm_mky");
        assertFalse(new File("/system/bin/mkyaffs2image").exists());
        assertEquals("mkyaffs2image removed.", ShadowToast.getTextOfLatestToast());

        // The install fetches the script through StubServers and stores version "9.6" when done.
        // It runs off the main thread, hence the wait.
        click(a, "install_onandroid");
        Host.waitFor("the script", () -> "9.6".equals(sp.getString("key_script_version", null)));
        assertTrue(new File(c.getFilesDir(), "onandroid").canExecute());

        // Deleting the script from the working copy makes the next install fail with an error
        // dialog. phone() recopies the tree for later tests.
        new File(Host.scripts, "OnlineNandroid/master/onandroid").delete();
        click(a, "install_onandroid");
        Host.waitFor("the error", () -> Host.dialog() != null && Host.message(Host.dialog()).startsWith("The following errors occured while trying to install the script"));
    }

    @Test
    public void choicesAreStored() {
        PrefsActivity a = prefs();
        // The shell and BusyBox choices store the picked index, and wakelock item 1 turns the
        // wakelock off.
        click(a, "select_shell");
        pick(1);
        assertEquals(1, sp.getInt("USE_SHELL", -1));
        click(a, "busybox_ver");
        pick(1);
        assertEquals(1, sp.getInt("KEY_ONANDROUD_BUSYBOX_TYPE", -1));
        click(a, "wakelock");
        pick(1);
        assertFalse(AutoBackup.getAllowWakelock(c));

        click(a, "backup_retention");
        AlertDialog d = Host.dialog();
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(3);
        ((RadioButton) d.findViewById(R.id.radio1)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, Keys.BackupRetentionPolicy.getPolicy(c));
        assertFalse(Keys.BackupRetentionPolicy.enforceAfterBackup(c));
        click(a, "backup_retention");
        assertEquals(3, ((Spinner) Host.dialog().findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertTrue(((RadioButton) Host.dialog().findViewById(R.id.radio1)).isChecked());

        click(a, "zip_loc");
        // Item 1 sets "/sdcard" directly. Item 0 asks for a path, and a blank one is refused with
        // a toast, keeping the old value.
        pick(1);
        assertEquals("/sdcard", Keys.getTempZipLocation(c));
        click(a, "zip_loc");
        pick(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Path cannot be blank!", ShadowToast.getTextOfLatestToast());
        assertEquals("/sdcard", Keys.getTempZipLocation(c));
        click(a, "zip_loc");
        pick(0);
        ((EditText) shadowOf(Host.dialog()).getView()).setText("/data/tmp");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("/data/tmp", Keys.getTempZipLocation(c));

        assertTrue(Keys.getVibrateOnComplete(c));
        ((CheckBoxPreference) a.findPreference("vibrate")).setChecked(false);
        assertFalse(Keys.getVibrateOnComplete(c));
        // getPartitions returns null, not an empty list, when no partitions were ever chosen.
        assertNull(Keys.getPartitions(c));
    }
}
