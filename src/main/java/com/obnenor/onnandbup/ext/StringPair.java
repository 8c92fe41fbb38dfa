/*
 * It is Serializable, so Keys can write a list of these to a private file.
 */
package com.obnenor.onnandbup.ext;

import java.io.Serializable;

/**
 * A partition choice: its name and the letter that the backup script takes for it.
 */
public class StringPair implements Serializable {
    public String name;
    public String value;
}
