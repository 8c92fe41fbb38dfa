/*
 * Holds a list of name strings and stores it as one Java-serialized object in a private file in
 * internal storage. save overwrites the file every time. load returns the stored instance, or null
 * when the file is missing or can't be read, so callers must handle null before using the result.
 */
package com.obnenor.onnandbup.ext;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BackupList implements Serializable {
    private static final String file = "backup_list.bin";
    public List<String> data = new ArrayList<String>();


    public void add(String name){
        data.add(name);
    }

    public void remove(String name){
        // Removes only the first equal entry; any duplicates added earlier stay in the list.
        data.remove(name);
    }

    public List<String> getData() {
        return data;
    }

    public static void save(BackupList data, Context c) {
        try {
            FileOutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(data);
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static BackupList load(Context c) {
        Object obj = null;
        FileInputStream fin = null;
        try {
            fin = c.openFileInput(file);
            ObjectInputStream ois = new ObjectInputStream(fin);
            obj = ois.readObject();
            ois.close();
        } catch (Exception e) {
        } finally {
            try {
                fin.close();
            } catch (Exception e) {
            }
        }
        return (BackupList) obj;

    }

}
