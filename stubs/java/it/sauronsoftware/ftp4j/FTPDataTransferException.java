/*
 * Replacement for ftp4j's FTPDataTransferException (see FTPClient.java).
 */
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {
    public FTPDataTransferException(String message) {
        super(message);
    }
}
