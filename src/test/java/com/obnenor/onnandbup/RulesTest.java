/*
 * Checks pure rules that need no host setup, using only Robolectric's application and its
 * preferences. It covers the command lines BackupCommandsFactory builds from mode, type, name type
 * and flags; AutoBackup's first run time, interval and stored next time; the time and day labels;
 * the retention policy, which deletes the oldest backup folder; and the display names of types,
 * modes and name types.
 */
package com.obnenor.onnandbup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.obnenor.onnandbup.ext.BackupCommandsFactory;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.ext.NandroidFile;
import com.obnenor.onnandbup.ext.keys.AutoBackup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

/** The rules the backup jobs rest on: command lines, schedule times, retention and names. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * 86,400,000 ms, held as a long so that multiples of many days do not overflow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Keeps the advanced partitions "bd", the custom name "my name", the path "/sdcard" and the
     * fixed booleans around them, and varies only mode, type, name type and date-in-name.
     */
    private String cmd(int mode, int type, int nameType, boolean dateInName) {
        return BackupCommandsFactory.createCommands("bd", "my name", true, false, mode, type, nameType, "/sdcard",
                false, false, false, dateInName, c);
    }

    @Test
    public void commandLineForEachModeTypeAndName() {
        // As the expectations show, modes 0 to 3 start with -o, --advanced bd, -l and -i. Name
        // type 1 adds --utc, name type 2 adds --phone and name type 0 adds --custom, with the
        // space in "my name" turned into an underscore.
        assertEquals(" -o --utc --storage '/sdcard' -pd -r", cmd(0, 1, 1, false));
        assertEquals(" --advanced bd --phone --storage '/sdcard' -pd -r", cmd(1, 1, 2, false));
        assertEquals(" -l --custom 'my_name' --storage '/sdcard' -pd -r", cmd(2, 1, 0, false));
        assertEquals(" -i --twrp --utc --storage '/sdcard' -me -ce -pd -r", cmd(3, 0, 1, false));
        String display = Build.DISPLAY.replace(' ', '_');
        assertEquals(" -o --custom '" + display + "' --storage '/sdcard' -pd -r", cmd(0, 1, 3, false));
        assertTrue(cmd(0, 1, 3, true).matches(" -o --custom '\\d{4}-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d_\\Q" + display + "\\E' --storage '/sdcard' -pd -r"));
        // The single quote in /it's is closed, escaped and reopened as '\'' for the shell. The
        // three true flags after the path add --exclude-dalvik, --exclude-gmusic and -y, and a
        // null name with name type 1 needs no --custom.
        assertEquals(" -o --utc --storage '/it'\\''s' --exclude-dalvik --exclude-gmusic -y -pd -r",
                BackupCommandsFactory.createCommands(null, null, false, false, 0, 1, 1, "/it's", true, true, true, false, c));
        // createCommandsFromDefault reads the default shared preferences under these exact key
        // spellings. The expected line shows how the stored values turn into options.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("vibrate", false).putInt("KEY_BACKUP_TYPE", 0)
                .putBoolean("KEY_BACKUP_EXCLUDE_DALVKICK1", true).putBoolean("KEY_BACKUP_DISSABLE_MD5", true).commit();
        assertEquals(" -o --twrp --utc --storage '/sdcard' -xd -md -cd -pd -r -nd", BackupCommandsFactory.createCommandsFromDefault(c, null, null));
    }

    @Test
    public void scheduleTimes() {
        // Taken before the schedule is computed, so ahead is measured from a moment no later than
        // the one getStartTime uses.
        Calendar now = Calendar.getInstance();
        AutoBackup.setTimeHour(c, 3);
        AutoBackup.setTimeMinute(c, 30);
        for (int days : new int[]{1, 3}) {
            AutoBackup.setBackupDays(days, c);
            long start = AutoBackup.getStartTime(c);
            long ahead = start - now.getTimeInMillis();
            // The first run lies within the next days × DAY. For 1 day the check reduces to 0 <
            // ahead ≤ 24 h. For 3 days it reduces to 24 h < ahead ≤ 72 h, because (3 − 1) × DAY −
            // DAY is one day.
            assertTrue(days + " days: " + ahead, ahead > (days - 1) * DAY - DAY && ahead <= days * DAY && ahead > 0);
            Calendar s = Calendar.getInstance();
            s.setTimeInMillis(start);
            assertEquals(3, s.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, s.get(Calendar.MINUTE));
        }
        AutoBackup.setBackupDays(25, c);
        // 25 × 86,400,000 = 2,160,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647), so
        // this only passes if the interval is computed in long.
        assertEquals(25 * DAY, AutoBackup.getInterval(c));

        // A stored next time one minute in the past comes back exactly one DAY later, even though
        // backup days is 25. The repeated getStartTimeForBoot call shows that the moved time is
        // stored and not moved again.
        long past = System.currentTimeMillis() - 60000;
        AutoBackup.setNextSchedluedBackup(c, past);
        assertEquals(past + DAY, AutoBackup.getStartTimeForBoot(c));
        assertEquals(past + DAY, AutoBackup.getNextScheduledBackup(c));
        assertEquals(past + DAY, AutoBackup.getStartTimeForBoot(c));
    }

    @Test
    public void timeAndDaysText() {
        // The TIME_12_24 system setting picks the format. "24" gives a zero-padded hour; "12"
        // gives h:mm AM/PM, where hour 0 reads 12 AM and hour 12 reads 12 PM.
        Settings.System.putString(c.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("09:05", AutoBackup.getStringRepOfTime(c, 9, 5));
        Settings.System.putString(c.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals("1:05 PM", AutoBackup.getStringRepOfTime(c, 13, 5));
        assertEquals("12:30 AM", AutoBackup.getStringRepOfTime(c, 0, 30));
        assertEquals("12:10 PM", AutoBackup.getStringRepOfTime(c, 12, 10));
        assertEquals("Every Day", AutoBackup.getStringRepOfDays(1));
        assertEquals("Every 3 Days", AutoBackup.getStringRepOfDays(3));
        // With no schedule stored, the next backup text is "Never".
        assertEquals("Never", AutoBackup.getNextScheduledBackupString(c));
    }

    @Test
    public void retentionRemovesTheOldestBackupAndNamesIt() throws Exception {
        File base = Files.createTempDirectory("backups").toFile();
        // The times are out of name order: b1 at 1,000,000 ms is the oldest, so retention must
        // pick by modification time, not by name or listing order.
        long[] times = {3000000, 1000000, 2000000};
        for (int i = 0; i < 3; i++) {
            File b = new File(base, "b" + i);
            b.mkdir();
            // Each folder holds a boot.img. Together with the plain file added below, this makes
            // listFiles return exactly the three folders.
            Files.write(new File(b, "boot.img").toPath(), new byte[10]);
            b.setLastModified(times[i]);
        }
        new File(base, "not-a-backup").createNewFile();
        List<NandroidFile> backups = NandroidFile.NandroidFileFactory.listFiles(base.getPath());
        assertEquals(3, backups.size());
        // removeOlderEntry deletes the oldest folder from disk and returns its name.
        assertEquals("b1", Keys.BackupRetentionPolicy.removeOlderEntry(backups));
        assertFalse(new File(base, "b1").exists());
        assertTrue(new File(base, "b0").exists() && new File(base, "b2").exists());
        // A directory that does not exist yields an empty list, not null or an exception.
        assertTrue(NandroidFile.NandroidFileFactory.listFiles(new File(base, "missing").getPath()).isEmpty());

        // With nothing stored, the policy reads -1 and enforcement after backup is on until the
        // enforce time is set to 1.
        assertEquals(-1, Keys.BackupRetentionPolicy.getPolicy(c));
        assertTrue(Keys.BackupRetentionPolicy.enforceAfterBackup(c));
        Keys.BackupRetentionPolicy.setEnforceTime(c, 1);
        assertFalse(Keys.BackupRetentionPolicy.enforceAfterBackup(c));
        // 0 means keep all, and the label uses the singular only for 1.
        assertEquals("Keep All Nandroid Backups", Keys.BackupRetentionPolicy.getStringRepresentation(0));
        assertEquals("Keep 1 Nandroid Backup", Keys.BackupRetentionPolicy.getStringRepresentation(1));
        assertEquals("Keep 4 Nandroid Backups", Keys.BackupRetentionPolicy.getStringRepresentation(4));
    }

    @Test
    public void namesOfTypesModesAndNameTypes() {
        assertEquals("Custom Name", Keys.BackupNameType.getStringName(0));
        assertEquals("UTC Time", Keys.BackupNameType.getStringName(1));
        assertEquals("Phone Time", Keys.BackupNameType.getStringName(2));
        assertEquals("Build ID", Keys.BackupNameType.getStringName(3));
        assertEquals("TWRP", Keys.BackupType.getStringName(0));
        assertEquals("Clockworkmod", Keys.BackupType.getStringName(1));
        // The mode names must match BackupModeListAdapter's names array index for index, for modes
        // 0 to 3.
        for (int m = 0; m < 4; m++)
            assertEquals(new com.obnenor.onnandbup.adapter.BackupModeListAdapter(1, c).names[m], Keys.BackupMode.getName(m));
        // The UTC name has the form yyyy-MM-dd.HH.mm.ss, for example 2024-01-31.13.05.09.
        assertTrue(Keys.BackupNameType.getTimeUTC().matches("\\d{4}-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d"));
    }
}
