/*
 * Appends timestamped text lines or exception stack traces to a private file in the app's internal
 * storage, reads the whole file back as one string, and checks whether that file exists. Every
 * write opens the file in append mode and closes it at once, so entries build up across calls
 * until the file is removed. Write failures are only printed and sent to logcat, never thrown to
 * the caller.
 */
package com.obnenor.onnandbup.ext;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class AppLogger {
	/**
	 * File name shared by both writers, the reader and logExists; all of them resolve it inside
	 * the app's files directory.
	 */
	public static final String log = "debug.log";

	public static void log(Context c, String s) {
		try {
			String debug = new Date().toLocaleString() + ": " + s + "\n";
			FileOutputStream fos = c.openFileOutput(log, Context.MODE_PRIVATE
					| Context.MODE_APPEND);
			fos.write(debug.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}
	}

	public static String readLog(Context c) {
		try {
			FileInputStream fin = c.openFileInput(log);
			BufferedReader br = new BufferedReader(new InputStreamReader(fin));
			String s;
			StringBuilder sb = new StringBuilder();
			// readLine strips line endings, so each line gets a newline back and non-empty output
			// always ends with one.
			while ((s = br.readLine()) != null) {
				sb.append(s + "\n");
			}
			br.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "No debug.log data";
		}
	}

	public static void log(Context c, Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		try {
			String debug = new Date().toLocaleString() + ":" + "\n";

			FileOutputStream fos = c.openFileOutput(log,
					Context.MODE_PRIVATE
							| Context.MODE_APPEND);
			fos.write(debug.getBytes());
			fos.write(sw.toString().getBytes());
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("zzz", String.valueOf(ex.getLocalizedMessage()));
		}
	}

	public static boolean logExists(Context c) {
		return (new File(c.getFilesDir(), log)).exists();
	}
}
