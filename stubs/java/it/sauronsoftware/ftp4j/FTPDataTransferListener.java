/*
 * Replacement for ftp4j's FTPDataTransferListener (see FTPClient.java).
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
