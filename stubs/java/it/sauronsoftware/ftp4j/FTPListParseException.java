/*
 * Replacement for ftp4j's FTPListParseException (see FTPClient.java).
 */
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {
    public FTPListParseException(String message) {
        super(message);
    }
}
