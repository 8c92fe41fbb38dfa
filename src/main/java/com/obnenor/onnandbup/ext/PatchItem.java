/*
 * A plain holder with public, mutable fields; neither value is checked or trimmed.
 */
package com.obnenor.onnandbup.ext;

/**
 * A device patch from the server's list: the device's name and its code name.
 */
public class PatchItem {
    public String name;
    public String code;

    public PatchItem(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
