/*
 * Covers the FTP side of backup uploads plus the screen that lists upload services and history.
 * phone() starts two Apache FtpServer instances sharing one home directory: an explicit-TLS
 * listener on port and an implicit-TLS listener on implicitPort, each with user nand and write
 * rights; stop() shuts down every server started. Services are added either straight through the
 * database with addService or through FTPStorageSettingsActivity. upload then runs
 * UploadBackupService, and tests check the files under home/up, the notification, the error
 * activity and the history. Protocol 1 is used only against the implicit listener, while 0 and 2
 * (shown as FTPES) go to the explicit one.
 */
package com.obnenor.onnandbup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.onnandbup.database.UploadFTPServiceDatabase;
import com.obnenor.onnandbup.database.UploadHistoryDatabase;
import com.obnenor.onnandbup.database.UploadServiceDatabase;
import com.obnenor.onnandbup.dialog.FTPDirectroryChooserDialog;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.service.UploadBackupService;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/** The upload services screen, FTP service settings, upload over FTP and the upload result. */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {
    private Context c;
    private File home;
    /**
     * Two ports are needed because one listener can't offer both implicit and explicit TLS.
     */
    private int port, implicitPort;
    /**
     * Every started server, so stop() can shut all of them after each test and none keeps its
     * port.
     */
    private final List<FtpServer> servers = new ArrayList<>();

    /** Apache FtpServer on a free local port, user nand, with explicit TLS, or implicit TLS. */
    private int server(boolean implicit) throws Exception {
        int p;
        // Binding port 0 lets the system choose a free port, which is released here so the FTP
        // listener can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            p = s.getLocalPort();
        }
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setPort(p);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        // Both listeners share this keystore; implicit decides whether TLS starts on connect or
        // only when the client asks for it.
        ssl.setKeystoreFile(new File("target/stubs.jks"));
        ssl.setKeystorePassword("changeit");
        lf.setSslConfiguration(ssl.createSslConfiguration());
        lf.setImplicitSsl(implicit);
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName("nand");
        u.setPassword("secret");
        // The home directory is the FTP root, so location "/up" maps to home/up on disk.
        u.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets uploads create directories and files.
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        sf.getUserManager().save(u);
        FtpServer s = sf.createServer();
        s.start();
        servers.add(s);
        return p;
    }

    @Before
    public void phone() throws Exception {
        c = Host.phone();
        home = Files.createTempDirectory("ftp").toFile();
        // The "/up" directory must exist for connection tests and uploads that use it as location.
        new File(home, "up").mkdir();
        new File(home, "notes.txt").createNewFile();
        port = server(false);
        implicitPort = server(true);
    }

    @After
    public void stop() {
        for (FtpServer s : servers)
            s.stop();
    }

    private int addService(int protocol, int p, String pass) {
        UploadServiceDatabase db = new UploadServiceDatabase(c);
        db.open();
        db.addFTPService(c, "localhost", p, protocol, "nand", pass, "/up");
        db.close();
        // addFTPService's id is not used here, so the helper reads the largest _id, the row just
        // inserted when ids grow with each insert.
        Cursor all = new UploadFTPServiceDatabase(c).getReadableDatabase().rawQuery("select max(_id) from services", null);
        all.moveToFirst();
        return all.getInt(0);
    }

    private Fragment page(UploadBackupManageActivity a, int i) {
        // Idling first lets the pager attach its fragments; 0 returns the services page, any other
        // value the history page.
        Host.idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (i == 0 ? f instanceof UploadBackupManageActivity.OnlineServiceFragment : f instanceof UploadBackupManageActivity.UploadHistoryFragment)
                return f;
        throw new AssertionError("no page " + i);
    }

    @Test
    public void manageScreenListsServicesAndHistory() {
        // Port 21 is never contacted; this service exists only to be listed.
        addService(0, 21, "x");
        UploadServiceDatabase db = new UploadServiceDatabase(c);
        db.open();
        db.addGoogleDriveService(c, "me@example.com", "asdf", "<>");
        db.close();
        // One history entry named backup1 whose log text is checked when the row is opened.
        UploadHistoryDatabase.quickAdd(c, 0, 1000, "Upload", "the upload's log", "backup1");
        UploadBackupManageActivity a = Robolectric.buildActivity(UploadBackupManageActivity.class).setup().get();
        assertEquals(2, a.getSupportActionBar().getTabCount());
        ListFragment services = (ListFragment) page(a, 0);
        ListView list = services.getListView();
        // Both services are listed, FTP first, so row 1 is the Drive service.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Google Drive", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals("me@example.com", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FTPStorageSettingsActivity.class.getName(), open.getComponent().getClassName());
        // The FTP row opens its settings for a result, passing its database id.
        assertEquals(1, open.getIntExtra("id", -1));

        services.onOptionsItemSelected(new RoboMenuItem(R.id.item1));
        // item1 opens a type chooser; item 1 starts Drive settings with no "id", meaning a new
        // service.
        shadowOf(Host.dialog()).clickOnItem(1);
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(GoogleDriveSettingsActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("id"));
        UploadServiceDatabase.removeFTP(c, 1);
        // After the FTP service is removed, the result callback reloads the list, leaving only
        // Drive.
        services.onActivityResult(0, 0, null);
        assertEquals(1, list.getAdapter().getCount());

        ListView history = ((ListFragment) page(a, 1)).getListView();
        assertEquals("backup1", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.textView1)).getText().toString());
        // Opening a history row shows its stored log in UploadBackupErrorActivity.
        history.performItemClick(null, 0, 0);
        Intent log = shadowOf(a).getNextStartedActivity();
        assertEquals(UploadBackupErrorActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("the upload's log", log.getStringExtra("data"));
    }

    private static void type(FTPStorageSettingsActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void ftpServiceAddEditDelete() {
        // Without an "id" the form starts empty and the port is left at its default, saved as
        // "21".
        FTPStorageSettingsActivity a = Robolectric.buildActivity(FTPStorageSettingsActivity.class).setup().get();
        type(a, R.id.address, "ftp.example");
        type(a, R.id.username, "nand");
        type(a, R.id.password, "secret");
        a.findViewById(R.id.protocol).performClick();
        // Item 2 of the protocol list is labelled FTPES.
        shadowOf(Host.dialog()).clickOnItem(2);
        assertEquals("FTPES", ((TextView) a.findViewById(R.id.TextView04)).getText().toString());
        // The save location opens a text dialog, and the positive button commits the path to the
        // form.
        a.findViewById(R.id.save_location).performClick();
        ((EditText) shadowOf(Host.dialog()).getView()).setText("/backups");
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertTrue(a.isFinishing());
        UploadFTPServiceDatabase.FTP f = UploadFTPServiceDatabase.getFTP(c, 1);
        assertEquals("ftp.example", f.address);
        assertEquals("21", f.port);
        assertEquals(2, f.protocol);
        assertEquals("/backups", f.location);
        // The password is stored exactly as typed.
        assertEquals("secret", f.pass);

        FTPStorageSettingsActivity edit = Robolectric.buildActivity(FTPStorageSettingsActivity.class,
                new Intent(c, FTPStorageSettingsActivity.class).putExtra("id", 1)).setup().get();
        assertEquals("ftp.example", ((EditText) edit.findViewById(R.id.address)).getText().toString());
        // An existing service loads its fields, with the location shown in TextView07.
        assertEquals("/backups", ((TextView) edit.findViewById(R.id.TextView07)).getText().toString());
        type(edit, R.id.address, "files.example");
        type(edit, R.id.port, "2121");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertEquals("2121", UploadFTPServiceDatabase.getFTP(c, 1).port);
        UploadServiceDatabase db = new UploadServiceDatabase(c);
        db.open();
        Cursor s = db.getServices();
        s.moveToFirst();
        // extra1 of the services list mirrors the address, so an edit must update that row too.
        assertEquals("files.example", s.getString(s.getColumnIndex("extra1")));
        s.close();
        db.close();

        FTPStorageSettingsActivity del = Robolectric.buildActivity(FTPStorageSettingsActivity.class,
                new Intent(c, FTPStorageSettingsActivity.class).putExtra("id", 1)).setup().get();
        // Cancel on an existing service asks first; confirming deletes it from both the FTP table
        // and the services list.
        del.onOptionsItemSelected(new RoboMenuItem(R.id.cancel));
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(del.isFinishing());
        assertNull(UploadFTPServiceDatabase.getFTP(c, 1));
        db.open();
        assertEquals(0, db.getServices().getCount());
        db.close();
    }

    /**
     * Fills the form, chooses protocol and location, presses button1 to run the connection test,
     * and returns the message of the dialog left once the progress dialog is gone.
     */
    private String test(int protocol, int p, String pass, String location) throws Exception {
        FTPStorageSettingsActivity a = Robolectric.buildActivity(FTPStorageSettingsActivity.class).setup().get();
        type(a, R.id.address, "localhost");
        type(a, R.id.port, "" + p);
        type(a, R.id.username, "nand");
        type(a, R.id.password, pass);
        a.findViewById(R.id.protocol).performClick();
        shadowOf(Host.dialog()).clickOnItem(protocol);
        a.findViewById(R.id.save_location).performClick();
        ((EditText) shadowOf(Host.dialog()).getView()).setText(location);
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        a.findViewById(R.id.button1).performClick();
        Host.waitFor("the test", () -> !(Host.dialog() instanceof android.app.ProgressDialog));
        return Host.message(Host.dialog());
    }

    @Test
    public void testConnectionOverEachProtocol() throws Exception {
        assertEquals("Connection to FTP server successful!", test(0, port, "secret", "/up"));
        assertEquals("Connection to FTP server successful!", test(2, port, "secret", "/up"));
        assertEquals("Connection to FTP server successful!", test(1, implicitPort, "secret", "/up"));
        String wrong = test(0, port, "wrong", "/up");
        // 530 is the FTP reply for a failed login, and 550 the reply for a missing directory.
        assertTrue(wrong, wrong.startsWith("The following error occured") && wrong.contains("530"));
        String missing = test(0, port, "secret", "/missing");
        assertTrue(missing, missing.contains("550"));
    }

    @Test
    public void directoryChooserConnectsOrShowsItsError() throws Exception {
        FTPStorageSettingsActivity main = Robolectric.buildActivity(FTPStorageSettingsActivity.class).setup().get();
        // Against the implicit listener the chooser opens with a FrameLayout view; with the wrong
        // password on the plain listener it shows an error containing 530.
        new FTPDirectroryChooserDialog("localhost", implicitPort, "nand", "secret", main, 1).show();
        Host.waitFor("the chooser", () -> !(Host.dialog() instanceof android.app.ProgressDialog));
        assertTrue(Host.dialog().isShowing());
        assertTrue(shadowOf(Host.dialog()).getView() instanceof android.widget.FrameLayout);
        new FTPDirectroryChooserDialog("localhost", port, "nand", "wrong", main, 0).show();
        Host.waitFor("the error", () -> !(Host.dialog() instanceof android.app.ProgressDialog));
        assertTrue(Host.message(Host.dialog()), Host.message(Host.dialog()).contains("530"));
    }

    private File backup(String name) throws Exception {
        File b = new File(Files.createTempDirectory("sdcard").toFile(), "clockworkmod/backup/" + name);
        b.mkdirs();
        // 300,000 zero bytes, so uploaded content can be compared with a fresh zero array.
        Files.write(new File(b, "boot.img").toPath(), new byte[300000]);
        Files.write(new File(b, "nandroid.md5").toPath(), "abc  boot.img\n".getBytes());
        return b;
    }

    private Notification upload(File b, int id, boolean zip, boolean delete) throws Exception {
        // Type 0 selects FTP; unlike the Drive helper, the caller supplies the service id.
        Intent i = new Intent(c, UploadBackupService.class).putExtra("path", b.getPath().substring(1))
                .putExtra("type", 0).putExtra("id", id).putExtra("zip", zip).putExtra("delete", delete);
        return Host.upload(i);
    }

    @Test
    public void uploadZippedAndFolderOverFtp() throws Exception {
        File tmp = Files.createTempDirectory("zip").toFile();
        // The zip is built in this directory and must be gone after upload, as checked by its
        // empty listing.
        Keys.setTempZipLocation(c, tmp.getPath());
        File b = backup("first");
        Notification n = upload(b, addService(2, port, "secret"), true, false);
        assertEquals("Upload of backup successful!", shadowOf(n).getContentText().toString());
        UploadBackupErrorActivity ok = Robolectric.buildActivity(UploadBackupErrorActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals(View.GONE, ok.findViewById(R.id.button1).getVisibility());
        assertEquals("Upload Successful!", ((TextView) ok.findViewById(R.id.textView1)).getText().toString());
        try (ZipFile z = new ZipFile(new File(home, "up/first.zip"))) {
            assertEquals(300000, z.getEntry("boot.img").getSize());
            // Two entries: boot.img and nandroid.md5.
            assertEquals(2, z.size());
        }
        assertTrue(b.exists());
        assertEquals(0, tmp.list().length);

        File second = backup("second");
        upload(second, addService(0, port, "secret"), false, true);
        // A folder upload recreates the backup directory under up, and delete=true removes the
        // local one.
        assertArrayEquals(Files.readAllBytes(new File(home, "up/second/boot.img").toPath()), new byte[300000]);
        assertTrue(new File(home, "up/second/nandroid.md5").exists());
        assertFalse(second.exists());
        UploadHistoryDatabase h = new UploadHistoryDatabase(c);
        h.open();
        Cursor rows = h.getData();
        // Both uploads are recorded; the later row is the folder upload and its log ends in
        // completion.
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        assertEquals("second", rows.getString(rows.getColumnIndex("name")));
        assertTrue(rows.getString(rows.getColumnIndex("log")).contains("Upload complete!"));
        rows.close();
        h.close();
    }

    @Test
    public void uploadOverImplicitTls() throws Exception {
        File b = backup("secure");
        Notification n = upload(b, addService(1, implicitPort, "secret"), false, false);
        assertEquals("Upload of backup successful!", shadowOf(n).getContentText().toString());
        // Each file arrives byte for byte over implicit TLS.
        for (String f : new String[] {"boot.img", "nandroid.md5"})
            assertArrayEquals(Files.readAllBytes(new File(b, f).toPath()), Files.readAllBytes(new File(home, "up/secure/" + f).toPath()));
    }

    @Test
    public void failedUploadOpensItsLogAndRetries() throws Exception {
        File b = backup("third");
        // The wrong password makes login fail, so the log shows the login attempt and the 530
        // reply.
        int id = addService(0, port, "wrong");
        Notification n = upload(b, id, false, false);
        assertEquals("An error occured while uploading backup!", shadowOf(n).getContentText().toString());
        Intent error = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(error.getStringExtra("data"), error.getStringExtra("data").contains("Logging in as nand"));
        UploadBackupErrorActivity a = Robolectric.buildActivity(UploadBackupErrorActivity.class, error).setup().get();
        // The retry button is visible only for a failed upload.
        assertEquals(View.VISIBLE, a.findViewById(R.id.button1).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.txt)).getText().toString().contains("530"));
        UploadFTPServiceDatabase db = new UploadFTPServiceDatabase(c);
        db.open();
        // Credentials are corrected in place so the retry, which reuses the same service id, can
        // log in.
        db.update(id, "localhost", port, 0, "nand", "secret", "/up");
        db.close();
        a.findViewById(R.id.button1).performClick();
        assertTrue(a.isFinishing());
        // Retry finishes the activity and starts the service again with the failed upload's
        // intent, which is run here.
        Notification retried = Host.upload(Host.nextService());
        assertEquals("Upload of backup successful!", shadowOf(retried).getContentText().toString());
        assertTrue(new File(home, "up/third/boot.img").exists());

        // 99999 is outside the TCP port range 0–65535, so connecting fails; the wake lock must
        // still be released afterwards.
        Notification badPort = upload(b, addService(0, 99999, "secret"), false, false);
        assertEquals("An error occured while uploading backup!", shadowOf(badPort).getContentText().toString());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // An unknown service id yields no notification, and the wake lock is released on this path
        // too.
        assertNull(upload(b, 4242, false, false));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
