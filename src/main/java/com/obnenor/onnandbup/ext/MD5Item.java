/*
 * A plain pair with public, mutable fields and no checks, so either field may be null.
 */
package com.obnenor.onnandbup.ext;

/**
 * One line of nandroid.md5: the hash and the file it belongs to.
 */
public class MD5Item {
    public String hash;
    public String file;

    public MD5Item(String hash, String file) {
        this.hash = hash;
        this.file = file;
    }
}
