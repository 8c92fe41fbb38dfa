/*
 * Shows a multi-choice list of partitions and passes the picked ones to a ChooseListener when OK
 * is pressed. Each entry starts with a letter and a colon. The click handler turns a checked entry
 * into a StringPair in selected and removes it again when the entry is unchecked. selected is
 * created once per instance and show() neither clears it nor pre-checks items, so a reused
 * instance keeps earlier picks while every box appears unchecked.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.ext.StringPair;

import java.util.ArrayList;
import java.util.List;

public class PartitionChooserDialog {
	private List<StringPair> selected;

	public PartitionChooserDialog() {
		selected = new ArrayList<StringPair>();
	}

	public void show(Context c, final ChooseListener l) {
		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(R.string.title_sele_parts);
		final List<CharSequence> d = new ArrayList<CharSequence>();
		d.add("m: mmcblk0_start (for Acer devices)");
		d.add("b: boot");
		d.add("r: recovery");
		d.add("w: wimax (for Samsung devices)");
		d.add("l: appslog (for HTC and Sony (Ericsson) devices)");
		d.add("s: system");
		d.add("d: data");
		d.add("c: cache");
		d.add("t: datadata (for some Samsung devices)");
		d.add("e: efs (for Samsung devices)");
		d.add("o: preload (for Samsung devices)");
		d.add("u: .cust_backup (for Huawei devices)");
		d.add("f: flexrom (for Acer devices)");
		d.add("h: custpack (for Alcatel devices)");
		d.add("i: mobile_info (for Alcatel devices)");
		d.add("p: boot (for HP Touchpad)");
		d.add("i: (cp)uid (for Acer devices)");
		d.add("a: android_secure");
		d.add("x: sd-ext");

		b.setMultiChoiceItems(d.toArray(new CharSequence[d.size()]), null,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// Splitting on spaces gives the letter and the first word: "l: appslog
						// (for ..." yields value l and name appslog, and "i: (cp)uid ..." yields
						// value i and name (cp)uid.
						String[] ss = d.get(which).toString().split(" ");
						if (!isChecked) {
							// Removal matches only the letter, ignoring case, and stops at the
							// first match. Two entries use i, so unchecking either one removes
							// whichever i pair was added first.
							for (int i = 0; i < selected.size(); i++) {
								StringPair p = selected.get(i);
								if (p.value.equalsIgnoreCase(ss[0].replace(":",
										""))) {
									selected.remove(i);
									break;
								}
							}

						} else {
							StringPair p = new StringPair();
							p.name = ss[1];
							p.value = ss[0].replace(":", "");
							selected.add(p);
						}

					}
				});

		b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The listener receives the dialog's own list, in the order the items were
				// checked.
				l.onChoose(selected);
			}
		});
		b.setNegativeButton(R.string.button_cancel, null);
		b.show();
	}

	public interface ChooseListener {
		public void onChoose(List<StringPair> parts);
	}
}
