/*
 * Wraps a backup folder on storage and derives its display data from the file system: its name,
 * parent path, last-modified time, and the summed size of the files directly inside it. A rename
 * replaces the wrapped folder only after the move succeeds, so later calls follow the new path.
 * formatBytes is also used on its own to label single files.
 */
package com.obnenor.onnandbup.ext;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

public class Backup {
    private File root;

    public Backup(File root) {
        this.root = root;
    }

    public String getTitle() {
        return root.getName();
    }

    public String location() {
        return root.getParent();
    }

    public String getDate() {
        return new Date(root.lastModified()).toLocaleString();
    }

    public String getRawDate() {
        return root.lastModified() + "";
    }

    /**
     * Sums only the direct children's lengths, so a subfolder counts by its own entry length and
     * not by its contents; listFiles returns null for a root that isn't a listable directory, so
     * this needs an existing folder.
     */
    public String totalSize() {
        long size = 0;
        for (File f : root.listFiles()) {
            size += f.length();
        }

        return formatBytes(size);
    }

    public File[] getFiles() {
        return root.listFiles();
    }

    /**
     * Never overwrites: returns false when a sibling with the new name already exists, otherwise
     * reports the result of File.renameTo.
     */
    public boolean rename(String newName) {
        File f = new File(root.getParent()
                + "/" + newName);
        if(f.exists()) {
            return false;
        } else {
            boolean renamed = root.renameTo(f);
            if (renamed)
                root = f;
            return renamed;
        }
    }

    /**
     * Children are deleted first because File.delete removes only empty directories; anything
     * nested deeper stays, and the root delete then fails.
     */
    public void delete() {
        for (File f : root.listFiles()) {
            f.delete();
        }

        root.delete();
    }

    public File getRoot() {
        return root;
    }

    /**
     * Picks the largest unit the value reaches and rounds to at most two decimals, e.g. 1536 gives
     * 1.5 KB and 1048576 gives 1 MB; below 1024 the raw count is shown as bytes.
     */
    public static String formatBytes(long bytes) {
        String newsize;
        String output;

        DecimalFormat df = new DecimalFormat("#.##");
        if (bytes >= 1024) {
            if (bytes >= 1048576) {
                if (bytes >= 1073741824) {
// at least 2^30, size to be displayed in GB
                    newsize = df.format(bytes / 1073741824.0);
                    output = newsize + " GB";
                } else {
// at least 2^20, displayed in MB
                    newsize = df.format(bytes / 1048576.0);
                    output = newsize + " MB";
                }
            } else {
// at least 2^10 displayed in KB
                newsize = df.format(bytes / 1024.0);
                output = newsize + " KB";
            }
        } else {
// less than 1024B displayed in Bytes
            newsize = bytes + "";
            output = newsize + " bytes";
        }

        return output;
    }

}
