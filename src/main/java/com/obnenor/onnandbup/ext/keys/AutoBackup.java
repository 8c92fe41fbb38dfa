/*
 * Stores and reads the automatic-backup settings in the app's default SharedPreferences, and keeps
 * the chosen partition list as a serialized object in a private file. It also turns those settings
 * into schedule times and display strings. getBackupCommands reads every option plus the partition
 * values and hands them to BackupCommandsFactory, which builds the command string. Every setter
 * writes with commit(), so the value has been written when it returns. getStartTime and
 * getInterval turn the day count, hour and minute into a first trigger time and a repeat period,
 * while getStartTimeForBoot reuses and may update the stored next time.
 */
package com.obnenor.onnandbup.ext.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.obnenor.onnandbup.ext.BackupCommandsFactory;
import com.obnenor.onnandbup.ext.StringPair;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds no instance state: every member is static, and all settings live in SharedPreferences or
 * in the partition file, so each call reads fresh values.
 */
public class AutoBackup {

    /**
     * Read with a default of true, so zipping before upload is on until the user turns it off.
     */
    public static final String KEY_ZIP_BACKUP_UPLOAD = "KEY_ZIP_BACKUP_UPLOAD";

    /**
     * Both upload service keys are read with a default of -1, which is what callers see when no
     * service has been stored yet.
     */
    public static final String KEY_UPLOAD_SERVICE_TYPE = "KEY_UPLOAD_SERVICE_TYPE";
    public static final String KEY_UPLOAD_SERVICE_ID = "KEY_UPLOAD_SERVICE_ID";
    public static final String KEY_BACKUP_ONLY_WHEN_CHARGING = "KEY_BACKUP_ONLY_WHEN_CHARG";
    public static final String KEY_UPLOAD_BACKUP = "KEY_UPLOAD_BACKUP_AUTO_BK";
    public static final String KEY_DELETE_AFTER_BACKUP = "KEY_DELETE_AFTER_BACKUP_AUT_BK";

    public static final String KEY_ALLOW_WAKELOCK = "KEY_ALLOW_WAKELOCK";

    public static final String KEY_UPLOAD_NEEDS_CHARGING = "KEY_UPLOAD_NEEDS_CHARGING";

    /**
     * Holds epoch milliseconds and is read back by getLastScheduledBackup, where 0 means no value
     * has been stored.
     */
    public static final String KEY_LAST_SUCCESSFUL_BACKUP = "KEY_LAST_SUCCSSFUL_BACKUP";
    public static final String KEY_NEXT_SCULED_BACKUP = "KEY_NEXT_SCHULDED_BACKUP";

    public static final String KEY_DAYS = "KEY_DAYS";

    public static final String KEY_TIME_HOUR = "KEY_TIME_HOUR";
    public static final String KEY_TIME_MIN = "KEY_TIME_MIN";

    /**
     * Keys ending in "f" are read first, and getBackupMode, getBackupType, getBackupNameType,
     * getBackupSaveLocation, dissableMD5, useCompression and yaffsOverride fall back to the same
     * name without the suffix when the new key is absent.
     */
    public static final String KEY_BACKUP_MODE = "KEY_BACKUP_MODEf";
    public static final String KEY_BACKUP_TYPE = "KEY_BACKUP_TYPEf";
    public static final String KEY_BACKUP_NAME_TYPE = "BACKUP_NAME_TYPEf";
    public static final String KEY_BACKUP_SAVE_LOCATION = "KEY_SAVE_LOCATION1f";
    public static final String KEY_BACKUP_DISSABLE_MD5 = "KEY_BACKUP_DISSABLE_MD5f";
    public static final String KEY_BACKUP_USE_COMPRESSION = "KEY_BACKUP_USE_COMPRESSIONf";
    public static final String KEY_BACKUP_USE_YAFFS_OVERRIDE = "KEY_USE_YAFFS_OVERRIDEf";

    /**
     * These three keys have no older-key fallback, so only the value under the current name
     * counts.
     */
    public static final String KEY_BACKUP_CUSTOM_NAME = "KEY_BACKUP_CUSTOM_NAMEF1";
    public static final String KEY_BACKUP_EXCLUDE_GOOGLE_MUSIC = "KEY_BACKUP_ECLUDE_GM1f";
    public static final String KEY_BACKUP_EXCLUDE_DALVIK_CACHE = "KEY_BACKUP_EXCLUDE_DALVKICK1f";

    public static final String KEY_USE_TIME_DATE_IN_NAME = "KEY_USE_TIME_DATE_IN_NAME_1";

    //default Settings for onnandBackups
    public static final String KEY_INIT_DEFAULT_SETTINGTS = "KEY_INIT_DEFAULT_SETTINGS7f";

    /**
     * Read by hasBackupSet and written by setHasBackup.
     */
    public static final String KEY_HAS_TIME_SET = "KEY_HAS_TIME_SET";

    /**
     * Every value is read from storage on each call, so settings changed just before are included
     * in the returned commands.
     */
    public static String getBackupCommands(Context context) {
        StringBuilder sb = new StringBuilder();
        List<StringPair> includedPartitions = getPartitions(context);
        // getPartitions returns null when the file is missing or cannot be deserialized, and in
        // that case an empty partition string is passed on.
        if (includedPartitions != null) {
            // The values are joined with no separator, so pairs whose values are "x" and "y"
            // produce "xy"; each value must already carry whatever delimiter the factory expects.
            for (StringPair sp : includedPartitions)
                sb.append(sp.value);
        }

        String partitionsToInclude = sb.toString();
        String customBackupName = getCustomName(context);
        boolean useCompression = useCompression(context);
        boolean disableMd5 = dissableMD5(context);
        int backupMode = getBackupMode(context);
        int backupType = getBackupType(context);
        int backupNameType = getBackupNameType(context);
        String backupLocation = getBackupSaveLocation(context);
        boolean excludeGM = getExcludeGoogleMusic(context);
        boolean excludeDalvikCache = getExcludeDavlikCache(context);
        boolean useYaffs = yaffsOverride(context);
        boolean useTimeDateInName = getUseTimeDateInName(context);

        // Several arguments share the types int and boolean, so swapping two of them still
        // compiles; their order must match the factory's parameter list.
        return BackupCommandsFactory.createCommands(partitionsToInclude, customBackupName, useCompression,
                disableMd5, backupMode, backupType, backupNameType, backupLocation, excludeGM, excludeDalvikCache
                , useYaffs, useTimeDateInName, context);
    }

    public static boolean getNeedsChargingForUpload(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_UPLOAD_NEEDS_CHARGING, false);
    }

    public static void setNeedsChargingForUpload(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_UPLOAD_NEEDS_CHARGING, value)
                .commit();
    }

    public static boolean getZipBackupForUpload(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ZIP_BACKUP_UPLOAD, true);
    }

    public static void setZipBackupForUpload(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ZIP_BACKUP_UPLOAD, value)
                .commit();
    }

    public static void setUploadServiceType(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_UPLOAD_SERVICE_TYPE, value)
                .commit();
    }

    public static void setUploadServiceid(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_UPLOAD_SERVICE_ID, value)
                .commit();
    }

    public static int getUploadServiceType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_UPLOAD_SERVICE_TYPE, -1);
    }

    public static int getUploadServiceId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_UPLOAD_SERVICE_ID, -1);
    }

    public static boolean uploadBackup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_UPLOAD_BACKUP, false);
    }

    public static void setUploadBackup(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_UPLOAD_BACKUP, value).commit();
    }

    public static boolean deleteBackupAfterUpload(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DELETE_AFTER_BACKUP, false);
    }

    public static void setDeleteBackupAfterUpload(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_DELETE_AFTER_BACKUP, value)
                .commit();
    }

    /**
     * Defaults to true, so wakelocks are allowed unless explicitly disabled.
     */
    public static boolean getAllowWakelock(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ALLOW_WAKELOCK, true);
    }

    public static void setAllowWakelock(Context context, boolean val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean(KEY_ALLOW_WAKELOCK, val);
        editor.commit();
    }

    public static boolean getBackupOnlyWhenCharging(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_BACKUP_ONLY_WHEN_CHARGING,
                false);
    }

    public static void setBackupOnlyWhenCharging(Context context, boolean val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean(KEY_BACKUP_ONLY_WHEN_CHARGING, val);
        editor.commit();
    }

    public static void setUseTimeDateInName(Context context, boolean val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean(KEY_USE_TIME_DATE_IN_NAME, val);
        editor.commit();
    }

    /**
     * Defaults to true, so the date and time go into the backup name until this is switched off.
     */
    public static boolean getUseTimeDateInName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_USE_TIME_DATE_IN_NAME, true);
    }

    /**
     * A stored value of 0 means no time was ever recorded and yields "Never". Otherwise only month
     * and day are shown, formatted in the default locale with no year or time.
     */
    public static String getLastScheduledBackupString(Context context) {
        long val = getLastScheduledBackup(context);
        if (val == 0)
            return "Never";
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
            Date resultdate = new Date(val);
            return sdf.format(resultdate);
        }
    }

    public static long getLastScheduledBackup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_SUCCESSFUL_BACKUP, 0);
    }

    public static void setLastSchedluedBackup(Context c, long millis) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = sp.edit();
        editor.putLong(KEY_LAST_SUCCESSFUL_BACKUP, millis);
        editor.commit();
    }

    /**
     * The Calendar is filled before the zero check, but when the value is 0 it goes unused and
     * "Never" is returned.
     */
    public static String getNextScheduledBackupString(Context context) {
        long val = getNextScheduledBackup(context);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(val);
        if (val == 0)
            return "Never";
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
            return sdf.format(cal.getTime());
        }
    }

    public static long getNextScheduledBackup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_NEXT_SCULED_BACKUP, 0);
    }

    public static void setNextSchedluedBackup(Context c, long millis) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = sp.edit();
        editor.putLong(KEY_NEXT_SCULED_BACKUP, millis);
        editor.commit();
    }

    public static boolean getExcludeGoogleMusic(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_BACKUP_EXCLUDE_GOOGLE_MUSIC,
                false);
    }

    public static void setExcludeGoogleMusic(Context context, boolean val) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean(KEY_BACKUP_EXCLUDE_GOOGLE_MUSIC, val);
        editor.commit();
    }

    public static boolean getExcludeDavlikCache(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(KEY_BACKUP_EXCLUDE_DALVIK_CACHE, false);
    }

    public static void setExcludeDalvickCache(Context context, boolean val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean(KEY_BACKUP_EXCLUDE_DALVIK_CACHE, val);
        editor.commit();
    }

    /**
     * Defaults to 1, which makes getInterval one day and getStartTime aim at today or tomorrow.
     */
    public static int getBackupDays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_DAYS, 1);
    }

    /**
     * Takes the day count before the Context, unlike most setters here.
     */
    public static void setBackupDays(int days, Context c) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = mPrefs.edit();
        editor.putInt(KEY_DAYS, days);
        editor.commit();
    }

    public static void setCustomName(Context context, String name) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = mPrefs.edit();
        editor.putString(KEY_BACKUP_CUSTOM_NAME, name);
        editor.commit();
    }

    public static String getCustomName(Context context) {
        // Returns an empty string, not null, when no custom name has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_BACKUP_CUSTOM_NAME, "");
    }

    public static boolean hasBackupSet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_HAS_TIME_SET, false);
    }

    public static void setHasBackup(Context context, boolean val) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = mPrefs.edit();
        editor.putBoolean(KEY_HAS_TIME_SET, val);
        editor.commit();
    }

    // Falls back to the value stored under the older key without the "f" suffix
    public static int getBackupMode(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The inner getInt is evaluated first on every call, but its result is used only when the
        // new key is absent. For example, if only the old key holds 2, this returns 2; once
        // setBackupMode writes the new key, the old one is ignored. The default is 0 when neither
        // key exists.
        int mode = prefs.getInt(KEY_BACKUP_MODE, prefs.getInt("KEY_BACKUP_MODE", 0));
        return mode;
    }

    public static void setBackupMode(Context context, int val) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = mPrefs.edit();
        editor.putInt(KEY_BACKUP_MODE, val);
        editor.commit();
    }

    public static int getBackupType(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default backup type is 1 when neither the new nor the old key exists.
        int type = prefs.getInt(KEY_BACKUP_TYPE, prefs.getInt("KEY_BACKUP_TYPE", 1));
        return type;
    }

    public static void setBackupType(Context c, int val) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = mPrefs.edit();
        editor.putInt(KEY_BACKUP_TYPE, val);
        editor.commit();
    }

    public static String getBackupSaveLocation(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default location is "/sdcard" when neither key has a value.
        String backupLocation = prefs.getString(KEY_BACKUP_SAVE_LOCATION,
                prefs.getString("KEY_SAVE_LOCATION1", "/sdcard"));
        return backupLocation;
    }

    public static void setBackupSaveLocation(Context c, String value) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = mPrefs.edit();
        editor.putString(KEY_BACKUP_SAVE_LOCATION, value);
        editor.commit();
    }

    public static int getBackupNameType(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default name type is 1 when neither key exists.
        int type = prefs.getInt(KEY_BACKUP_NAME_TYPE, prefs.getInt("BACKUP_NAME_TYPE", 1));
        return type;
    }

    public static void setBackupNameType(Context c, int val) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = mPrefs.edit();
        editor.putInt(KEY_BACKUP_NAME_TYPE, val);
        editor.commit();
    }

    public static int getTimeHour(Context context) {
        // Default scheduled hour is 3, which getStartTime combines with the minute below.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_TIME_HOUR, 3);
    }

    public static void setTimeHour(Context context, int val) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = mPrefs.edit();
        editor.putInt(KEY_TIME_HOUR, val);
        editor.commit();
    }

    public static boolean dissableMD5(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The current key wins; the older key only supplies the default, and false is used when
        // neither exists.
        boolean disabledMd5 = prefs.getBoolean(KEY_BACKUP_DISSABLE_MD5,
                prefs.getBoolean("KEY_BACKUP_DISSABLE_MD5", false));
        return disabledMd5;
    }

    public static void setDissableMD5(Context c, boolean val) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = mPrefs.edit();
        editor.putBoolean(KEY_BACKUP_DISSABLE_MD5, val);
        editor.commit();
    }

    public static boolean useCompression(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useCompression = prefs.getBoolean(KEY_BACKUP_USE_COMPRESSION,
                prefs.getBoolean("KEY_BACKUP_USE_COMPRESSION", false));
        return useCompression;
    }

    public static void setUseComperssion(Context c, boolean val) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = mPrefs.edit();
        editor.putBoolean(KEY_BACKUP_USE_COMPRESSION, val);
        editor.commit();
    }

    public static boolean yaffsOverride(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean yaffsOverride = prefs.getBoolean(KEY_BACKUP_USE_YAFFS_OVERRIDE,
                prefs.getBoolean("KEY_USE_YAFFS_OVERRIDE", false));
        return yaffsOverride;
    }

    public static void setUseYaffsOverride(Context c, boolean val) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = mPrefs.edit();
        editor.putBoolean(KEY_BACKUP_USE_YAFFS_OVERRIDE, val);
        editor.commit();
    }

    public static int getTimeMinute(Context context) {
        // Default minute is 0, so with the default hour the schedule is 3:00.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_TIME_MIN, 0);
    }

    public static void setTimeMinute(Context c, int val) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = mPrefs.edit();
        editor.putInt(KEY_TIME_MIN, val);
        editor.commit();
    }

    /**
     * Reads back the list that savePartitions serialized. The cast is unchecked, so a file holding
     * another type only fails later, when callers read elements as StringPair.
     */
    public static List<StringPair> getPartitions(Context context) {
        List<StringPair> partitions;
        try {
            ObjectInputStream ois = new ObjectInputStream(context.openFileInput("auto_backup_partions.bin"));
            partitions = (List<StringPair>)ois.readObject();
            ois.close();
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }
        return partitions;
    }

    /**
     * Replaces the whole file on each call with MODE_PRIVATE. A write failure is only printed, so
     * the caller is not told that the old list may remain.
     */
    public static void savePartitions(List<StringPair> inPartitions, Context context) {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(
                    context.openFileOutput("auto_backup_partions.bin", Context.MODE_PRIVATE));
            oos.writeObject(inPartitions);
            oos.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static long getInterval(Context c) {
        int days = getBackupDays(c);
        // The 24L literal makes the product long; in int arithmetic, 30 days would be
        // 2,592,000,000 ms, which exceeds Integer.MAX_VALUE and would wrap.
        return days * 24L * 60 * 60 * 1000;
    }

    /**
     * Computes the first trigger: today at the stored hour and minute, moved forward days-1 days,
     * plus one more day if that moment has already passed. With days=1, hour 3 and a current time
     * of 10:00, today 3:00 is past, so tomorrow 3:00 is returned. With days=3 at the same time,
     * the day after tomorrow at 3:00 is returned.
     */
    public static long getStartTime(Context con) {
        int hour = getTimeHour(con);
        int min = getTimeMinute(con);
        int days = getBackupDays(con);
        days--;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, days);
        Calendar now = Calendar.getInstance();
        // At most one day is added here, enough to push a time earlier today into tomorrow.
        if (now.after(cal))
            cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Starts from the stored next-backup time rather than from the hour and minute settings. If
     * that time is in the past, it is advanced by exactly one day and written back with
     * setNextSchedluedBackup, so later reads see the same value.
     */
    public static long getStartTimeForBoot(Context c) {
        long val = getNextScheduledBackup(c);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(val);
        Calendar calNow = Calendar.getInstance();
        if (cal.before(calNow)) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            setNextSchedluedBackup(c, cal.getTimeInMillis());
        }
        return cal.getTimeInMillis();
    }

    /**
     * Only 1 gets the singular form; any other number, such as 3, gives "Every 3 Days".
     */
    public static String getStringRepOfDays(int days) {
        if (days == 1)
            return "Every Day";
        else
            return "Every " + days + " Days";
    }

    /**
     * Follows the device's 12/24-hour setting. In 24-hour mode both parts are zero-padded, so 7:05
     * becomes "07:05". In 12-hour mode only the minute is padded, and an AM or PM suffix is added.
     */
    public static String getStringRepOfTime(Context c, int hour, int min) {
        boolean is24Hour = DateFormat.is24HourFormat(c);
        StringBuilder sb = new StringBuilder();
        if (is24Hour) {
            if (hour < 10)
                sb.append("0" + hour + ":");
            else
                sb.append(hour + ":");
            if (min < 10)
                sb.append("0" + min);
            else
                sb.append(min);
        } else {
            // Hours 12 to 23 are PM; 13 to 23 drop by 12 while 12 stays as is, so 17:30 gives
            // "5:30 PM" and 12:00 gives "12:00 PM".
            if (hour >= 12) {
                if (hour > 12)
                    hour -= 12;
                sb.append(hour + ":");
                if (min < 10)
                    sb.append("0" + min + " PM");
                else
                    sb.append(min + " PM");
            } else {
                // Midnight, hour 0, is shown as 12, so 0:05 gives "12:05 AM".
                if (hour == 0)
                    hour = 12;
                sb.append(hour + ":");
                if (min < 10)
                    sb.append("0" + min + " AM");
                else
                    sb.append(min + " AM");
            }
        }
        return sb.toString();
    }
}
