/*
 * Runs root and shell tasks for the backup app. It installs bundled binaries into /system/bin,
 * remounts /system, asks onandroid, busybox and su for help or version text, reads the kernel
 * partition table, and creates or clears the onandroid folder on external storage. The install
 * methods copy an asset into the app's files directory, copy that file as root into /system/bin,
 * remount read-write, chmod it 0755 and remount read-only. Failures go to AppLogger or come back
 * as fallback strings rather than being thrown, so callers always get a value.
 */
package com.obnenor.onnandbup.ext;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Helper {
    /**
     * Installs the mkyaffs2image asset; the asset is first written to internal storage because an
     * asset has no file-system path that RootTools.copyFile could use as its source.
     */
    public static void flashyaff(Context c){
        createFolders();
        try {

            InputStream in = new BufferedInputStream(c.getAssets().open("mkyaffs2image"));
            OutputStream out = new FileOutputStream(new File(c.getFilesDir(), "mkyaffs2image"));
            // Streams in 1 KB chunks: read returns -1 at end of stream, and only the bytes
            // actually read into each chunk are written.
            byte[] buffer = new byte[1024];
            int read;
            long total = 0;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                out.write(buffer, 0, read);
            }
            out.flush();

            out.close();
            in.close();

        } catch (Exception e) {
            AppLogger.log(c, e);
        }
        RootTools.copyFile(new File(c.getFilesDir(), "mkyaffs2image").getAbsolutePath(), "/system/bin/mkyaffs2image", true, true);
        RootTools.remount("/system/bin/", "RW");
        // Mode 0755 makes the installed binary readable and executable by everyone and writable
        // only by its owner.
        CommandCapture command = new CommandCapture(0, "chmod 0755 /system/bin/mkyaffs2image");
        try {
            // waitForFinish blocks until the root shell has run the chmod, so the read-only
            // remount below happens only afterwards.
            RootTools.getShell(true).add(command).waitForFinish();
        } catch (Exception e) {

            AppLogger.log(c, e);
        }
        RootTools.remount("/system/bin/", "RO");
    }

    /**
     * Same install sequence as flashyaff, applied to the dedupe asset.
     */
    public static void installDedupe(Context c){
        createFolders();
        try {

            InputStream in = new BufferedInputStream(c.getAssets().open("dedupe"));
            OutputStream out = new FileOutputStream(new File(c.getFilesDir(), "dedupe"));
            byte[] buffer = new byte[1024];
            int read;
            long total = 0;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                out.write(buffer, 0, read);
            }
            out.flush();

            out.close();
            in.close();

        } catch (Exception e) {
            AppLogger.log(c, e);
        }
        RootTools.copyFile(new File(c.getFilesDir(), "dedupe").getAbsolutePath(), "/system/bin/dedupe", true, true);
        RootTools.remount("/system/bin/", "RW");
        CommandCapture command = new CommandCapture(0, "chmod 0755 /system/bin/dedupe");
        try {
            RootTools.getShell(true).add(command).waitForFinish();
        } catch (Exception e) {

            AppLogger.log(c, e);
        }
        RootTools.remount("/system/bin/", "RO");
    }

    /**
     * Runs busybox mount through su; mode becomes the first mount option, so a value of rw yields
     * the options rw,remount for /system.
     */
    public static void remount(Context c, String mode) {
        try {
            String[] command = new String[3];
            command[0] = "su";
            command[1] = "-c";
            command[2] = "busybox mount -o " + mode + ",remount /system";
            Runtime run = Runtime.getRuntime();
            Process pr = run.exec(command);
            BufferedReader buf = new BufferedReader(new InputStreamReader(
                    pr.getInputStream()));
            String line = "";
            while ((line = buf.readLine()) != null) {
                // drain the output until the command finishes
            }
            buf.close();
            pr.destroy();

        } catch (Exception e) {
            AppLogger.log(c, e);
        }
    }

    /**
     * Runs onandroid -h and keeps each trimmed line after the first one containing Options:; the
     * marker line itself is left out because rec is set only after the append check.
     */
    public static String getOnandroidOptions(Context c) {
        try {
            StringBuilder sb = new StringBuilder();
            boolean rec = false;
            String[] command = new String[2];
            command[0] = "onandroid";
            command[1] = "-h";
            Runtime run = Runtime.getRuntime();
            Process pr = run.exec(command);
            BufferedReader buf = new BufferedReader(new InputStreamReader(
                    pr.getInputStream()));
            String line = "";
            while ((line = buf.readLine()) != null) {
                if (rec) {
                    sb.append(line.trim() + "\n");
                }
                if (line.contains("Options:")) {
                    rec = true;
                }
            }
            buf.close();

            pr.destroy();
            return sb.toString();
        } catch (Exception e) {
            AppLogger.log(c, e);
            return "Unable to get onandroid options";
        }
    }

    /**
     * Creates the onandroid folder at the top of external storage when it is absent; both install
     * methods call this first.
     */
    public static void createFolders() {
        File f = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/onandroid");
        if (!f.exists()) {
            f.mkdir();
        }
    }

    /**
     * Deletes the files directly inside the onandroid folder and then the folder itself; the null
     * check covers a path that exists but can't be listed, and the folder delete succeeds only if
     * nothing is left in it.
     */
    public static void cleanup() {
        File f = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/onandroid");
        if (f.exists()){
            if(f.listFiles() != null)
                for (File f1: f.listFiles()){
                    f1.delete();
                }
            f.delete();
        }
    }

    /**
     * Runs busybox through a non-root RootTools shell and uses grep to keep, case-insensitively,
     * the lines naming the busybox version. Lines arrive through the overridden output callback,
     * and waitForFinish makes sure sb is complete before it is read.
     */
    public static String getBusyBoxVersion(Context c) {
        final StringBuilder sb = new StringBuilder();
        Command command = new Command(0, "busybox | grep -i \"busybox v\"") {
            @Override
            public void output(int id, String line) {
                if (line.length() > 0)
                    sb.append(line);
            }
        };
        try {
            RootTools.getShell(false).add(command).waitForFinish();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("zzz", e.getLocalizedMessage());
            return "Unknown busybox";
        }
        // Empty output gets its own fallback string, separate from the one returned when the shell
        // fails.
        return sb.toString().length() == 0 ?  "unknow busybox" : sb.toString();
    }

    /**
     * Runs su -v only if su is found in one of the two system paths checked here, and returns just
     * its first output line, which is null if su prints nothing.
     */
    public static String getSuVersion(Context c){
        if (!(new File("/system/xbin/su")).exists() && !(new File("/system/bin/su")).exists()) {
            return "SU not found.";
        } else {
            try {
                String[] command = new String[2];
                command[0] = "su";
                command[1] = "-v";
                Runtime run = Runtime.getRuntime();
                Process pr = run.exec(command);
                BufferedReader buf = new BufferedReader(new InputStreamReader(
                        pr.getInputStream()));
                String line = buf.readLine();

                buf.close();

                pr.destroy();
                return line;
            } catch (Exception e) {
                AppLogger.log(c, e);
                return "Unable to get SU version";
            }
        }
    }

    /**
     * Returns the text of /proc/partitions read through cat, with newlines restored on each line,
     * or the exception message if the process can't be run.
     */
    public static String readPart() {
        StringBuilder sb = new StringBuilder();
        try {
            String[] command = new String[2];
            command[0] = "cat";
            command[1] = "/proc/partitions";
            Runtime run = Runtime.getRuntime();
            Process pr = run.exec(command);
            BufferedReader buf = new BufferedReader(new InputStreamReader(
                    pr.getInputStream()));
            String line = "";
            while ((line = buf.readLine()) != null) {
                sb.append(line+"\n");
            }
            buf.close();
            pr.destroy();

        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
        return sb.toString();
    }

}
