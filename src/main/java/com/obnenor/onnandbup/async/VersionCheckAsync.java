/*
 * Checks whether a newer onandroid script is published, records when the check ran, and offers to
 * download the new version. doInBackground reads one version number and the change log over the
 * network, then compares the number with the value stored under key_script_version. onPostExecute
 * shows a new-version dialog, whose Yes button starts DownlaodAndInstallAsync with the same
 * listener, or a no-update dialog that calls listener.onInstall(false). The static getVersion and
 * getVersion2 read the installed script's version locally, through a root shell and by running the
 * script directly.
 */
package com.obnenor.onnandbup.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.ext.AppLogger;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class VersionCheckAsync extends AsyncTask<Void, Void, Boolean> {

    private ProgressDialog progressDialog;
    private Context context;
    private DownlaodAndInstallAsync.InstallListener listener;
    /**
     * Replaced in doInBackground by the downloaded change log, or by "No change log" on failure;
     * shown by the view-change-log button.
     */
    private String changes = "No Change log available.";

    public VersionCheckAsync(Context context, DownlaodAndInstallAsync.InstallListener listener) {
        this.context = context;
        this.listener = listener;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(R.string.title_version_check);
        progressDialog.setMessage(context.getResources().getString(R.string.msg_version_check));
    }

    /**
     * Returns the number after "=" on the script's version= line, with quotes and "beta" removed;
     * for example, version="1.5beta" gives 1.5. Returns 0.0 when the command printed nothing, -2.0
     * when the output reports a missing file, and -1.0 on any shell or parse error.
     */
    public static double getVersion() {
        StringBuilder sb = new StringBuilder();
        Command command = new Command(0, "busybox cat /data/data/com.obnenor.onnandbup/files/onandroid | busybox grep version=") {
            @Override
            public void output(int id, String line) {
                // Empty lines are dropped, and every other output line is joined into one string,
                // so several matching lines would be concatenated before parsing.
                if (line.length() > 0) {
                    sb.append(line);
                }
            }
        };
        double d = 0.0d;
        try {
            // Blocks until the command finishes so that sb holds all of its output before it is
            // inspected.
            RootTools.getShell(true).add(command).waitForFinish();
            String s = sb.toString();
            if (s.length() == 0) {
                d = 0.0d;
            } else if (s.toLowerCase().contains("no such file or directory")) {
                d = -2.0d;
            } else {
                d = Double.parseDouble(s.split("=")[1].replace("\"", "").replace("beta", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            d = -1.0d;
        }


        return d;
    }

    /**
     * Runs the script with -v without root and returns its first output line. Returns null if the
     * script printed nothing, or "Unknown" if starting or reading the process fails.
     */
    public static String getVersion2(Context context) {
        String s;
        try {
            String cmd = "/data/data/com.obnenor.onnandbup/files/onandroid -v";
            Runtime run = Runtime.getRuntime();
            Process pr = run.exec(cmd);
            BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            s = buf.readLine();
            buf.close();
            pr.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            s = "Unknown";
        }
        return s;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean b;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            Thread.sleep(500);
            String base_url = "https://scripts.example/OnlineNandroid/master/version";
            URL url = new URL(base_url);
            URLConnection connection = url.openConnection();
            connection.connect();
            BufferedReader buf = new BufferedReader(new InputStreamReader(url.openStream()));

            String line = buf.readLine();
            buf.close();
            // The change log is fetched before the comparison, so it is ready whenever the
            // new-version dialog offers it.
            changes = getChanges();
            // Both sides are parsed as doubles, so "1.10" compares as 1.1 and counts as older than
            // "1.9". A missing stored version defaults to 0, so any published version counts as
            // newer, and a non-numeric line falls into the catch.
            if (Double.parseDouble(line) > Double.parseDouble(sp.getString("key_script_version", "0"))) {
                b = true;
            } else {
                b = false;
            }
        } catch (Exception e) {
            // Network and parse failures are logged and reported as no new version.
            AppLogger.log(context, e);
            b = false;
        }
        return b;
    }

    private String getChanges() {
        StringBuilder sb = new StringBuilder();
        try {
            URL url = new URL("https://scripts.example/OnlineNandroid/master/changelog");
            URLConnection connection = url.openConnection();
            connection.connect();
            BufferedReader buf = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            while ((line = buf.readLine()) != null) {
                sb.append(line + "\n");
            }
            buf.close();
        } catch (Exception e) {
            AppLogger.log(context, e);
            return "No change log";
        }
        return sb.toString();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // The time of the check is stored on both outcomes, including failed checks.
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        sp.putString("KEY_LAST_CHECK_OF_BK_SCRIPT", new Date()
                .toLocaleString());
        sp.commit();
        if (result) {
            showNewVersionDialog();
        } else {
            showNoNewVersion();
        }
    }

    public void showNoNewVersion() {
        new AlertDialog.Builder(context).setTitle(R.string.title_version_check)
                .setMessage("No new version of the onandroid script is available.")
                .setPositiveButton(R.string.button_close, null).show();
        // onInstall(false) runs right after the dialog is shown, without waiting for it to close,
        // and requires listener to be non-null.
        listener.onInstall(false);
    }

    public void showNewVersionDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.title_new_version);
        b.setMessage(R.string.summary_new_script_version);
        b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same listener is passed on to DownlaodAndInstallAsync.
                new DownlaodAndInstallAsync(context, listener).execute();
            }
        });
        b.setNeutralButton(R.string.view_change_log, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder bb = new AlertDialog.Builder(progressDialog.getContext());
                bb.setTitle(R.string.change_log);
                bb.setMessage(changes);
                bb.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the change log reopens the new-version dialog so the user can
                        // still choose Yes or No.
                        showNewVersionDialog();
                    }
                });
                bb.show();
            }
        });
        b.setNegativeButton(R.string.button_no, null);
        b.show();
    }
}
