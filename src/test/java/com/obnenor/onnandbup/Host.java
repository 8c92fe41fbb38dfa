/*
 * Prepares the test machine to act as the phone, then lets tests drive the app and read back what
 * it produced. phone() clears the device directories on the real filesystem, links su and the
 * app's files directory into them, copies the script tree into target/scripts and starts
 * StubServers against it, so every test calls it first. sh runs shell commands and fails the test
 * on any nonzero exit. waitFor and idle run Robolectric's main looper while the app's own threads
 * work. The other helpers return the latest dialog, notification and started intents.
 */
package com.obnenor.onnandbup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * The test machine as the phone's host: the device paths the app names, the phone's flags, the
 * servers in stubs/server and waiting for the app's background work.
 */
public class Host {
    /**
     * Working copy of stubs/scripts that phone() rebuilds each time, so a test may delete files in
     * it and the next test still gets the full tree.
     */
    public static final File scripts = new File("target/scripts");

    /** Lays the phone's paths anew for the app under test and starts the servers. */
    public static Context phone() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Runs as one shell line so that the && chain stops at the first failed step and sh fails
        // the test. The rm steps remove patch and tool files an earlier test left in /system, and
        // the symlink makes the app's package path resolve to Robolectric's files directory.
        sh("mkdir -p /data/local/tmp /data/data/com.obnenor.onnandbup /system/bin /system/xbin"
                + " && rm -f /data/local/tmp/* /system/partlayout4nandroid /system/bin/mkyaffs2image /system/bin/dedupe"
                + " && ln -sfn " + c.getFilesDir().getAbsolutePath() + " /data/data/com.obnenor.onnandbup/files"
                + " && ln -sf " + new File("stubs/bin/su").getAbsolutePath() + " /system/xbin/su"
                + " && rm -rf target/scripts target/drive && cp -a stubs/scripts target/scripts && mkdir -p target/drive");
        // StubServers' fields are static and shared by every test in the JVM, so they must be set
        // before start() is called.
        StubServers.scripts = scripts.getAbsoluteFile();
        StubServers.drive = new File("target/drive").getAbsoluteFile();
        // 15L << 30 is 15 × 1,073,741,824 = 16,106,127,360 bytes of total quota.
        StubServers.quotaBytesTotal = 15L << 30;
        StubServers.start();
        return c;
    }

    public static String sh(String command) throws Exception {
        // Stderr is merged into stdout and all output is read before waitFor, so the child cannot
        // block on a full pipe and any error text ends up in the failure message.
        Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            fail(command + ": " + out);
        return out;
    }

    public static String read(File f) throws Exception {
        // Decodes with the platform default charset.
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(String what, BooleanSupplier done) throws Exception {
        // Allows 60 seconds. Each turn advances the main looper's clock by 50 ms, then sleeps 50
        // ms of real time so the app's worker threads make progress.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling before the check lets callbacks the worker threads posted to the main thread
            // run first.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                { Thread.getAllStackTraces().forEach((t, s) -> { System.err.println(t); for (StackTraceElement e : s) System.err.println("   " + e); }); fail("timed out waiting for " + what); }
            Thread.sleep(50);
        }
    }

    /** Runs what the app posted to the main looper, as after a tap. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs UploadBackupService, as the phone would for the intent, until its upload thread has ended. */
    public static android.app.Notification upload(Intent i) throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so the one read afterwards can only come from this upload.
        nm.cancelAll();
        com.obnenor.onnandbup.service.UploadBackupService service = org.robolectric.Robolectric
                .buildService(com.obnenor.onnandbup.service.UploadBackupService.class, i).create().startCommand(0, 1).get();
        // Reads the private field uploadThread by reflection, so renaming that field in
        // UploadBackupService breaks this helper.
        java.lang.reflect.Field f = service.getClass().getDeclaredField("uploadThread");
        f.setAccessible(true);
        Thread thread = (Thread) f.get(service);
        waitFor("the upload", () -> !thread.isAlive());
        // Returns the notification posted under id 361727, or null if the upload posted none.
        return shadowOf(nm).getNotification(361727);
    }

    public static android.app.AlertDialog dialog() {
        // Latest dialog shown anywhere in the app, or null if none has been shown yet.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(android.app.AlertDialog d) {
        // String.valueOf turns a missing message into the text "null", so comparisons never throw.
        return String.valueOf(shadowOf(d).getMessage());
    }

    public static Intent nextService() {
        // Takes the next queued service intent off the shadow's queue; null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    public static Intent nextActivity() {
        // Same as nextService, but for activity starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
