/*
 * List adapter over the subdirectories of one directory, used to browse folders. The constructor
 * lists the directory directly when it is readable and otherwise through a root shell, keeps only
 * directories, sorts them by name ignoring case, and puts the parent directory first unless the
 * path is the root. getView labels that first row specially, and callers read rows through getFile
 * because getItem and getItemId return fixed values.
 */
package com.obnenor.onnandbup.dirchooser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.onnandbup.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirAdapter extends BaseAdapter {

	private List<File> data = new ArrayList<File>();
	private File cPath;
	private boolean hasParent = false;

	public DirAdapter(File path) {

		cPath = path;

		File[] files;
		if (cPath.canRead())
			files = cPath.listFiles();
		else
			files = listFileSU();

		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					data.add(f);

		Collections.sort(data, new Comparator<File>() {

			@Override
			public int compare(File f1, File f2) {
				return f1.getName().toLowerCase()
						.compareTo(f2.getName().toLowerCase());
			}
		});

		// The parent is inserted after sorting so it stays at index 0, and hasParent tells getView
		// to label that row.
		if (!path.getAbsolutePath().equalsIgnoreCase("/")) {
			data.add(0, cPath.getParentFile());
			hasParent = true;
		}

	}

	private File[] listFileSU() {
		List<File> data = new ArrayList<File>();
		try {

			String pathtoBb = "busybox";

			// single-quote the path for the root shell, leaving the glob outside the quotes
			String quotedPath = "'"
					+ cPath.getAbsolutePath().replace("'", "'\\''") + "'";

			String[] cmd = { "su", "-c",
					pathtoBb + " ls -1dp " + quotedPath + "/*" };

			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			String line;
			while ((line = reader.readLine()) != null) {
				if (line.endsWith("/"))
					data.add(new File(line));
			}

			reader.close();
			process.destroy();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return data.toArray(new File[data.size()]);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	public String getCurrentDir() {
		return cPath.getAbsolutePath();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	public File getFile(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		File f = data.get(position);

		View v;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			v = inflater.inflate(R.layout.backup_list_item, null);
		} else
			v = convertView;

		if (position == 0 && hasParent)
			((TextView) v.findViewById(R.id.name))
					.setText("<Parent Directory>");
		else
			((TextView) v.findViewById(R.id.name)).setText(f.getName());

		((TextView) v.findViewById(R.id.size)).setText(f.getAbsolutePath());

		v.setFocusable(false);
		v.setFocusableInTouchMode(false);

		return v;
	}

}
