/*
 * Replacement for ftp4j's FTPAbortedException (see FTPClient.java).
 */
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
    public FTPAbortedException(String message) {
        super(message);
    }
}
