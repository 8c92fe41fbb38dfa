/*
 * Replacement for ftp4j's FTPFile (see FTPClient.java): one entry of a listing.
 */
package it.sauronsoftware.ftp4j;

public class FTPFile {
    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;
    public static final int TYPE_LINK = 2;

    /**
     * Only name and type are kept; ftp4j's FTPFile also carries size, date and link target.
     */
    private final String name;
    private final int type;

    FTPFile(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
