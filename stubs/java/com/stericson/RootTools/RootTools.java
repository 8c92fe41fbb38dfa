/*
 * Replacement for RootTools (com.stericson.RootTools), which no registry serves: only the members
 * this app calls. Commands really run, through `su` for root shells and `sh` otherwise.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.io.IOException;

public class RootTools {

    public static Shell getShell(boolean root) throws IOException {
        // A new Shell comes back on each call, unlike RootTools, which reuses one open shell.
        return root ? Shell.startRootShell() : Shell.startShell();
    }

    public static void runShellCommand(Shell shell, Command command) throws IOException {
        shell.add(command);
    }

    /** True when `id` run through su reports uid 0. */
    public static boolean isAccessGiven() {
        return run(true, "id").contains("uid=0");
    }

    public static boolean isBusyboxAvailable() {
        return run(false, "busybox").contains("BusyBox");
    }

    /** True when the utility is an executable on the PATH or in the phone's system folders. */
    public static boolean checkUtil(String util) {
        String path = System.getenv("PATH") + ":/system/bin:/system/xbin";
        for (String dir : path.split(":"))
            if (new File(dir, util).canExecute())
                return true;
        return false;
    }

    public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
        if (remountAsRw)
            remount(destination, "RW");
        String cp = preserveFileAttributes ? "cp -p " : "cp ";
        CommandCapture command = new CommandCapture(0, cp + quote(source) + " " + quote(destination));
        run(command, true);
        if (remountAsRw)
            remount(destination, "RO");
        return command.exitCode() == 0;
    }

    /** Remounts the file system that holds the file, mountType being "RW" or "RO". */
    public static boolean remount(String file, String mountType) {
        // The file path itself goes to mount here, while RootTools first looks up the mount point
        // that holds the file.
        CommandCapture command = new CommandCapture(0,
                "busybox mount -o remount," + mountType.toLowerCase() + " " + quote(file));
        run(command, true);
        return command.exitCode() == 0;
    }

    private static String run(boolean root, String line) {
        CommandCapture command = new CommandCapture(0, line);
        run(command, root);
        return command.toString();
    }

    private static void run(Command command, boolean root) {
        try {
            getShell(root).add(command).waitForFinish();
        } catch (Exception e) {
            command.output(command.getId(), e.getMessage());
        }
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
