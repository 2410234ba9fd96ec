/*
 * Transport to a server. The constructor starts a SessionConnector thread and blocks on lock until
 * that thread records a nonzero retry count or clears connected, then throws an IOException if
 * connected is false. sendText and sendData do not touch the network; they append UTF-prefixed
 * records to an in-memory buffer under the buffer's monitor. Static accessors expose that buffer,
 * the streams and the flags to package classes. sendStream instead posts a file over its own HTTP
 * connection, addressed by sessionId, which stays null here until assigned from within the
 * package.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import shm.mobile.shMessengerPlatinum.ServerLink;

public final class ServerConnection implements Transport {
    String sessionId = null;
    private DataInputStream input;
    private DataOutputStream output;
    private ServerLink link;
    private String host;
    /**
     * Outgoing records collect here; every append is synchronized on this buffer, so other holders
     * of it should lock it too.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private DataOutputStream bufferOutput = new DataOutputStream(this.buffer);
    private SessionConnector writer;
    private boolean connected = false;
    /**
     * Replaced by the constructor argument; readable through getTimeout.
     */
    private int timeoutMs = 10000;
    /**
     * While this is 0 and connected is true, the constructor keeps waiting.
     */
    private int retriesLeft;
    private boolean established;
    /**
     * The constructor waits on this with no timeout, so whatever changes connected or retriesLeft
     * must notify on it for construction to finish.
     */
    public Object lock = new Object();

    public ServerConnection(String host, ServerLink link, int timeoutMs) {
        try {
            this.host = host;
            this.link = link;
            this.timeoutMs = timeoutMs;
            this.writer = new SessionConnector(this);
            // Set before waiting, so the check below sees whether setConnected(false) ran while setup
            // was in progress.
            this.connected = true;
            this.writer.start();
            synchronized (this.lock) {
                try {
                    // Blocks the constructing thread until the first request got through or the
                    // session ended.
                    while (this.connected && this.retriesLeft == 0)
                        this.lock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached once the wait ends: a false flag means setup failed, and the IOException
            // leaves through sneakyThrow undeclared.
            if (!this.connected) {
                throw new IOException("Connection failed.");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void sendText(String text) {
        // Once disconnected, text is silently dropped.
        if (!this.connected) {
            return;
        }
        synchronized (this.buffer) {
            try {
                this.bufferOutput.writeUTF(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void sendData(byte[] data) {
        if (!this.connected) {
            return;
        }
        synchronized (this.buffer) {
            try {
                // E.g. 300 bytes append writeUTF("BIN 300") (2-byte length plus 7 characters) and
                // then the 300 raw bytes.
                this.bufferOutput.writeUTF("BIN " + data.length);
                this.bufferOutput.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void setTimeout(int timeout) {
        this.timeoutMs = timeout;
    }

    public final void disconnect() {
        this.writer.disconnect();
    }

    public final void sendStream(String fileName, String contentType, InputStream stream, int length) {
        try {
            // The path carries "ftransfer", the session id, file name, content type and length as
            // separate segments, in that order.
            String url = "http://" + this.host + "/ftransfer/" + this.sessionId + "/" + fileName + "/" + contentType + "/" + length;
            // Mode 3 is Connector.READ_WRITE.
            HttpConnection connection = (HttpConnection) Connector.open(url, 3);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "close");
            DataOutputStream dataOutputStream = connection.openDataOutputStream();
            int remaining = length;
            byte[] tempbuf = new byte[1024];
            // Sends in 1024-byte reads, subtracting what each read actually returned; e.g. 2048
            // bytes take two full reads and at least 400 ms of sleep.
            while (remaining > 0) {
                int read = stream.read(tempbuf);
                dataOutputStream.write(tempbuf, 0, read);
                remaining -= read;
                Thread.sleep(200);
            }
            dataOutputStream.close();
            // Asking for the response code completes the exchange before the connection is closed;
            // the code is not checked.
            connection.getResponseCode();
            connection.close();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    /**
     * Static accessors below give package classes read and write access to the private connection
     * state.
     */
    static void setConnected(ServerConnection connection, boolean connected) {
        connection.connected = false;
    }

    static DataOutputStream getOutput(ServerConnection connection) {
        return connection.output;
    }

    static DataInputStream getInput(ServerConnection connection) {
        return connection.input;
    }

    static boolean isEstablished(ServerConnection connection) {
        return connection.established;
    }

    static ByteArrayOutputStream getBuffer(ServerConnection connection) {
        return connection.buffer;
    }

    static DataOutputStream getBufferOutput(ServerConnection connection) {
        return connection.bufferOutput;
    }

    static ServerLink getLink(ServerConnection connection) {
        return connection.link;
    }

    static boolean isConnected(ServerConnection connection) {
        return connection.connected;
    }

    static String getHost(ServerConnection connection) {
        return connection.host;
    }

    static void setOutput(ServerConnection connection, DataOutputStream output) {
        connection.output = output;
    }

    static void setRetriesLeft(ServerConnection connection, int retriesLeft) {
        connection.retriesLeft = retriesLeft;
    }

    static void setEstablished(ServerConnection connection, boolean established) {
        connection.established = established;
    }

    static void setInput(ServerConnection connection, DataInputStream input) {
        connection.input = input;
    }

    static int getTimeout(ServerConnection connection) {
        return connection.timeoutMs;
    }

    static int getRetriesLeft(ServerConnection connection) {
        return connection.retriesLeft;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
