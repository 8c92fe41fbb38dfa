/*
 * Builds the main screen under Robolectric and turns its row texts and navigation list into plain
 * text. It prints that text and checks it, then clicks Custom Backup and checks the class that
 * Host.nextActivity() names.
 */
package com.obnenor.onnandbup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the main screen with its rows and navigation list. The README's start command runs this
 * test, which prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsRowsAndNavigation() throws Exception {
        // The preference must be written before setup() runs the activity's creation, or the
        // activity would be built without it.
        PreferenceManager.getDefaultSharedPreferences(Host.phone()).edit().putBoolean("KEY_INIT_DEFAULT_SETTINGS8", false).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder screen = new StringBuilder(a.getTitle() + "\n");
        ViewGroup root = (ViewGroup) a.findViewById(R.id.root);
        // Only the first two children of each row group are read; getChildAt gives null past the
        // end, which instanceof rejects, so a one-child row still works.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof ViewGroup)
                for (View v : new View[]{((ViewGroup) root.getChildAt(i)).getChildAt(0), ((ViewGroup) root.getChildAt(i)).getChildAt(1)})
                    if (v instanceof TextView)
                        screen.append("  ").append(((TextView) v).getText()).append("\n");
        ListView nav = (ListView) a.findViewById(R.id.nav);
        screen.append("Navigation:\n");
        // Passing null as convertView makes the adapter build every row afresh rather than recycle
        // one.
        for (int i = 0; i < nav.getAdapter().getCount(); i++)
            screen.append("  ").append(((TextView) nav.getAdapter().getView(i, null, nav).findViewById(R.id.txt)).getText()).append("\n");
        System.out.print(screen);

        // The match is exact down to line breaks, for example "Redownload\nPatch", whose label
        // itself holds a line break.
        assertTrue(screen.toString(), screen.toString().contains("Quick Backup\n  Custom Backup\n  Scheduled Backup\n  Last: Never  Next: Never"));
        assertTrue(screen.toString().contains("Navigation:\n  Settings\n  Change Log\n  Redownload\nPatch\n  Nandroid Manager\n  Tasker Support"));
        a.findViewById(R.id.custom_backup).performClick();
        assertEquals(CustomBackupActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
    }
}
