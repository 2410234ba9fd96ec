/*
 * Socket transport to a chat server. The constructor opens the socket and its data streams, then
 * starts a MessageReader and a KeepAliveThread that reach back through the static accessors. Text
 * goes out as one UTF string; binary goes out as a UTF header "BIN <length>" followed by the raw
 * bytes, both under a lock on the output stream. Any send failure tears down the streams and both
 * threads. Files go over a separate connection, prefixed by the session id the reader stores.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import shm.mobile.shMessengerPlatinum.ServerLink;

public final class SocketChatConnection implements Transport {
	private SocketConnection socket;
	private DataInputStream input;
	private DataOutputStream output;
	private ServerLink chatListener;
	private boolean connected = false;
	private MessageReader readerThread;
	private KeepAliveThread keepAliveThread;
	private String host;
	private int port;
	private String sessionId;
	private boolean closing;

	public SocketChatConnection(String host, int port,
			ServerLink listener) throws IOException {
		System.currentTimeMillis();
		System.currentTimeMillis();

		this.chatListener = listener;
		this.host = host;
		// the port argument is ignored; the server always listens on 6652
		this.port = 6652;

		// Mode 3 is Connector.READ_WRITE.
		this.socket = ((SocketConnection) Connector.open(
				"socket://" + host + ":" + 6652, 3));
		// Option 2 is KEEPALIVE, turned on; option 0 is DELAY, set to 0 so small writes go out at
		// once.
		this.socket.setSocketOption((byte) 2, 1);
		this.socket.setSocketOption((byte) 0, 0);

		this.input = this.socket.openDataInputStream();
		this.output = this.socket.openDataOutputStream();

		this.readerThread = new MessageReader(this);
		this.keepAliveThread = new KeepAliveThread(this);
		this.readerThread.start();
		this.keepAliveThread.start();
		this.connected = true;

		this.closing = true;
	}

	public final void sendText(String text) {
		try {
			// Writing and flushing inside the lock sends each message whole before another thread
			// can write.
			synchronized (this.output) {
				this.output.writeUTF(text);

				this.output.flush();
			}
		} catch (Exception e) {
			closeStreams();
		}
	}

	public final void sendData(byte[] data) {
		try {
			synchronized (this.output) {
				// Header and payload share one lock so no other message can land between them; 3
				// bytes go out as the string "BIN 3" followed by those bytes.
				this.output.writeUTF("BIN " + data.length);

				this.output.write(data);

				this.output.flush();
			}
		} catch (Exception e) {
			closeStreams();
		}
	}

	public final void disconnect() {
		// Only the first call while connected tears down; later calls return at once.
		if (!this.connected) {
			return;
		}
		this.connected = false;
		closeStreams();
		// Blocks, polling every 100 ms, until setClosing resets closing.
		while (this.closing && !(Thread.currentThread() instanceof MessageReader))
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
	}

	/**
	 * Each close has its own try, so one failure does not stop the others. Streams and threads are
	 * null afterwards, and a second call does nothing.
	 */
	private void closeStreams() {
		// A null readerThread marks that teardown has already run.
		if (this.readerThread == null)
			return;
		try {
			this.input.close();
		} catch (Exception e) {
		}
		try {
			this.output.close();
		} catch (Exception e) {
		}
		try {
			((Connection) this.socket).close();
		} catch (Exception e) {
		}
		this.connected = false;
		// The threads are told to stop only after the streams and the socket are closed.
		this.keepAliveThread.stopPing();
		this.readerThread.stopReading();

		this.input = null;
		this.output = null;
		this.keepAliveThread = null;
		this.readerThread = null;
	}

	public final void sendStream(String recipient, String fileName,
			InputStream source, int length) throws IOException {
		// Uses port + 1, which is 6653 because port is fixed, with the same socket options as the
		// main connection.
		SocketConnection connection = (SocketConnection) Connector.open(
				"socket://" + this.host + ":" + (this.port + 1), 3);
		connection.setSocketOption((byte) 2, 1);

		connection.setSocketOption((byte) 0, 0);

		DataOutputStream stream = ((OutputConnection) connection)
				.openDataOutputStream();
		// The header is the session id, the recipient, the file name and the length as a decimal
		// string. The body is then copied in 32 KB reads until length bytes have been written.
		stream.writeUTF(this.sessionId);
		stream.writeUTF(recipient);
		stream.writeUTF(fileName);
		stream.writeUTF("" + length);
		byte[] buffer = new byte[32768];
		int read = 0;
		while (length > 0) {
			read = source.read(buffer);
			stream.write(buffer, 0, read);
			length -= read;
		}
		// An IOException from opening or writing goes to the caller.
		stream.flush();
		stream.close();
		((Connection) connection).close();
	}

	public final String getSessionId() {
		return this.sessionId;
	}

	// accessors used by the reader and keep-alive threads
	static DataInputStream getInput(SocketChatConnection connection) {
		return connection.input;
	}

	static void setSessionId(SocketChatConnection connection, String sessionId) {
		connection.sessionId = sessionId;
	}

	static ServerLink getChatListener(SocketChatConnection connection) {
		return connection.chatListener;
	}

	static boolean isConnected(SocketChatConnection connection) {
		return connection.connected;
	}

	static void setConnected(SocketChatConnection connection, boolean value) {
		connection.connected = false;
	}

	static void tearDown(SocketChatConnection connection) {
		connection.closeStreams();
	}

	static void setClosing(SocketChatConnection connection, boolean value) {
		connection.closing = false;
	}
}
