/*
 * Keeps the app's settings in the default SharedPreferences, each getter supplying its own default
 * when its key is absent. The default partition list lives in a private serialized file instead.
 * Setters use commit, so each write has finished before the setter returns. The nested classes map
 * stored integer codes to display names by array index, so a code outside an array's range throws
 * ArrayIndexOutOfBoundsException. BackupRetentionPolicy also holds the step that picks the oldest
 * backup and deletes it.
 */
package com.obnenor.onnandbup.ext;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.obnenor.onnandbup.service.AutoBackupService;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Static accessors for the app-wide settings and the fixed name lists that the screens show.
 */
public class Keys {

    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_INSTALLED_LATEST = "KEY_INSTALLED_LATEST";
    public static final String KEY_TEMP_ZIP_LOCATION = "KEY_TEMP_ZIP_LOCATION";
    public static final String KEY_LAST_UPLOAD_DATE = "KEY_LAST_UPLOAD_DATE";

    public static boolean hasPro(Context context) {
        return AutoBackupService.hasPro(context);
    }

    public static boolean getVibrateOnComplete(Context context) {
        // Vibration stays on unless false has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_VIBRATE, true);
    }

    public static boolean hasInstalledLatest(Context context) {
        // This is false until setInstalledLatest runs, and no method here sets it back to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_INSTALLED_LATEST, false);
    }

    public static void setInstalledLatest(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_INSTALLED_LATEST, true).commit();
    }

    public static String getTempZipLocation(Context context) {
        // When nothing is stored, the root of external storage is used, worked out again at each
        // call.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TEMP_ZIP_LOCATION,
                Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static void setTempZipLocation(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_TEMP_ZIP_LOCATION, value).commit();
    }

    public static void setLastUploadDate(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_UPLOAD_DATE, value).commit();
    }

    /**
     * The default partitions for selective backups, or null while none are saved.
     */
    public static List<StringPair> getPartitions(Context context) {
        try {
            // This reads the file that setPartitions writes. The cast is unchecked, so a file
            // holding some other list fails only later, when an element is used as a StringPair.
            ObjectInputStream ois = new ObjectInputStream(context.openFileInput("default_partitions.bin"));
            List<StringPair> partitions = (List<StringPair>) ois.readObject();
            ois.close();
            return partitions;
        } catch (Exception e) {
            // Any failure gives null, including the missing file before anything was ever saved,
            // so callers must read null as having no saved default.
            return null;
        }
    }

    public static void setPartitions(Context context, List<StringPair> partitions) {
        try {
            // MODE_PRIVATE replaces the whole file on each save, so the list saved last is the one
            // that is read back. Every element must be Serializable.
            ObjectOutputStream oos = new ObjectOutputStream(
                    context.openFileOutput("default_partitions.bin", Context.MODE_PRIVATE));
            oos.writeObject(partitions);
            oos.close();
        } catch (Exception e) {
            // Failures are only logged, so the caller is not told that the list was not saved.
            AppLogger.log(context, e);
        }
    }

    public static class BackupMode {
        /**
         * The array index is the stored mode code, from 0 for Normal up to 3 for Incremental.
         */
        private static final String[] names = {"Normal", "Selective", "Split", "Incremental"};

        public static String getName(int mode) {
            return names[mode];
        }
    }

    public static class BackupType {
        /**
         * The array index is the stored type code: 0 gives TWRP and 1 gives Clockworkmod.
         */
        private static final String[] names = {"TWRP", "Clockworkmod"};

        public static String getStringName(int type) {
            return names[type];
        }
    }

    public static class BackupNameType {
        public static final String KEY_USE_DATE_TIME_FOR_BUILD_ID = "KEY_USE_DATE_TIME_FOR_BUILD_ID";
        /**
         * The array index is the stored naming code. This array is public, unlike the other name
         * arrays here.
         */
        public static final String[] names = {"Custom Name", "UTC Time", "Phone Time", "Build ID"};

        public static String getStringName(int type) {
            return names[type];
        }

        public static String getTimeUTC() {
            // Dots separate the time parts instead of colons, so hour 14, minute 5 and second 9
            // end the string as 14.05.09.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss");
            // The zone is set to UTC explicitly, so the result does not follow the phone's own
            // zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(new Date());
        }

        public static boolean getUseDateTimeForBuildIDName(Context context) {
            // This is true when the value has never been set.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_USE_DATE_TIME_FOR_BUILD_ID, true);
        }

        public static void setUseDateTimeForBuildIDName(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(KEY_USE_DATE_TIME_FOR_BUILD_ID, value).commit();
        }
    }

    /**
     * The policy is how many backups to keep, 0 keeping all. The enforce time 0 applies it after
     * the backup, 1 before.
     */
    public static class BackupRetentionPolicy {
        public static final String KEY_POLICY = "KEY_BACKUP_RETENTION_POLICY";
        public static final String KEY_ENFORCE_TIME = "KEY_BACKUP_RETENTION_ENFORCE_TIME";

        public static int getPolicy(Context context) {
            // With nothing stored this returns -1, which is neither 0 (keep all) nor a count, so
            // an unset policy can be told apart.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_POLICY, -1);
        }

        public static void setPolicy(Context context, int policy) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_POLICY, policy).commit();
        }

        public static void setEnforceTime(Context context, int time) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_ENFORCE_TIME, time).commit();
        }

        public static boolean enforceAfterBackup(Context context) {
            // Any stored value other than 0 counts as before, not just 1. With nothing stored, the
            // default 0 means after.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_ENFORCE_TIME, 0) == 0;
        }

        public static String getStringRepresentation(int policy) {
            // For example, policy 3 falls through to the last branch and gives Keep 3 Nandroid
            // Backups.
            if (policy == 0)
                return "Keep All Nandroid Backups";
            else if (policy == 1)
                return "Keep 1 Nandroid Backup";
            else
                return "Keep " + policy + " Nandroid Backups";
        }

        /**
         * Deletes the backup of the list that was modified last the longest time ago and returns its
         * name.
         */
        public static String removeOlderEntry(List<NandroidFile> files) {
            // An empty list throws IndexOutOfBoundsException here, so callers must pass at least
            // one backup.
            NandroidFile oldest = files.get(0);
            for (NandroidFile f : files)
                if (f.lastModified() < oldest.lastModified())
                    oldest = f;
            // The folder is deleted on disk before the list is changed. The list entry is removed
            // through equals, which File bases on the path.
            new Backup(oldest).delete();
            files.remove(oldest);
            // The name is returned so the caller can log it, as in Backup old has been removed.
            return oldest.getName();
        }
    }

    public static class FTP {
        public static final String[] protcols = {"FTP", "FTPS", "FTPES"};
    }

    public static class Online {
        public static final String[] service_names = {"FTP", "Google Drive"};
    }
}
