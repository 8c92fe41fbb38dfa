/*
 * Supplies the five fixed entries of a navigation list, each an icon and a one-line title in a
 * font the caller provides. The public constants are the row positions, and getIcon and getTitle
 * switch on them to choose each row's resources. Titles come from string resources, except the
 * patch entry, which uses a literal two-line text. Rows carry no item objects or ids, so callers
 * identify a tapped entry by comparing its position with these constants.
 */
package com.obnenor.onnandbup.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnenor.onnandbup.R;

public class MainListNavigationAdapter extends BaseAdapter {

    /**
     * Each constant is a row position. getCount returns 5, which covers exactly positions 0 to 4.
     */
    public static final int settings = 0;
    public static final int change_log = 1;
    public static final int patch = 2;
    public static final int nand_man = 3;
    public static final int tasker = 4;

    private Typeface fnt;

    /**
     * This typeface is applied on every bind, not only when a row is inflated.
     */
    public MainListNavigationAdapter(Typeface font) {
        this.fnt = font;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private int getIcon(int pos) {
        // A position without a case returns resource id 0.
        int ret = 0;
        switch (pos) {
            case settings:
                ret = R.drawable.ic_action_settings;
                break;
            case change_log:
                ret = R.drawable.ic_action_info;
                break;
            case patch:
                ret = R.drawable.ic_action_android;
                break;
            case nand_man:
                ret = R.drawable.nandroid_man;
                break;
            case tasker:
                ret = R.drawable.ic_launcher_takser;
                break;
        }
        return ret;
    }

    private String getTitle(int pos, Context c) {
        // The Context comes from the list's parent view. Positions without a case produce an empty
        // title.
        String ret = "";
        switch (pos) {
            case settings:
                ret = c.getString(R.string.settings);
                break;
            case change_log:
                ret = c.getString(R.string.change_log);
                break;
            case patch:
                // The embedded newline splits this title across two lines in the single-line
                // layout's text view.
                ret = "Redownload\nPatch";
                break;
            case nand_man:
                ret = c.getString(R.string.nandroid_manager);
                break;
            case tasker:
                ret = c.getString(R.string.takser_support);
                break;
        }
        return ret;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled row is reused. Its text, font and icon are all set again below, so no state
        // from an earlier row remains.
        if (v == null) {
            LayoutInflater infalter = LayoutInflater.from(parent.getContext());
            v = infalter.inflate(R.layout.nav_single_line, null);
        }
        ((TextView) v.findViewById(R.id.txt)).setText(getTitle(position,
                parent.getContext()));
        ((TextView) v.findViewById(R.id.txt)).setTypeface(fnt);
        ((ImageView) v.findViewById(R.id.imageView1)).setImageResource(getIcon(position));
        return v;
    }

}
