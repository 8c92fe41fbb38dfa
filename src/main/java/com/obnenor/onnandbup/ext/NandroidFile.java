/*
 * A File subtype that names one backup folder, and a factory that turns each sub-folder of a
 * storage location into one. Plain files in that location are skipped.
 */
package com.obnenor.onnandbup.ext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One nandroid backup: a folder of partition images.
 */
public class NandroidFile extends File {

    public NandroidFile(String path) {
        super(path);
    }

    public static class NandroidFileFactory {
        /**
         * The backups in a folder, one for each sub-folder. A missing folder gives an empty list.
         */
        public static List<NandroidFile> listFiles(String folder) {
            List<NandroidFile> backups = new ArrayList<NandroidFile>();
            File[] files = new File(folder).listFiles();
            // File.listFiles gives null for a missing or unreadable folder. Otherwise the list
            // follows the order it returns, which is not sorted.
            if (files != null)
                for (File f : files)
                    if (f.isDirectory())
                        backups.add(new NandroidFile(f.getAbsolutePath()));
            return backups;
        }
    }
}
