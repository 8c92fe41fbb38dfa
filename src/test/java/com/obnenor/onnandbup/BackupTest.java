/*
 * Drives the backup screens under Robolectric on a device prepared by Host. Each test builds
 * activities or services, clicks views, and then checks the intents, files, logs and text that
 * result. The backup tests start BackupActivity and then run the NandroidBackupService it asks for
 * by hand, because Robolectric does not start services itself. The script runs on the service's
 * own thread, so these tests then wait on both the activity and that thread. Storage, preferences
 * and the skipped first-run set-up come from the per-test set-up.
 */
package com.obnenor.onnandbup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obnenor.onnandbup.dialog.LogDialog;
import com.obnenor.onnandbup.dialog.QuickBackupSettingsDialog;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.service.NandroidBackupService;
import com.obnenor.onnandbup.service.UploadBackupService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Quick and custom backup, the backup screen and service on the phone stand-in, stop, the screen
 * after a backup and the logs.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private Context c;
    private String storage;
    /**
     * The worker thread of the service started most recently, taken by reflection in backup and
     * read by waitForBackup.
     */
    private Thread backupThread;

    @Before
    public void phone() throws Exception {
        c = Host.phone();
        storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Storing false for the first-run flag keeps MainActivity from starting its set-up task.
        // The other values pick storage as the save location, type 1 (Clockworkmod), mode 0
        // (Normal) and name type 0 (Custom Name).
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("KEY_INIT_DEFAULT_SETTINGS8", false)
                .putString("KEY_SAVE_LOCATION1", storage).putInt("KEY_BACKUP_TYPE", 1)
                .putInt("KEY_BACKUP_MODE", 0).putInt("BACKUP_NAME_TYPE", 0).commit();
    }

    private AlertDialog quickBackup() {
        // setup runs the whole create, start and resume cycle, so the schedule text from onResume
        // is built as well.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.quick_backup).performClick();
        return Host.dialog();
    }

    @Test
    public void quickBackupStartsBackupFromDefaults() {
        AlertDialog d = quickBackup();
        ((EditText) d.findViewById(R.id.editText1)).setText("my backup");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent i = Host.nextActivity();
        assertEquals(BackupActivity.class.getName(), i.getComponent().getClassName());
        // Mode 0 gives a line starting with -o, where the selective run further down starts with
        // --advanced. The name and the storage path are both quoted, and the type extra 1 matches
        // KEY_BACKUP_TYPE.
        assertEquals(" -o --custom 'my_backup' --storage '" + storage + "' -pd -r", i.getStringExtra("data"));
        assertEquals(storage, i.getStringExtra("path"));
        assertEquals(1, i.getIntExtra("type", -1));
    }

    @Test
    public void quickBackupRefusesMissingInput() {
        AlertDialog d = quickBackup();
        // The first click leaves the name empty and must be refused with a toast.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("You must specify a name for your backup!", ShadowToast.getTextOfLatestToast());
        // Mode 1 is Selective. With no default partitions saved, the missing partitions are
        // reported even though the name is still empty as well.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("KEY_BACKUP_MODE", 1).commit();
        new QuickBackupSettingsDialog(Robolectric.buildActivity(MainActivity.class).setup().get()).show();
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("You must select at least one partition to backup!", ShadowToast.getTextOfLatestToast());
        // Neither refused click may start a screen.
        assertNull(Host.nextActivity());
    }

    @Test
    public void customBackupChoicesMakeTheCommandLine() {
        CustomBackupActivity a = Robolectric.buildActivity(CustomBackupActivity.class).setup().get();
        // With nothing chosen yet, the missing name is the first thing reported.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.start_backup));
        assertEquals("You must specify a name for your backup!", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.backup_type).performClick();
        // Item 0 of the type list is TWRP, and item 1 of the mode list is Selective, matching the
        // arrays in Keys; these later show as --twrp and --advanced.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        a.findViewById(R.id.backup_mode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.start_backup));
        // Once Selective is set, the empty partition choice is reported first, ahead of the
        // missing name.
        assertEquals("You must select at least one partition to backup!", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.button1).performClick();
        // Items 1 and 5 of the partition list give boot and system. They are shown joined by a
        // comma and a space, and in the command they become bs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("boot, system", ((TextView) a.findViewById(R.id.EditText01)).getText().toString());
        a.findViewById(R.id.backup_period).performClick();
        // Item 2 here yields --phone in the command, matching index 2 (Phone Time) in
        // BackupNameType. With a time-based name, the empty name field no longer blocks the start.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        a.findViewById(R.id.location).performClick();
        // Item 0 of the location list opens a path entry, and its text becomes both --storage and
        // the path extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog path = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(path).getView()).setText("/storage/sd");
        path.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ((android.widget.CheckBox) a.findViewById(R.id.md5)).setChecked(true);
        a.findViewById(R.id.exclude_dalvik).performClick();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.start_backup));
        Intent i = Host.nextActivity();
        assertEquals(" --advanced bs --twrp --phone --storage '/storage/sd' -md -cd --exclude-dalvik -pd -r", i.getStringExtra("data"));
        assertEquals("/storage/sd", i.getStringExtra("path"));
        assertEquals(0, i.getIntExtra("type", -1));
        // No upload was chosen, so the upload extra must be absent.
        assertFalse(i.hasExtra("upload_type"));
        // The custom screen closes itself once the backup has started.
        assertTrue(a.isFinishing());
    }

    /** Starts BackupActivity and runs the service it starts, as the phone would. */
    private ActivityController<BackupActivity> backup(String data, Intent extras) throws Exception {
        // Type 1 is fixed here, so every backup in these tests lands in clockworkmod/backup under
        // storage.
        Intent i = new Intent(c, BackupActivity.class).putExtra("data", data).putExtra("path", storage).putExtra("type", 1);
        if (extras != null)
            i.putExtras(extras);
        ActivityController<BackupActivity> a = Robolectric.buildActivity(BackupActivity.class, i).setup();
        // The activity only asks for the service, so the test builds and starts the service from
        // that same intent.
        Intent service = Host.nextService();
        assertEquals(NandroidBackupService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1.
        NandroidBackupService s = Robolectric.buildService(NandroidBackupService.class, service).create().startCommand(0, 1).get();
        // The thread is read by reflection using its field name, so renaming that field makes this
        // throw NoSuchFieldException.
        java.lang.reflect.Field f = NandroidBackupService.class.getDeclaredField("thread");
        f.setAccessible(true);
        backupThread = (Thread) f.get(s);
        return a;
    }

    /** Waits until the backup screen closes and the service's backup thread has ended (log, next screen, upload). */
    private void waitForBackup(BackupActivity a) throws Exception {
        // Waiting on isFinishing alone would let the asserts run while the thread may still be
        // writing.
        Host.waitFor("the backup", () -> a.isFinishing() && !backupThread.isAlive());
    }

    private String log() throws Exception {
        return Host.read(new File(c.getFilesDir(), "nandroid.log"));
    }

    @Test
    public void backupRunsTheScriptAsRootAndOpensPostBackup() throws Exception {
        // --advanced bs backs up boot and system, which are the images checked below.
        final BackupActivity a = backup(" --advanced bs --custom 'first' --storage '" + storage + "' -pd -r", null).get();
        waitForBackup(a);
        // The first backup installs the script, marks it as the latest and stores its version.
        assertTrue(Keys.hasInstalledLatest(c));
        assertEquals("9.6", PreferenceManager.getDefaultSharedPreferences(c).getString("key_script_version", null));
        File dir = new File(storage, "clockworkmod/backup/first");
        assertTrue(new File(dir, "boot.img").isFile() && new File(dir, "system.img").isFile());
        assertTrue(Host.read(new File(dir, "nandroid.md5")).contains("system.img"));
        // The log is passed as the failure message, so a failing run prints it.
        assertTrue(log(), log().contains("Backing up to " + dir.getPath()) && log().contains("exitcode [0]"));
        assertTrue(((TextView) a.findViewById(R.id.txt)).getText().toString().contains("Backing up to"));
        assertTrue(((TextView) a.findViewById(R.id.etime)).getText().toString().startsWith("Elapsed Time 0:"));
        Intent post = Host.nextActivity();
        assertEquals(PostBackupActivity.class.getName(), post.getComponent().getClassName());
        // The path extra drops the leading slash, so a folder at /a/b arrives as a/b.
        assertEquals(dir.getPath().substring(1), post.getStringExtra("path"));
        // Without upload extras, no upload service may start.
        assertNull(Host.nextService());
    }

    @Test
    public void retentionRemovesTheOldestBeforeOrAfter() throws Exception {
        File base = new File(storage, "clockworkmod/backup");
        // Two existing backups are made, old having the earlier time, so the policy has something
        // to remove.
        for (String n : new String[]{"old", "newer"}) {
            new File(base, n).mkdirs();
            new File(base, n).setLastModified(n.equals("old") ? 1000000 : 2000000);
        }
        // The policy keeps 2 and is applied before the backup. With old and newer present, old
        // goes before second is made, which leaves two folders.
        Keys.BackupRetentionPolicy.setPolicy(c, 2);
        Keys.BackupRetentionPolicy.setEnforceTime(c, 1);
        BackupActivity a = backup(" --advanced b --custom 'second' --storage '" + storage + "' -pd -r", null).get();
        waitForBackup(a);
        assertFalse(new File(base, "old").exists());
        // The order of the lines in the log shows that the removal happened before the backup.
        assertTrue(log().indexOf("Backup old has been removed") < log().indexOf("Backing up to"));

        Keys.BackupRetentionPolicy.setEnforceTime(c, 0);
        // second now gets a later time than newer. After third is made there are three folders
        // against a limit of 2, so newer, as the oldest, goes after the backup.
        new File(base, "second").setLastModified(3000000);
        BackupActivity b = backup(" --advanced b --custom 'third' --storage '" + storage + "' -pd -r", null).get();
        waitForBackup(b);
        assertFalse(new File(base, "newer").exists());
        assertTrue(new File(base, "second").exists() && new File(base, "third").exists());
        assertTrue(log().indexOf("Backup newer has been removed") > log().indexOf("Backing up to"));
    }

    @Test
    public void backupWithUploadExtrasStartsTheUpload() throws Exception {
        // Upload extras ride along on the BackupActivity intent and must reach the upload service
        // unchanged.
        Intent extras = new Intent().putExtra("upload_type", 0).putExtra("id", 3).putExtra("zip", false).putExtra("delete", true);
        BackupActivity a = backup(" --advanced b --custom 'up' --storage '" + storage + "' -pd -r", extras).get();
        waitForBackup(a);
        // The PostBackupActivity start comes first and is skipped here.
        Host.nextActivity();
        Intent up = Host.nextService();
        assertEquals(UploadBackupService.class.getName(), up.getComponent().getClassName());
        // The same leading slash is dropped here as in the post-backup path.
        assertEquals(storage.substring(1) + "/clockworkmod/backup/up", up.getStringExtra("path"));
        assertEquals(0, up.getIntExtra("type", -1));
        assertEquals(3, up.getIntExtra("id", -1));
        assertFalse(up.getBooleanExtra("zip", true));
        assertTrue(up.getBooleanExtra("delete", false));
    }

    @Test
    public void stopKillsTheScriptAndRemovesThePartialBackup() throws Exception {
        // With no backup data at all, confirming stop must leave the screen open.
        BackupActivity early = Robolectric.buildActivity(BackupActivity.class, new Intent(c, BackupActivity.class)).setup().get();
        Host.nextService();
        early.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(early.isFinishing());

        final BackupActivity a = backup(" -o --custom 'partial' --storage '" + storage + "' -pd -r", null).get();
        final File dir = new File(storage, "clockworkmod/backup/partial");
        // Stop is pressed only once the script is writing files and its log has reached the
        // screen, so there is a partial backup to remove.
        Host.waitFor("the script to start", () -> new File(dir, "boot.img").exists());
        Host.waitFor("the log on screen", () -> ((TextView) a.findViewById(R.id.txt)).getText().toString().contains("Backing up to"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.waitFor("the stop", () -> a.isFinishing() && !dir.exists());
        // A further three seconds pass before checking again, so a script still running after the
        // stop would have re-created the folder or finished.
        Thread.sleep(3000);
        assertFalse("the script went on", dir.exists());
        // The script's own log must not report that the backup completed.
        assertFalse(Host.read(new File("/data/local/tmp/onandroid.log")).contains("Backup complete!"));
    }

    @Test
    public void postBackupShowsPathRestoresAndOpensLog() {
        // The path is given without a leading slash, the form BackupActivity passes on.
        Intent i = new Intent(c, PostBackupActivity.class).putExtra("path", "sdcard/clockworkmod/backup/x");
        PostBackupActivity a = Robolectric.buildActivity(PostBackupActivity.class, i).setup().get();
        assertEquals("sdcard/clockworkmod/backup/x", ((TextView) a.findViewById(R.id.textView3)).getText().toString());
        // With activity checks on, an intent that nothing resolves counts as missing. So with
        // nothing registered, the click shows the dialog offering the app.
        shadowOf(a.getApplication()).checkActivities(true);
        a.findViewById(R.id.textView4).performClick();
        AlertDialog d = Host.dialog();
        assertEquals("Get Nandroid Manager", shadowOf(d).getTitle().toString());
        // Registering a handler for the store search lets the dialog's button start it.
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("market://search?q=pname:com.example.bkrestore")), resolveInfo());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("market://search?q=pname:com.example.bkrestore", Host.nextActivity().getDataString());
        // Once something handles the restore action, the same click starts it and passes the
        // backup path.
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.NANDROID_RESTORE"), resolveInfo());
        a.findViewById(R.id.textView4).performClick();
        assertEquals("sdcard/clockworkmod/backup/x", Host.nextActivity().getStringExtra("NANDROID_PATH"));
        a.findViewById(R.id.textView5).performClick();
        Intent log = Host.nextActivity();
        assertEquals(LogViewActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(LogViewActivity.APP_BACKUP_LOG, log.getIntExtra("type", -1));
    }

    private static ResolveInfo resolveInfo() {
        // A minimal match that only needs a package and class name.
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new android.content.pm.ActivityInfo();
        r.activityInfo.packageName = "com.example.bkrestore";
        r.activityInfo.name = "Restore";
        return r;
    }

    @Test
    public void logsShowShareAndCopy() throws Exception {
        // The app log goes into the app's private files folder, which is where log() reads it.
        try (FileOutputStream out = c.openFileOutput("nandroid.log", Context.MODE_PRIVATE)) {
            out.write("Backing up to /sdcard/clockworkmod/backup/x\n".getBytes());
        }
        // The script's log lies outside the app, so it is written through the shell.
        Host.sh("echo 'onandroid says hello' > /data/local/tmp/onandroid.log");
        LogViewActivity app = Robolectric.buildActivity(LogViewActivity.class).setup().get();
        // Without a type extra, LogViewActivity shows the app log.
        assertEquals("Backing up to /sdcard/clockworkmod/backup/x\n", ((TextView) app.findViewById(R.id.textView1)).getText().toString());
        LogViewActivity script = Robolectric.buildActivity(LogViewActivity.class,
                new Intent(c, LogViewActivity.class).putExtra("type", LogViewActivity.ONANDROID_LOG)).setup().get();
        assertEquals("onandroid says hello\n", ((TextView) script.findViewById(R.id.textView1)).getText().toString());
        script.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(script).getNextStartedActivity();
        // Sharing goes through a chooser, so the text sits in the wrapped intent.
        assertEquals("onandroid says hello\n", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new LogDialog(main).show();
        AlertDialog d = Host.dialog();
        // LogDialog shows Loading... until its background read of the log has finished.
        assertEquals("Loading...", Host.message(d));
        Host.waitFor("the log", () -> "onandroid says hello\n".equals(Host.message(d)));
        // The neutral button copies the log to the clipboard, and the positive one shares it.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals("onandroid says hello\n", ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        new LogDialog(main).show();
        // A new dialog is opened for the share button, and the test waits again for its log to
        // load.
        Host.waitFor("the log", () -> !"Loading...".equals(Host.message(Host.dialog())));
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("onandroid says hello\n", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
