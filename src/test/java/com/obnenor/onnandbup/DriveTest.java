/*
 * Exercises the Google Drive upload service end to end under Robolectric. It covers the settings
 * activity, which picks an account, shows the quota and saves or deletes the service, and
 * UploadBackupService, which uploads a backup folder, plain or zipped, into a per-account
 * directory under target/drive. Each test starts from phone(), which registers one Google account
 * and puts a 1.5 MB file in that directory so every quota figure is predictable. The helpers
 * addService, backup and upload build the service row, a backup folder and the service intent.
 * Tests then check the notification, the uploaded files, the preferences and the upload history.
 */
package com.obnenor.onnandbup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.obnenor.onnandbup.database.GoogleDriveServiceDatabase;
import com.obnenor.onnandbup.database.UploadHistoryDatabase;
import com.obnenor.onnandbup.database.UploadServiceDatabase;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.service.UploadBackupService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipFile;

import stubs.StubServers;

/** Google Drive service settings and upload, against the Drive replacement. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * One account name is used by AccountManager, the saved service and the Drive directory, so
     * all three must agree.
     */
    private static final String ME = "me@example.com";
    private Context c;
    /**
     * Relative to the working directory; uploads for ME land here, so tests read uploaded files
     * back from it.
     */
    private final File myDrive = new File("target/drive/" + ME);

    @Before
    public void phone() throws Exception {
        c = Host.phone();
        // Registers the account with the shadow AccountManager so code that looks ME up by name
        // finds it.
        shadowOf(AccountManager.get(c)).addAccount(new Account(ME, "com.google"));
        myDrive.mkdirs();
        // 1536 * 1024 = 1,572,864 bytes, the "1.5 MB" used figure that every quota string in these
        // tests reports.
        Files.write(new File(myDrive, "old.bin").toPath(), new byte[1536 * 1024]);
    }

    private String quota(GoogleDriveSettingsActivity a) throws Exception {
        // The quota arrives asynchronously, so this polls until the label leaves its "Loading..."
        // placeholder; reading at once would return the placeholder.
        Host.waitFor("the quota", () -> !"Loading...".equals(((TextView) a.findViewById(R.id.textView5)).getText().toString()));
        return ((TextView) a.findViewById(R.id.textView5)).getText().toString();
    }

    @Test
    public void newServiceFromThePickedAccount() throws Exception {
        GoogleDriveSettingsActivity a = Robolectric.buildActivity(GoogleDriveSettingsActivity.class).setup().get();
        // With no "id" extra the activity starts the account chooser for a result at once; the
        // test answers as the chooser would, with the name under "authAccount".
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", ME));
        assertEquals(ME, ((TextView) a.findViewById(R.id.textView1)).getText().toString());
        // 1.5 MB of 15 GB rounds down to 0%.
        assertEquals("1.5 MB (0%) of 15 GB used", quota(a));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertTrue(a.isFinishing());
        // The saved service gets id 1 because each test begins with an empty database.
        assertEquals(ME, GoogleDriveServiceDatabase.getGDriveEntry(c, 1).account);
        UploadServiceDatabase db = new UploadServiceDatabase(c);
        db.open();
        Cursor s = db.getServices();
        s.moveToFirst();
        // Type 1 is the same number the upload intent sends as "type" for Drive, and extra1
        // carries the account name for the services list.
        assertEquals(1, s.getInt(s.getColumnIndex("type")));
        assertEquals(ME, s.getString(s.getColumnIndex("extra1")));
        s.close();
        db.close();

        GoogleDriveSettingsActivity cancelled = Robolectric.buildActivity(GoogleDriveSettingsActivity.class).setup().get();
        // Cancelling the chooser leaves no account to configure, so the activity finishes instead
        // of showing an empty form.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    private int addService() {
        UploadServiceDatabase db = new UploadServiceDatabase(c);
        db.open();
        db.addGoogleDriveService(c, ME, "asdf", "<>");
        db.close();
        // Returns 1 without reading the inserted id, which holds only while this is the first
        // service in a fresh database.
        return 1;
    }

    @Test
    public void existingServiceLoadsAndDeletes() throws Exception {
        // 3 MB total with 1.5 MB already used gives the 50% checked below.
        StubServers.quotaBytesTotal = 3 * 1024 * 1024;
        int id = addService();
        GoogleDriveSettingsActivity a = Robolectric.buildActivity(GoogleDriveSettingsActivity.class,
                new Intent(c, GoogleDriveSettingsActivity.class).putExtra("id", id)).setup().get();
        assertEquals(ME, ((TextView) a.findViewById(R.id.textView1)).getText().toString());
        assertEquals("1.5 MB (50%) of 3 MB used", quota(a));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.cancel));
        // Cancel on an existing service first asks for confirmation; the positive button deletes
        // it from both the Drive table and the services list.
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(a.isFinishing());
        assertNull(GoogleDriveServiceDatabase.getGDriveEntry(c, id));
        UploadServiceDatabase db = new UploadServiceDatabase(c);
        db.open();
        assertEquals(0, db.getServices().getCount());
        db.close();
    }

    private byte[] image;

    private File backup(String name) throws Exception {
        File b = new File(Files.createTempDirectory("sdcard").toFile(), "clockworkmod/backup/" + name);
        b.mkdirs();
        // Kept in a field so tests can compare uploaded bytes; the fixed seed 7 makes the 400,000
        // bytes the same on every run.
        image = new byte[400000];
        new Random(7).nextBytes(image);
        Files.write(new File(b, "system.img").toPath(), image);
        // The md5 line holds no real hash; it is only copied and compared as text.
        Files.write(new File(b, "nandroid.md5").toPath(), "abc  system.img\n".getBytes());
        return b;
    }

    private Notification upload(File b, boolean zip, boolean delete) throws Exception {
        // The service gets the absolute path without its leading '/'. Type 1 selects Drive, and
        // the service row is added here so the "id" always refers to an existing service.
        Intent i = new Intent(c, UploadBackupService.class).putExtra("path", b.getPath().substring(1))
                .putExtra("type", 1).putExtra("id", addService()).putExtra("zip", zip).putExtra("delete", delete);
        // The returned notification is what tests inspect for success or failure.
        return Host.upload(i);
    }

    @Test
    public void uploadFolderToDrive() throws Exception {
        File b = backup("drive1");
        Notification n = upload(b, false, true);
        assertEquals("Upload of backup successful!", shadowOf(n).getContentText().toString());
        assertArrayEquals(image, Files.readAllBytes(new File(myDrive, "drive1/system.img").toPath()));
        assertEquals("abc  system.img\n", Host.read(new File(myDrive, "drive1/nandroid.md5")));
        // delete=true removes the local backup folder once the upload succeeds.
        assertFalse(b.exists());
        // A successful upload records a last-upload time above the default 0.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(c).getLong(Keys.KEY_LAST_UPLOAD_DATE, 0) > 0);
        UploadHistoryDatabase h = new UploadHistoryDatabase(c);
        h.open();
        Cursor rows = h.getData();
        rows.moveToFirst();
        // The history row stores the service type, 1 for Drive, and the backup folder's name.
        assertEquals(1, rows.getInt(rows.getColumnIndex("service")));
        assertEquals("drive1", rows.getString(rows.getColumnIndex("name")));
        rows.close();
        h.close();
    }

    @Test
    public void uploadZippedToDrive() throws Exception {
        // Zipping needs a writable temporary location; the archive is then uploaded as drive2.zip
        // beside the account's other files.
        Keys.setTempZipLocation(c, Files.createTempDirectory("zip").toString());
        File b = backup("drive2");
        upload(b, true, false);
        try (ZipFile z = new ZipFile(new File(myDrive, "drive2.zip"))) {
            assertArrayEquals(image, z.getInputStream(z.getEntry("system.img")).readAllBytes());
        }
        // With delete=false the local backup stays after a successful upload.
        assertTrue(b.exists());
    }

    @Test
    public void quotaRefusesATooLargeUpload() throws Exception {
        // Total 1,572,864 + 100,000 with 1,572,864 used leaves about 100,000 bytes free, less than
        // the 400,000-byte image, so the upload is refused before any data is written.
        StubServers.quotaBytesTotal = 1536 * 1024 + 100000;
        File b = backup("drive3");
        Notification n = upload(b, false, false);
        assertEquals("An error occured while uploading backup!", shadowOf(n).getContentText().toString());
        // The failure log travels in the notification's content intent under "data".
        String log = shadowOf(n.contentIntent).getSavedIntent().getStringExtra("data");
        // The pattern accepts either free-space figure and checks that the upload size line
        // reports 400000.
        assertTrue(log, log.matches("(?s).*Not enough free space on Google Drive to upload backup!\nUpload size: 400000\nFree space on Google Drive: (100000|99984)\n.*"));
        // A refused upload writes nothing to Drive and, with delete=false, keeps the local folder.
        assertFalse(new File(myDrive, "drive3/system.img").exists());
        assertTrue(b.exists());
    }
}
