/*
 * Checks each file listed in a backup's nandroid.md5 against a freshly computed MD5 hash and shows
 * a pass/fail report. doInBackground first parses the list into hashes with readMD5File, then
 * hashes each file under the backup root with genMD5. It appends one result line per entry to sb.
 * onPostExecute dismisses the progress dialog and shows sb in a results dialog, and the progress
 * dialog keeps the screen on while files are hashed.
 */
package com.obnenor.onnandbup.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.ext.Backup;
import com.obnenor.onnandbup.ext.MD5Item;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class VerifyMD5Async extends AsyncTask<Void, String, Void> {


    private ProgressDialog progressDialog;
    private Backup backup;

    private List<MD5Item> hashes;

    /**
     * Result text built on the background thread and read by showResults only after doInBackground
     * has returned.
     */
    private StringBuilder sb = new StringBuilder();

    public VerifyMD5Async(Backup b, Context context) {
        backup = b;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        hashes = new ArrayList<MD5Item>();
        progressDialog.setTitle(R.string.title_please_wait);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        showResults();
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
    protected Void doInBackground(Void... params) {
        String hash = null;
        if (readMD5File()) {
            for (MD5Item i : hashes) {
                // File names in the list are resolved relative to the backup root.
                File f = new File(backup.getRoot().getAbsolutePath() + "/" + i.file);
                if (f.exists()) {
                    publishProgress("Verifying MD5 Hash of: \n" + i.file);
                    hash = genMD5(f);
                    if (hash == null) {
                        sb.append("Hashing error for: " + i.file + "\n");
                    } else {
                        // The comparison ignores case, because genMD5 produces lower-case hex
                        // while listed hashes may use either case.
                        if (hash.equalsIgnoreCase(i.hash)) {
                            sb.append(i.file + " - pass.\n");
                        } else {
                            sb.append(i.file + " - fail.\n");
                        }
                    }
                } else {
                    sb.append("No File found for " + i.file + "\n");
                }
            }
        } else {
            // Reached when the list file is missing or any line fails to parse; entries parsed
            // before a failure are then not checked.
            sb.append("nadroid.md5 not found!");
        }
        return null;
    }

    private void showResults() {
        AlertDialog.Builder b = new AlertDialog.Builder(progressDialog.getContext());
        b.setTitle(R.string.results);
        b.setMessage(sb.toString());
        b.setPositiveButton(R.string.button_close, null);
        b.show();
    }

    // Lines have the md5sum format "<hash>  <file>"
    private boolean readMD5File() {
        File f = new File(backup.getRoot().getAbsolutePath() + "/" + "nandroid.md5");
        if (f.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line;
                while ((line = br.readLine()) != null) {
                    String[] ss = line.split("  ");
                    hashes.add(new MD5Item(ss[0].trim(), ss[1].trim()));
                }
                br.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private String genMD5(File f) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            InputStream input = new BufferedInputStream(new FileInputStream(f));
            int count;
            byte data[] = new byte[1024];
            while ((count = input.read(data)) != -1) {
                m.update(data, 0, count);
            }
            input.close();
            // BigInteger with signum 1 treats the 16 digest bytes as unsigned, and %032x pads with
            // leading zeros so a digest starting with zero bytes still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, m.digest()));
        } catch (Exception e) {
            e.printStackTrace();
            // null tells doInBackground to report a hashing error for this file.
            return null;
        }
    }

}
