/*
 * Compresses every direct child of a directory into one zip archive in the app's temporary zip
 * location and returns the archive's absolute path. The archive is named after the directory plus
 * ".zip", and each child becomes a flat entry under its own file name. All children are copied
 * through one shared 1 KB buffer. Streams are closed in finally blocks, so a failing read still
 * closes both the child's input and the archive.
 */
package com.obnenor.onnandbup.online;

import android.content.Context;

import com.obnenor.onnandbup.ext.Keys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper
{

    private final static int BUFFER_SIZE = 1024;

    public static String zipFiles(String filesPath, Context ctx) throws IOException
    {
        File files = new File(filesPath);

        // For a directory /sdcard/bk/2014 this gives <temp zip location>/2014.zip, and an existing
        // file with that name is overwritten.
        File zip = new File(Keys.getTempZipLocation(ctx), files.getName() + ".zip");

        File[] out = files.listFiles();

        ZipOutputStream zippedOut =
                new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));

        try
        {
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < out.length; i++)
            {
                FileInputStream fi = new FileInputStream(out[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try
                {
                    ZipEntry entry = new ZipEntry(out[i].getName());
                    zippedOut.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1)
                    {
                        zippedOut.write(data, 0, count);
                    }
                }
                finally
                {
                    origin.close();
                }
            }
        }
        finally
        {
            zippedOut.close();
        }
        // Rebuilds the same path as zip instead of reusing it, so both expressions must change
        // together.
        return new File(Keys.getTempZipLocation(ctx), files.getName() + ".zip")
                .getAbsolutePath();
    }
}
