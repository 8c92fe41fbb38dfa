/*
 * Shows two swipeable pages whose tabs stay in sync with the action bar: configured upload
 * services and past uploads. Each page is a list fragment that owns an adapter; the adapter opens
 * its database and holds a Cursor from construction until the fragment's onDestroy closes both. On
 * the services page, tapping a row opens the FTP or Google Drive settings screen with that row's
 * dbid, and the menu lets the user pick a new service type. The list re-queries whenever a
 * settings screen returns. On the history page, tapping a row passes that row's log text to
 * UploadBackupErrorActivity.
 */
package com.obnenor.onnandbup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.onnandbup.database.UploadHistoryDatabase;
import com.obnenor.onnandbup.database.UploadServiceDatabase;
import com.obnenor.onnandbup.ext.Keys;

import java.util.Date;
import java.util.Locale;

public class UploadBackupManageActivity extends ActionBarActivity implements
        ActionBar.TabListener {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_backup_manage);
        // Declared final so the page-change listener below can reach it. Tab navigation mode is
        // set before any tab is added.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping to a page selects the matching tab, and selecting a tab moves the pager in
        // onTabSelected, so the two stay in step either way.
        mViewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                });

        // Adds one tab per page, in page order, so a tab's position always equals its page index;
        // onTabSelected depends on this.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar
                    .newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
            FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab,
            FragmentTransaction fragmentTransaction) {
    }

    /**
     * Builds the two pages by position. FragmentPagerAdapter asks getItem for a position only when
     * the fragment manager holds no fragment for it yet. Since getCount is 2, only positions 0 and
     * 1 are requested.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            switch (position) {
                case 0:
                    f = OnlineServiceFragment.getInstace();
                    break;
                case 1:
                    f = new UploadHistoryFragment();
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased using the device's default locale, so the tab text follows
            // that locale's casing rules.
            Locale l = Locale.getDefault();
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.title_section1).toUpperCase(l);
                    break;
                case 1:
                    title = getString(R.string.title_section2).toUpperCase(l);
                    break;
            }
            return title;
        }
    }

    /**
     * Lists the saved upload services and starts their settings screens for editing or adding.
     */
    public static class OnlineServiceFragment extends ListFragment {

        /**
         * Created in onCreate and closed in onDestroy; it holds an open database and Cursor for
         * the fragment's whole life.
         */
        private UploadServiceAdapter adp;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this call the fragment's onCreateOptionsMenu is never invoked, and the add
            // button does not appear.
            setHasOptionsMenu(true);
            adp = new UploadServiceAdapter(getActivity());
            setListAdapter(adp);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // The id R.id.item1 is the value matched in onOptionsItemSelected.
            MenuItem itm = menu.add(0, R.id.item1, 0, "Add Upload Service");
            itm.setIcon(R.drawable.ic_action_add);
            MenuItemCompat.setShowAsAction(itm,
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setEmptyText("No upload services added!");
        }

        /**
         * The row's stored type code picks the settings screen, and the "id" extra carries its
         * dbid so that screen edits the existing entry. A type other than 0 or 1 leaves the click
         * with no effect.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Intent i = null;
            switch (adp.getType(position)) {
                case 0: // FTP
                    i = new Intent(getActivity(), FTPStorageSettingsActivity.class);
                    i.putExtra("id", adp.getId(position));
                    startActivityForResult(i, 0);
                    break;
                case 1: // Google Drive
                    i = new Intent(getActivity(), GoogleDriveSettingsActivity.class);
                    i.putExtra("id", adp.getId(position));
                    startActivityForResult(i, 0);
                    break;
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item1:
                    // The dialog lists Keys.Online.service_names. The chosen index is treated as
                    // the same type code the adapter reads, e.g. 0 opens the FTP settings. No "id"
                    // extra is sent, which tells an add apart from an edit.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Upload Service")
                            .setItems(Keys.Online.service_names,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            Intent i = null;
                                            switch (which) {
                                                case 0: // FTP
                                                    i = new Intent(getActivity(),
                                                            FTPStorageSettingsActivity.class);
                                                    startActivityForResult(i, 0);
                                                    break;
                                                case 1: // Google Drive
                                                    i = new Intent(getActivity(),
                                                            GoogleDriveSettingsActivity.class);
                                                    startActivityForResult(i, 0);
                                                    break;
                                            }
                                        }
                                    }).show();
                    break;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Runs for every returning settings screen, both the add and the edit path and
            // including cancels. requestCode and resultCode are ignored, so the list is always
            // re-read.
            adp.update();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (adp != null) {
                adp.close();
            }
        }

        /**
         * Returns a new fragment each time, with no arguments set.
         */
        public static Fragment getInstace() {
            Fragment f = new OnlineServiceFragment();
            return f;
        }

    }

    /**
     * Adapts the services Cursor to list rows. Each read first moves the cursor to the requested
     * position. getItem and getItemId return placeholders, so callers use getType and getId
     * instead.
     */
    private static class UploadServiceAdapter extends BaseAdapter {

        private UploadServiceDatabase db;
        private Cursor data;

        /**
         * The database is opened before getServices is queried, and it stays open until close().
         */
        public UploadServiceAdapter(Context c) {
            db = new UploadServiceDatabase(c);
            db.open();
            data = db.getServices();
        }

        /**
         * The Cursor is closed before the database it came from. After this call the adapter must
         * not be bound or queried again.
         */
        public void close() {
            data.close();
            db.close();
        }

        /**
         * The old Cursor is closed before it is replaced. notifyDataSetChanged then makes the list
         * redraw with the new row count.
         */
        public void update() {
            data.close();
            data = db.getServices();
            notifyDataSetChanged();
        }

        /**
         * pos must be within 0 to getCount()-1. The column index is looked up by name on every
         * call.
         */
        public int getType(int pos) {
            data.moveToPosition(pos);
            return data.getInt(data.getColumnIndex("type"));
        }

        public int getId(int position) {
            data.moveToPosition(position);
            // Reads the "dbid" column, not the list's id argument, which getItemId always reports
            // as 0.
            return data.getInt(data.getColumnIndex("dbid"));
        }

        @Override
        public int getCount() {
            return data.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row is reused as is. A new row is inflated with no parent, so the list
            // lays it out.
            if (v == null) {
                LayoutInflater infalter
                        = LayoutInflater.from(parent.getContext());
                v = infalter.inflate(R.layout.list_item_upload_service, null);
            }
            data.moveToPosition(position);
            // The type is used directly as an index into service_names, so a stored type outside
            // that array's range would throw.
            int type = data.getInt(data.getColumnIndex("type"));
            ((TextView) v.findViewById(R.id.textView1))
                    .setText(Keys.Online.service_names[type]);
            ((TextView) v.findViewById(R.id.textView2))
                    .setText(data.getString(data.getColumnIndex("extra1")));
            // For an unknown type the image is not set, so a recycled row keeps whatever icon it
            // showed before.
            switch (type) {
                case 0: // FTP
                    ((ImageView) v.findViewById(R.id.imageView1))
                            .setImageResource(R.drawable.ic_ftp);
                    break;
                case 1: // Google Drive
                    ((ImageView) v.findViewById(R.id.imageView1))
                            .setImageResource(R.drawable.ic_google_dirve);
                    break;
                default:
                    break;
            }
            return v;
        }
    }

    /**
     * Lists past uploads. It adds no menu items and never re-queries its adapter while it exists.
     */
    public static class UploadHistoryFragment extends ListFragment {

        private UploadHistoryAdapter adp;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            adp = new UploadHistoryAdapter(this.getActivity());
            setListAdapter(adp);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setEmptyText("No uploads in history!");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (adp != null) {
                adp.close();
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The tapped row's "log" column text is passed as the "data" extra.
            Intent i = new Intent(getActivity(), UploadBackupErrorActivity.class);
            i.putExtra("data", adp.getData(position));
            startActivity(i);
        }

    }

    /**
     * Adapts the upload history Cursor to list rows. It opens the database and queries once in its
     * constructor, and it has no update method, so rows added later appear only when a new adapter
     * is built.
     */
    private static class UploadHistoryAdapter extends BaseAdapter {

        private UploadHistoryDatabase db;
        private Cursor data;

        public UploadHistoryAdapter(Context c) {
            db = new UploadHistoryDatabase(c);
            db.open();
            data = db.getData();
        }

        public void close() {
            data.close();
            db.close();
        }

        @Override
        public int getCount() {
            return data.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public String getData(int position) {
            data.moveToPosition(position);
            // Moves the cursor to the position and returns that row's "log" string.
            return data.getString(data.getColumnIndex("log"));
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                LayoutInflater infalter
                        = LayoutInflater.from(parent.getContext());
                v = infalter.inflate(R.layout.list_item_upload_history, null);
            }
            data.moveToPosition(position);
            // "service" holds the same 0/1 type codes used by the services list, and it picks the
            // icon below.
            int type = data.getInt(data.getColumnIndex("service"));
            ((TextView) v.findViewById(R.id.textView1))
                    .setText(data.getString(data.getColumnIndex("name")));
            ((TextView) v.findViewById(R.id.textView2))
                    .setText(new Date(data.getLong(data.getColumnIndex("date")))
                            .toLocaleString());
            // Unknown service codes leave the image untouched, so a recycled row may show the
            // previous row's icon.
            switch (type) {
                case 0: // FTP
                    ((ImageView) v.findViewById(R.id.imageView1))
                            .setImageResource(R.drawable.ic_ftp);
                    break;
                case 1: // Google Drive
                    ((ImageView) v.findViewById(R.id.imageView1))
                            .setImageResource(R.drawable.ic_google_dirve);
                    break;
                default:
                    break;
            }

            return v;
        }
    }

}
