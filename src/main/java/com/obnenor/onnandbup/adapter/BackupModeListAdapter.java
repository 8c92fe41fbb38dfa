/*
 * Lists backup modes as a title line and a description line, both drawn in the Roboto Light font
 * from the app's assets. The mode value passed to the constructor decides how many rows show. Mode
 * 0 shows only normal and selective, and any other value shows all four (normal, selective, split,
 * incremental). Rows are built by position, and names and getDescription use the same index order.
 */
package com.obnenor.onnandbup.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.onnandbup.R;

public class BackupModeListAdapter extends BaseAdapter {

    /**
     * Indexes 0 to 3 match the description cases in getDescription, so a row's title and text
     * refer to the same mode.
     */
    public String[] names;
    private int type;
    private Typeface font_light;
    private Context c;

    public BackupModeListAdapter(int m, Context c) {
        this.type = m;
        // The font is loaded once per adapter. It is applied only when a row is first inflated,
        // since a recycled row already carries it.
        font_light = Typeface.createFromAsset(c.getAssets(),
                "fonts/Roboto-Light.ttf");
        this.c = c;
        names = new String[4];
        names[0] = c.getString(R.string.str_bk_mode_normal);
        names[1] = c.getString(R.string.str_bk_mode_selective);
        names[2] = c.getString(R.string.str_bk_mode_split);
        names[3] = c.getString(R.string.str_bk_mode_incremental);
    }

    @Override
    public int getCount() {
        // Example: with type 0 the list shows 2 rows (normal, selective); with type 1, or any
        // other value, it shows 4.
        int count = 4;
        switch (type) {
            case 0:
                count = 2;
                break;
        }
        return count;
    }

    private String getDescription(int pos) {
        // Any position outside 0 to 3 gives an empty description.
        String ret = "";
        switch (pos) {
            case 0: // normal
                ret = c.getString(R.string.str_des_bk_mode_normal);
                break;
            case 1: // selective
                ret = c.getString(R.string.str_des_bk_mode_selective);
                break;
            case 2: // split
                ret = c.getString(R.string.str_des_bk_mode_split);
                break;
            case 3: // incremental
                ret = c.getString(R.string.str_des_bk_mode_incremental);
                break;
        }
        return ret;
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
        if (v == null) {
            LayoutInflater infalter = LayoutInflater.from(parent.getContext());
            v = infalter.inflate(R.layout.list_item_title_description, null);
            ((TextView) v.findViewById(R.id.title)).setTypeface(font_light);
            ((TextView) v.findViewById(R.id.des)).setTypeface(font_light);
        }
        ((TextView) v.findViewById(R.id.title)).setText(names[position]);
        ((TextView) v.findViewById(R.id.des)).setText(getDescription(position));
        return v;
    }

}
