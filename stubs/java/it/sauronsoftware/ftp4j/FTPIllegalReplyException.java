/*
 * Replacement for ftp4j's FTPIllegalReplyException (see FTPClient.java).
 */
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
    public FTPIllegalReplyException(String message) {
        super(message);
    }
}
