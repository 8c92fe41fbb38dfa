/*
 * Builds the argument string for the onandroid backup script, either from explicit parameters or
 * from values stored in the default shared preferences, and summarizes those stored defaults for
 * display. Each private helper returns one fragment that starts with a space, so the public
 * builders only concatenate them in a fixed order: mode, format, name, storage location, optional
 * flags, then the always-present -pd and -r and an optional -nd. Keys and fallback defaults must
 * match across the summary, needExtraData and createCommandsFromDefault, since all three read the
 * same entries.
 */
package com.obnenor.onnandbup.ext;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obnenor.onnandbup.R;

public class BackupCommandsFactory {


    /**
     * True when the default command needs more input from the user: mode 1 needs a partition list
     * and name type 0 needs a custom name, which are exactly the values getMode and getName
     * consume.
     */
    public static boolean needExtraData(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        int name_type = sp.getInt("BACKUP_NAME_TYPE", 1);
        int backup_type = sp.getInt("KEY_BACKUP_MODE", 0);

        return (backup_type == 1 || name_type == 0);
    }

    /**
     * One line per setting; the compression and MD5 lines appear only for type 0, the same type
     * for which the builders add those switches.
     */
    public static String getSummaryOfDefaltCommand(Context c) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        int type = sp.getInt("KEY_BACKUP_TYPE", 1);
        StringBuilder sb = new StringBuilder();
        sb.append(c.getString(R.string.backup_type) + ": " +
                Keys.BackupMode.getName(sp.getInt("KEY_BACKUP_MODE", 0)) + " " +
                Keys.BackupType.getStringName(type) + "\n");

        sb.append(c.getString(R.string.save_location) + ": " +
                sp.getString("KEY_SAVE_LOCATION1", "/sdcard") + "\n");

        sb.append(c.getString(R.string.title_backup_name) + ": " +
                Keys.BackupNameType.getStringName(sp.getInt("BACKUP_NAME_TYPE", 1)) + "\n");

        if (type == 0) {
            sb.append(c.getString(R.string.compress_bk) + ": " +
                    sp.getBoolean("KEY_BACKUP_USE_COMPRESSION", false) + "\n");
            sb.append(c.getString(R.string.disable_md5_gen) + ": "
                    + sp.getBoolean("KEY_BACKUP_DISSABLE_MD5", false));
        }


        return sb.toString();
    }

    /**
     * With mode 0, type 1, name type 1, location /sdcard and no extras, the result begins " -o
     * --utc --storage '/sdcard' -pd -r", because type 1 adds no fragment and the MD5 and
     * compression switches are only added for type 0.
     */
    public static String createCommands(String parts,
                                        String cname,
                                        boolean compress,
                                        boolean dissableMD5,
                                        int backup_mode,
                                        int backup_type,
                                        int backup_name_type,
                                        String save_location,
                                        boolean ex_gm,
                                        boolean ex_dc,
                                        boolean yaffs,
                                        boolean useTimeDateInName,
                                        Context c) {

        StringBuilder sb = new StringBuilder();

        sb.append(getMode(backup_mode, parts));

        sb.append(backupType(backup_type));

        sb.append(getName(backup_name_type, cname, useTimeDateInName));

        sb.append(getLocation(save_location));

        if (backup_type == 0) {
            sb.append(disableMD5(dissableMD5));

            sb.append(compressBackup(compress));
        }

        if (ex_dc) {
            sb.append(" --exclude-dalvik");
        }

        if (ex_gm) {
            sb.append(" --exclude-gmusic");
        }

        if (yaffs) {
            sb.append(" -y");
        }

        sb.append(" -pd");

        sb.append(" -r");

        if (!Keys.getVibrateOnComplete(c)) {
            sb.append(" -nd");
        }

        return sb.toString();
    }

    /**
     * Same assembly as createCommands, but every choice is read from preferences and parts and
     * cname matter only for mode 1 or name type 0; the exclusions use -xd and -xg and come before
     * the type 0 MD5 and compression switches.
     */
    public static String createCommandsFromDefault(Context c, String parts, String cname) {


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);

        StringBuilder sb = new StringBuilder();

        sb.append(getMode(sp.getInt("KEY_BACKUP_MODE", 0), parts));

        sb.append(backupType(sp.getInt("KEY_BACKUP_TYPE", 1)));

        sb.append(getName(sp.getInt("BACKUP_NAME_TYPE", 1), cname, Keys.BackupNameType.getUseDateTimeForBuildIDName(c)));

        sb.append(getLocation(sp.getString("KEY_SAVE_LOCATION1", "/sdcard")));

        if (sp.getBoolean("KEY_BACKUP_EXCLUDE_DALVKICK1", false)) {
            sb.append(" -xd");
        }

        if (sp.getBoolean("KEY_BACKUP_ECLUDE_GM1", false)) {
            sb.append(" -xg");
        }

        if (sp.getBoolean("KEY_USE_YAFFS_OVERRIDE", false)) {
            sb.append(" -y");
        }

        if (sp.getInt("KEY_BACKUP_TYPE", 1) == 0) {

            sb.append(disableMD5(sp.getBoolean("KEY_BACKUP_DISSABLE_MD5", false)));

            sb.append(compressBackup(sp.getBoolean("KEY_BACKUP_USE_COMPRESSION", false)));
        }

        sb.append(" -pd");

        sb.append(" -r");

        if (!Keys.getVibrateOnComplete(c)) {
            sb.append(" -nd");
        }

        return sb.toString();
    }

     /**
      * Maps a disabled MD5 setting to -md and an enabled one to -me; compressBackup below maps
      * true to -ce and false to -cd.
      */
     private static String disableMD5(boolean fromPref) {
        return fromPref ? " -md" : " -me";
    }

     private static String compressBackup(boolean fromPref) {
        return fromPref ? " -ce" : " -cd";
    }

     private static String getLocation(String path) {
        return " --storage " + shellQuote(path);
    }

     /**
      * Wraps the value in single quotes and turns each embedded quote into close, escaped quote,
      * reopen, so it's becomes 'it'\''s' and stays one shell argument.
      */
     private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

     /**
      * Type 0 uses the custom name with spaces turned into underscores, 2 selects --phone, 3
      * builds a name from Build.DISPLAY, with the UTC time and an underscore in front when
      * requested, and 1 or any unknown value gives --utc.
      */
     private static String getName(int name_type, String cname, boolean useDateTimeName) {
        switch (name_type) {
            case 0:
                return " --custom " + shellQuote(cname.replace(" ", "_"));
            case 1:
                return " --utc";
            case 2:
                return " --phone";
            case 3:
                return useDateTimeName ? " --custom " + shellQuote(Keys.BackupNameType.getTimeUTC() + "_" + Build.DISPLAY.replace(' ', '_')) : " --custom " + shellQuote(Build.DISPLAY.replace(' ', '_'));
            default:
                return " --utc";
        }
    }

     /**
      * Mode 1 appends parts unquoted, so it can carry several space-separated words; unknown modes
      * fall back to -o, the same as mode 0.
      */
     private static String getMode(int mode, String parts) {
        switch (mode) {
            case 0:
                return " -o";
            case 1:
                return " --advanced " + parts;
            case 2:
                return " -l";
            case 3:
                return " -i";
            default:
                return " -o";
        }
    }

     /**
      * Only type 0 adds --twrp; every other type adds nothing to the command.
      */
     private static String backupType(int fromPref) {
        return fromPref == 0 ? " --twrp" : "";
    }
}
