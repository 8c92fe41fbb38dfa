/*
 * Feeds a fixed array of files to a list view and shows each file's name and its size formatted by
 * Backup.formatBytes.
 */
package com.obnenor.onnandbup.ext;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.onnandbup.R;

import java.io.File;

public class BackupItemAdapter extends BaseAdapter {
    File[] data;

    public BackupItemAdapter(File[] files) {
        this.data = files;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    /**
     * getItem and getItemId return null and 0 for every position, so callers identify a file by
     * its position in data.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        File f = data[position];
        // Reuses a recycled row when one is passed in and inflates backup_list_item only when
        // there is none.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.backup_list_item, null);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(f.getName());
        ((TextView) convertView.findViewById(R.id.size)).setText(Backup.formatBytes(f.length()));
        convertView.setFocusable(false);
        convertView.setFocusableInTouchMode(false);


        return convertView;
    }
}
