/*
 * Replacement for ftp4j (it.sauronsoftware.ftp4j), which no registry serves: the members this app
 * calls, handing on to Apache Commons Net. SECURITY_FTPS is implicit TLS, SECURITY_FTPES explicit.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FTPClient {
    public static final int SECURITY_FTP = 0;
    public static final int SECURITY_FTPS = 1;
    public static final int SECURITY_FTPES = 2;

    private int security = SECURITY_FTP;
    private org.apache.commons.net.ftp.FTPClient client;

    public void setSecurity(int security) {
        this.security = security;
    }

    public void connect(String host, int port) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        client = security == SECURITY_FTP ? new org.apache.commons.net.ftp.FTPClient() : new FTPSClient(security == SECURITY_FTPS);
        client.connect(host, port);
        check(FTPReply.isPositiveCompletion(client.getReplyCode()));
        if (client instanceof FTPSClient) {
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        }
    }

    public void login(String user, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        check(connected().login(user, password));
        client.enterLocalPassiveMode();
        // Binary type is forced for every transfer, while ftp4j by default picks text or binary
        // from each file's extension.
        client.setFileType(FTP.BINARY_FILE_TYPE);
    }

    public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        check(connected().changeWorkingDirectory(path));
    }

    public void createDirectory(String name) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        check(connected().makeDirectory(name));
    }

    public FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException, FTPListParseException {
        org.apache.commons.net.ftp.FTPFile[] files = connected().listFiles();
        check(FTPReply.isPositiveCompletion(client.getReplyCode()));
        // FTPListParseException is never thrown here, unlike ftp4j, which throws it for a listing
        // it cannot parse.
        FTPFile[] list = new FTPFile[files.length];
        for (int i = 0; i < files.length; i++) {
            int type = files[i].isDirectory() ? FTPFile.TYPE_DIRECTORY
                    : files[i].isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE;
            list[i] = new FTPFile(files[i].getName(), type);
        }
        return list;
    }

    /** Stores the file under its own name in the current folder, telling the listener how it goes. */
    public void upload(File file, final FTPDataTransferListener listener) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
        connected();
        InputStream in = new FilterInputStream(new FileInputStream(file)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0)
                    listener.transferred(n);
                return n;
            }
        };
        // aborted is never called here, unlike ftp4j, which calls it when a transfer is aborted.
        listener.started();
        boolean stored;
        try {
            stored = client.storeFile(file.getName(), in);
        } catch (IOException e) {
            listener.failed();
            throw new FTPDataTransferException(e.getMessage());
        } finally {
            in.close();
        }
        if (!stored) {
            listener.failed();
            check(false);
        }
        listener.completed();
    }

    public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        // A client that connected once and was then closed passes quietly, while ftp4j throws
        // IllegalStateException when not connected.
        if (connected().isConnected()) {
            if (sendQuitCommand)
                client.logout();
            client.disconnect();
        }
    }

    private org.apache.commons.net.ftp.FTPClient connected() {
        if (client == null)
            throw new IllegalStateException("Client not connected");
        return client;
    }

    private void check(boolean ok) throws FTPException {
        if (!ok)
            throw new FTPException(client.getReplyCode(), client.getReplyString().trim());
    }
}
