/*
 * Replacement for ftp4j's FTPException (see FTPClient.java): the server's reply code and message.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {
    private final int code;

    public FTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
