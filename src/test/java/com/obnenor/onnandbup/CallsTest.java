/*
 * Calls helpers, tasks and dialogs directly against a temporary backup folder. Set-up fills that
 * folder with two images: a short text boot.img and a 2048-byte zero-filled data.img. Background
 * tasks are followed by waiting on a condition, and dialogs are checked by their title and
 * message. PostBackupActivity only supplies an Activity to hold the dialogs and views.
 */
package com.obnenor.onnandbup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.onnandbup.async.BackupAsync;
import com.obnenor.onnandbup.async.VerifyMD5Async;
import com.obnenor.onnandbup.dialog.BackupModeInfoDialog;
import com.obnenor.onnandbup.dialog.InfoDialog;
import com.obnenor.onnandbup.dialog.TipsOverlayPopup;
import com.obnenor.onnandbup.dialog.UpdateDialog;
import com.obnenor.onnandbup.dirchooser.DirAdapter;
import com.obnenor.onnandbup.dirchooser.DirChooserDialog;
import com.obnenor.onnandbup.ext.AppLogger;
import com.obnenor.onnandbup.ext.Backup;
import com.obnenor.onnandbup.ext.BackupItemAdapter;
import com.obnenor.onnandbup.ext.BackupList;
import com.obnenor.onnandbup.ext.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.atomic.AtomicReference;

/** The calls the app itself does not join, each working when called. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private Context c;
    private Activity a;
    private File dir;

    @Before
    public void phone() throws Exception {
        c = Host.phone();
        a = Robolectric.buildActivity(PostBackupActivity.class).setup().get();
        dir = Files.createTempDirectory("backup").toFile();
        Files.write(new File(dir, "boot.img").toPath(), "boot".getBytes());
        // The size is 2048 bytes, so the size checks below show 2 KB.
        Files.write(new File(dir, "data.img").toPath(), new byte[2048]);
    }

    private String verify() throws Exception {
        // The task ends by showing a dialog titled Results, which is what the wait looks for.
        new VerifyMD5Async(new Backup(dir), a).execute();
        Host.waitFor("the results", () -> "Results".equals(String.valueOf(shadowOf(Host.dialog()).getTitle())));
        return Host.message(Host.dialog());
    }

    @Test
    public void verifyMd5ReportsEachFile() throws Exception {
        // When there is no checksum file, the task reports that instead of failing.
        assertEquals("nadroid.md5 not found!", verify());
        // Three lines: a hash for boot.img that must not match, one for data.img that must match,
        // and cache.img, which has no file.
        Files.write(new File(dir, "nandroid.md5").toPath(), ("9a4e25d4e4d9cc6b1f8d9c7b9fb21d4b  boot.img\n"
                + "c99a74c555371a433d121f551d6c6398  data.img\n0  cache.img\n").getBytes());
        // Each line is reported in file order, and a missing image is reported rather than thrown.
        assertEquals("boot.img - fail.\ndata.img - pass.\nNo File found for cache.img\n", verify());
    }

    @Test
    public void backupFilesAndLists() throws Exception {
        Backup b = new Backup(dir);
        assertEquals(dir.getName(), b.getTitle());
        // The two images together, 4 + 2048 bytes, come to 2 KB.
        assertEquals("2 KB", b.totalSize());
        new File(dir.getParentFile(), "taken").mkdir();
        // Renaming onto a sibling folder that already exists fails.
        assertFalse(b.rename("taken"));
        assertTrue(b.rename("renamed"));
        assertEquals("renamed", b.getTitle());
        // The adapter reads from getRoot, which follows the rename.
        BackupItemAdapter items = new BackupItemAdapter(new File[]{new File(b.getRoot(), "data.img")});
        View row = items.getView(0, null, new ListView(a));
        assertEquals("data.img", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("2 KB", ((TextView) row.findViewById(R.id.size)).getText().toString());
        b.delete();
        assertFalse(b.getRoot().exists());

        BackupList list = new BackupList();
        list.add("one");
        list.add("two");
        // Removing by value leaves two, which survives saving and loading through the context.
        list.remove("one");
        BackupList.save(list, c);
        assertEquals("[two]", BackupList.load(c).getData().toString());
    }

    @Test
    public void dirChooserListsFoldersParentFirstAndSelects() throws Exception {
        new File(dir, "b").mkdir();
        new File(dir, "A").mkdir();
        DirAdapter adp = new DirAdapter(dir);
        // Three entries: the parent first, then the two sub-folders, with A before b.
        assertEquals(3, adp.getCount());
        assertEquals(dir.getParentFile(), adp.getFile(0));
        assertEquals("A", adp.getFile(1).getName());
        assertEquals("<Parent Directory>", ((TextView) adp.getView(0, null, new ListView(a)).findViewById(R.id.name)).getText().toString());

        AtomicReference<String> chosen = new AtomicReference<>();
        DirChooserDialog d = new DirChooserDialog(a, chosen::set);
        d.show();
        // The chooser starts at /mnt. Item 0 is the parent, so one click moves to /.
        assertEquals("Current Directory: /mnt", ((TextView) d.findViewById(R.id.txt)).getText().toString());
        ((ListView) d.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        assertEquals("Current Directory: /", ((TextView) d.findViewById(R.id.txt)).getText().toString());
        // button1 hands the current folder to the callback.
        d.findViewById(R.id.button1).performClick();
        assertEquals("/", chosen.get());
    }

    @Test
    public void backupAsyncRunsInTheRootShell() throws Exception {
        // Copies the script from the stubs folder into place before the task runs it.
        Host.sh("cp stubs/scripts/OnlineNandroid/master/onandroid /system/bin/onandroid");
        EditText out = new EditText(a);
        AtomicReference<String> done = new AtomicReference<>();
        new BackupAsync(out, "-v", new BackupAsync.BackupListener() {
            public void onFinish() { done.set("finished"); }
            public void onError(String msg) { done.set(msg); }
        }).execute();
        Host.waitFor("the script", () -> done.get() != null);
        assertEquals("finished", done.get());
        // The task writes the script's output, from -v, into the EditText.
        assertEquals("\nUsing ash Shell\n9.6", out.getText().toString());
    }

    @Test
    public void helperAndLogger() throws Exception {
        // Both version strings are read from the device's busybox and su.
        assertEquals("BusyBox v1.36.1 (phone stand-in) multi-call binary.", Helper.getBusyBoxVersion(c));
        assertEquals("1.0 phone stand-in", Helper.getSuVersion(c));
        assertEquals(Host.read(new File("/proc/partitions")), Helper.readPart());
        Helper.installDedupe(c);
        assertTrue(new File("/system/bin/dedupe").canExecute());
        // The helper is installed executable and not writable by others, and no copy is left in
        // the work folder.
        assertFalse(Files.getPosixFilePermissions(Paths.get("/system/bin/dedupe")).contains(PosixFilePermission.OTHERS_WRITE));
        File work = new File(Environment.getExternalStorageDirectory(), "onandroid");
        assertFalse(new File(work, "dedupe").exists());
        // cleanup removes the whole work folder.
        Helper.cleanup();
        assertFalse(work.exists());

        AppLogger.log(c, "first line");
        AppLogger.log(c, new IllegalStateException("broken"));
        assertTrue(AppLogger.logExists(c));
        String log = AppLogger.readLog(c);
        // Plain lines get a prefix ending in a colon and a space, and exceptions are written with
        // their class and message.
        assertTrue(log, log.contains(": first line\n") && log.contains("java.lang.IllegalStateException: broken"));
    }

    @Test
    public void infoDialogsOpen() {
        BackupModeInfoDialog.show(a);
        assertEquals("Backup Modes", shadowOf(Host.dialog()).getTitle().toString());
        assertTrue(Host.message(Host.dialog()).contains("• Incremental"));
        // InfoDialog shows the string resource as its message.
        InfoDialog.show(a, R.string.msg_update_req);
        assertEquals(c.getString(R.string.msg_update_req), Host.message(Host.dialog()));
        // The constructor alone shows the dialog, and null is passed as the second argument.
        new UpdateDialog(a, null);
        assertEquals("Update Required", shadowOf(Host.dialog()).getTitle().toString());
        TipsOverlayPopup tips = new TipsOverlayPopup(a, R.layout.view_pager);
        tips.show();
        // This checks identity: the latest dialog must be the popup itself.
        assertTrue(ShadowDialog.getLatestDialog() == tips && tips.isShowing());
        // button1 closes the popup.
        tips.findViewById(R.id.button1).performClick();
        assertFalse(tips.isShowing());
    }
}
