/*
 * Full-screen directory picker that starts at /mnt and reports the chosen path to a DirListener.
 * Tapping a row replaces the adapter with a new DirAdapter for that directory, so the parent row
 * and the current-directory label follow along. button1 hands the adapter's current directory to
 * the listener and closes; button2 closes without a callback.
 */
package com.obnenor.onnandbup.dirchooser;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.onnandbup.R;

import java.io.File;

public class DirChooserDialog extends Dialog implements View.OnClickListener {

	private DirListener listener;
	private DirAdapter adp;

	public interface DirListener {
		public void onSelect(String path);
	}

	public DirChooserDialog(Context context, DirListener listener) {
		super(context);
		setContentView(R.layout.dialog_dir_chooser);
		this.listener = listener;

		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);

		adp = new DirAdapter(new File("/mnt"));
		((ListView) findViewById(R.id.listView1)).setAdapter(adp);
		((ListView) findViewById(R.id.listView1))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						File f = adp.getFile(position);
						// A fresh adapter is built at every step and rereads the directory each
						// time; adp must be reassigned here because onClick reads the current
						// directory from it.
						adp = new DirAdapter(f);
						((ListView) findViewById(R.id.listView1))
								.setAdapter(adp);
						((TextView) findViewById(R.id.txt))
								.setText("Current Directory: "
										+ f.getAbsolutePath());
					}
				});

		((TextView) findViewById(R.id.txt)).setText("Current Directory: "
				+ adp.getCurrentDir());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			listener.onSelect(adp.getCurrentDir());
			dismiss();
			break;

		case R.id.button2:
			dismiss();
			break;
		}
	}
}
