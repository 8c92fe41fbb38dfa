/*
 * Downloads a list of device codes and names, lets the user pick the matching entry in a dialog,
 * and starts a PatchAsync for the chosen item. doInBackground reads the list line by line, and
 * split turns each line into a PatchItem in data. onPostExecute sorts data by name, ignoring case,
 * and shows the selection dialog, or a toast when nothing loaded. The spinner's positions follow
 * data's sorted order, which lets the Select button index data with the spinner position. A
 * neutral button prepares an e-mail with device details for devices missing from the list.
 */
package com.obnenor.onnandbup.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.ext.AppLogger;
import com.obnenor.onnandbup.ext.FinishListener;
import com.obnenor.onnandbup.ext.Helper;
import com.obnenor.onnandbup.ext.PatchItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PatchCheckAsync extends AsyncTask<Void, String, Void> {

    public static final int mode_regular = 0;
    public static final int mode_first_run = 1;

    private ProgressDialog progressDialog;
    /**
     * Filled only in the background by split, and read on the UI thread from onPostExecute on; its
     * sorted order is the order shown in the spinner.
     */
    private List<PatchItem> data;
    private Context context;

    private int mode = mode_regular;
    private FinishListener listener;

    public PatchCheckAsync(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.title_please_wait);
        progressDialog.setMessage(context.getResources().getString(R.string.msg_download_patch_list));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        data = new ArrayList<PatchItem>();
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        // Sorting happens before the spinner is built, so getLoc, the adapter and the Select
        // button all see the same indices.
        if (data.size() > 0) {
            Collections.sort(data, new Comparator<PatchItem>() {
                @Override
                public int compare(PatchItem s1, PatchItem s2) {
                    return s1.name.toLowerCase().compareTo(s2.name.toLowerCase());
                }
            });
            showDialog();
        } else {
            Toast.makeText(context, R.string.str_alert_path_list_not_load, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each entry reads as "name - code". The spinner starts on the entry getLoc finds for this
     * device, or stays on the first entry when none matches.
     */
    private Spinner initSpinner() {
        Spinner spinner = new Spinner(context);
        ArrayList<String> d = new ArrayList<String>();
        for (PatchItem i : data) {
            d.add(i.name + " - " + i.code);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, d);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int i = getLoc();
        if (i != -1) {
            spinner.setSelection(i);
        }
        return spinner;
    }

    private void showDialog() {
        final Spinner sp = initSpinner();
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("Select Device");
        b.setNegativeButton(R.string.button_close, null);
        b.setNeutralButton("Get Identified", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                String[] email = new String[]{"device-reports@mail.example"};
                intent.putExtra(Intent.EXTRA_EMAIL, email);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Onandroid Unidentified Device");
                String s = "Android version: " + android.os.Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
                String s1 = "\nonandroid script version: " + VersionCheckAsync.getVersion() + "\n";
                String s2 = "Device: " + android.os.Build.DEVICE + " " + Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL;
                // The message ends with the raw partition table text from Helper.readPart, after
                // the Android version, script version and build identifiers.
                String s3 = "\nContents of: /proc/partitions\n" + Helper.readPart();
                intent.putExtra(Intent.EXTRA_TEXT, (s + s1 + s2 + s3));
                // A chooser is shown so the user picks which app sends the message.
                context.startActivity(Intent.createChooser(intent, "Send Chooser"));
            }
        });
        b.setMessage(Html.fromHtml(context.getResources().getString(R.string.msg_your_device_code) + " <b><u>" + android.os.Build.DEVICE + "</u></b><br>"
                + context.getResources().getString(R.string.msg_plz_select_patch) + "<br><br>If device is not in list please click the Get Identified button."));
        b.setPositiveButton(R.string.button_select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The spinner position indexes data directly, because the adapter was built from
                // data in the same order.
                new PatchAsync(context, data.get(sp.getSelectedItemPosition()), listener).execute();
            }
        });
        b.setView(sp);
        b.show();
    }

    /**
     * Lists every loaded entry as a bullet line; closing this dialog returns to the selection
     * dialog.
     */
    private void showSupportedDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(progressDialog.getContext());
        b.setTitle("Devices");
        b.setCancelable(false);
        StringBuilder sb = new StringBuilder();
        sb.append("Device specific patches:\n\n");
        for (PatchItem i : data) {
            sb.append("\u2022 " + i.name + " - " + i.code + "\n");
        }
        b.setMessage(sb.toString());
        b.setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDialog();
            }
        });
        b.show();
    }

    /**
     * Returns the first index whose code equals the device codename ignoring case, or is a suffix
     * of the lower-cased codename; for example, codename "xyz_abc" matches code "abc". Because
     * data is sorted by name, the first fitting code in name order wins. Returns -1 when nothing
     * matches.
     */
    private int getLoc() {
        String s = android.os.Build.DEVICE.toLowerCase();
        for (int i = 0; i < data.size(); i++) {
            if (s.equalsIgnoreCase(data.get(i).code) || s.endsWith(data.get(i).code)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Thread.sleep(500);
            String base_url = "https://scripts.example/OnlineNandroid/master/part_layouts/codenames";
            URL url = new URL(base_url);
            URLConnection connection = url.openConnection();
            connection.connect();
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // Tabs become spaces so that split finds the separator between code and name
                // whichever one the line used.
                line = line.replace("\t", " ");
                split(line);
            }

        } catch (Exception e) {
            // Lines read before a failure stay in data, so onPostExecute may show a partial list
            // or the empty-list toast.
            Log.d("zzz", e.getLocalizedMessage());
            AppLogger.log(context, e);
        }
        return null;
    }

    // Each line is "<code> <device name>"
    private void split(String s) {
        // Lines without a space, such as blank lines, are skipped.
        if (s.indexOf(' ') == -1)
            return;
        String[] ss = s.split(" ");
        // The name is everything from the first space on, so it keeps a leading space and any
        // inner spaces; for example, "abc My Phone" gives code "abc" and name " My Phone".
        String model = new String(s.substring(s.indexOf(' ')));
        data.add(new PatchItem(model, ss[0].trim()));
    }
}
