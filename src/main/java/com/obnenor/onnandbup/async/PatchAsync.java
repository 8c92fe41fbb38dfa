/*
 * Downloads a device-specific partition-layout script, picked by a PatchItem's code, into the
 * app's files directory, then uses root to copy it into /system and mark it executable. A
 * non-cancelable progress dialog is shown in onPreExecute, and its message changes through
 * publishProgress. onPostExecute dismisses the dialog and reports success or failure by whether
 * errorLog has any text. It then calls the optional FinishListener and stores the chosen item's
 * name in default SharedPreferences. installToSystem is static and reads only the saved file, so
 * it needs no task instance.
 */
package com.obnenor.onnandbup.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.ext.FinishListener;
import com.obnenor.onnandbup.ext.PatchItem;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;

public class PatchAsync extends AsyncTask<Void, String, Boolean> {

    private ProgressDialog progressDialog;
    private PatchItem item;
    private FinishListener listener;
    /**
     * Collects stack traces from failures in the background download; any text here makes
     * onPostExecute report the patch as not installed.
     */
    private StringBuilder errorLog;
    private Context context;

    public PatchAsync(Context context, PatchItem item) {
        this(context, item, null);
    }

    /**
     * listener may be null, and the two-argument constructor passes null; onPostExecute then skips
     * the callback.
     */
    public PatchAsync(Context context, PatchItem item, FinishListener listener) {
        this.listener = listener;
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.title_please_wait);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.msg_downloading_patch));
        this.item = item;
        errorLog = new StringBuilder();
        this.context = context;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // The outcome is judged from errorLog, not from the Boolean result, because doInBackground
        // returns true on every path.
        if (errorLog.toString().length() > 0) {
            Toast.makeText(progressDialog.getContext(), "Patch not installed!", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(progressDialog.getContext(), "Patch installed!", Toast.LENGTH_LONG).show();
        }
        if (listener != null) {
            listener.onFinish();
        }
        // This runs after either toast, so the stored name reflects the last selected item,
        // whether or not its install succeeded.
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putString("KEY_PATHC_DEVICE_NAME", item.name);
        sp.commit();
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        progressDialog.setMessage(values[0]);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Failures are recorded in errorLog inside installPatch, so the returned value carries no
        // outcome.
        installPatch();
        return true;
    }

    private void installPatch() {
        publishProgress("Installing device patch...");
        // The root copy is attempted only when the download reached the end of the stream without
        // an exception.
        if (downloadPatch()) {
            installToSystem(context);
        }
    }

    public static void installToSystem(Context context) {
        // Reads the file that downloadPatch wrote under the same name in getFilesDir.
        File in = new File(context.getFilesDir(), "partlayout4nandroid");
        RootTools.copyFile(in.getAbsolutePath(), "/system/partlayout4nandroid", true, false);
        RootTools.remount("/system", "RW");
        try {
            // Runs chmod in a root shell and blocks until it finishes, so the read-only remount
            // comes after the mode change. A failure here is only printed, and the remount still
            // runs.
            RootTools.getShell(true).add(new CommandCapture(0, "chmod 0755 /system/partlayout4nandroid")).waitForFinish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        RootTools.remount("/system", "RO");
    }

    private boolean downloadPatch() {
        try {
            String base_url = "https://scripts.example/OnlineNandroid/master/part_layouts/raw/partlayout4nandroid.";
            // The item's code becomes the file extension; for example, a code of "abc" requests
            // partlayout4nandroid.abc.
            URL url = new URL(base_url + item.code);
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.getContentLength();

            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = context.openFileOutput("partlayout4nandroid", Context.MODE_WORLD_READABLE);

            long total = 0;

            byte data[] = new byte[1024];
            int count;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream, writing
            // only the count actually read each time.
            while ((count = input.read(data)) != -1) {
                total += count;

                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            return true;
        } catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error, is recorded in errorLog and
            // returns false, so installToSystem is skipped.
            copyError(e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renders the full stack trace to a string so that onPostExecute can detect the failure from
     * errorLog's length.
     */
    private void copyError(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        errorLog.append(sw.toString() + "\n");
    }
}
