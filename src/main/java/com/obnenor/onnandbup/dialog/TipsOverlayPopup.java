/*
 * Full-screen, cancelable dialog that shows a tips layout and closes when its button1 view is
 * tapped. The single-layout constructor sets the content, stretches the window, wires the close
 * button, applies a light Roboto typeface to the text views under the view with id root, and then
 * calls the init hook, which subclasses can override. The array constructor only sets a pager
 * layout.
 */
package com.obnenor.onnandbup.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obnenor.onnandbup.R;

import java.util.ArrayList;
import java.util.List;

public class TipsOverlayPopup extends Dialog implements View.OnClickListener {

	public TipsOverlayPopup(Context context, int layout) {
		super(context);
		setCancelable(true);
		setContentView(layout);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		findViewById(R.id.button1).setOnClickListener(this);
		setFont();

		init();
	}

	public TipsOverlayPopup(Context context, int[] layouts) {
		super(context);
		setCancelable(true);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(R.layout.view_pager);

	}

	private void setFont() {
		// The typeface is loaded from the app's assets; the walk starts at the view with id root,
		// so views outside it keep their font.
		Typeface font_light = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/Roboto-Light.ttf");

		List<View> vws = getAllChildren(findViewById(R.id.root));
		for (View v : vws) {
			if (v instanceof TextView)
				((TextView) v).setTypeface(font_light);
			else if (v instanceof Button)
				((Button) v).setTypeface(font_light);

		}
	}

	private ArrayList<View> getAllChildren(View v) {

		if (v instanceof ViewGroup) {
			ArrayList<View> result = new ArrayList<View>();
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {

				View child = vg.getChildAt(i);

				ArrayList<View> viewArrayList = new ArrayList<View>();
				viewArrayList.add(v);
				viewArrayList.addAll(getAllChildren(child));

				result.addAll(viewArrayList);
			}
			return result;
		} else {
			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			return viewArrayList;
		}
	}

	/**
	 * Empty hook called at the end of the single-layout constructor, after the content and fonts
	 * are set.
	 */
	protected void init() {

	}

	@Override
	public void onClick(View arg0) {
		dismiss();

	}

}
