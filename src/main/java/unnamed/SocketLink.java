/*
 * Keeps one TCP link to host:port: the constructor opens it and starts a reader thread and a ping
 * thread that share its streams and ping/pong timestamps. Strings go out as UTF via onError. The
 * reader passes incoming UTF strings to the ServerLink listener as text, as raw bytes after a BIN
 * line, or as a session id, and records PONG times. A read failure, a missing PONG or onStart
 * tears the link down, and teardown's null check makes repeat calls do nothing. Uploads use a new
 * connection on port + 1 tagged with the stored session id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import shm.mobile.shMessengerPlatinum.ServerLink;

public final class SocketLink extends TransferHandler {
	private SocketConnection socket;
	private DataInputStream input;
	private DataOutputStream output;
	private ServerLink listener;
	private boolean connected = false;
	/**
	 * Both start at construction, so the first PING goes out about two minutes after connecting.
	 */
	public long lastPingTime = System.currentTimeMillis();
	public long lastPongTime = System.currentTimeMillis();
	private ReaderThread readerThread;
	private PingThread pingThread;
	private String host;
	private int port;
	private String sessionId;

	/**
	 * connected is set only after both threads start; any failure while opening tells the listener
	 * it is disconnected and rethrows.
	 */
	public SocketLink (String host, int port, ServerLink listener) throws Exception {
		this.listener = listener;
		this.host = host;
		this.port = port;
		try {
			this.socket = (SocketConnection) Connector.open(new StringBuffer ("socket://")
					.append(host).append(":").append(port).toString(), Connector.READ | Connector.WRITE);
			this.socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
			this.socket.setSocketOption(SocketConnection.DELAY, 0);
			this.input = ((InputConnection) this.socket).openDataInputStream();
			this.output = ((OutputConnection) this.socket).openDataOutputStream();
			this.readerThread = new ReaderThread();
			this.pingThread = new PingThread();
			this.readerThread.start();
			this.pingThread.start();
			this.connected = true;
			return;
		} catch (Exception e) {
			if (this.listener != null) {
				this.listener.onDisconnected();
			}
			throw e;
		}
	}

	/**
	 * Writes one UTF string under the output lock so concurrent senders such as the ping thread do
	 * not interleave; a write failure tears the link down without telling the listener.
	 */
	public final void onError(String s) {
		try {
			synchronized (this.output) {
				this.output.writeUTF(s);
				this.output.flush();
			}
			return;
		} catch (Exception e) {
			teardown();
			return;
		}
	}

	/**
	 * Drops an open link on request; unlike read errors and ping timeouts, the listener is not
	 * told.
	 */
	public final void onStart() {
		if (this.connected) {
			this.connected = false;
			teardown();
		}
	}

	/**
	 * Stop flags are set before the socket closes, so the reader treats the resulting read failure
	 * as a requested stop and does not report a disconnect.
	 */
	private void teardown () {
		if (this.pingThread == null) {
			return;
		}
		this.pingThread.requestStop();
		this.readerThread.requestStop();
		try {
			this.socket.close();
		} catch (Exception e) {
		}
		try {
			this.input.close();
		} catch (Exception e) {
		}
		try {
			this.output.close();
		} catch (Exception e) {
		}
		this.input = null;
		this.output = null;
		this.pingThread = null;
		this.readerThread = null;
	}

	// Uploads the stream over a second connection on the next port, prefixed by the session id.
	public final void onReceive(String name, String kind, InputStream stream, int length) throws IOException {
		SocketConnection connection;
		(connection = (SocketConnection) Connector.open(new StringBuffer("socket://").append(this.host)
				.append(":").append(this.port + 1).toString(),
				Connector.READ | Connector.WRITE)).setSocketOption(SocketConnection.KEEPALIVE, 1);
		connection.setSocketOption(SocketConnection.DELAY, 0);
		DataOutputStream out;
		(out = ((OutputConnection) connection).openDataOutputStream()).writeUTF(this.sessionId);
		out.writeUTF(name);
		out.writeUTF(kind);
		out.writeUTF(new StringBuffer().append(length).toString());
		byte[] buffer = new byte[32768];
		int count;
		for (; length > 0; length -= count) {
			count = stream.read(buffer);
			out.write(buffer, 0, count);
		}
		out.flush();
		out.close();
		connection.close();
	}

	public static void shutdown (SocketLink link) {
		link.teardown();
	}

	public static void setConnected (SocketLink link, boolean connected) {
		link.connected = connected;
	}

	public static ServerLink getListener (SocketLink link) {
		return link.listener;
	}

	public static DataInputStream getInput (SocketLink link) {
		return link.input;
	}

	public static void setSessionId (SocketLink link, String sessionId) {
		link.sessionId = sessionId;
	}

	public static boolean isConnected (SocketLink link) {
		return link.connected;
	}

	// Reads server lines; "BIN <n>" is followed by n raw bytes.
	private final class ReaderThread extends Thread {
		private boolean stopped;
		public final SocketLink link;
		{
			link = SocketLink.this;
			stopped = false;
		}

		public final void requestStop () {
			this.stopped = true;
		}

		private String readMessage () throws IOException {
			return SocketLink.getInput(link).readUTF();
		}

		/**
		 * Takes the number after the first space: "BIN 1024" gives a 1024-byte buffer.
		 * Non-numeric, negative or unallocatable lengths become IOException, so they take the
		 * normal disconnect path.
		 */
		private byte[] allocateBinary (String s) throws IOException {
			int length;
			try {
				length = Integer.parseInt(s.substring(s.indexOf(" ")+1));
			} catch (NumberFormatException e) {
				throw new IOException("Invalid binary length");
			}
			if (length < 0) {
				throw new IOException("Invalid binary length");
			}
			try {
				return new byte[length];
			} catch (OutOfMemoryError e) {
				throw new IOException("Binary data too large");
			}
		}

		/**
		 * stopped is checked before and after each blocking read, so a message that arrives during
		 * a stop request is dropped. A SESSION line stores the text after its first colon as the
		 * upload id.
		 */
		public final void run () {
			String s;
			byte[] bs;
			s = "";
			try {
				while (s != null) {
					if (this.stopped) {
						return;
					}
					s = readMessage();
					if (this.stopped) {
						return;
					}
					if (!s.equals("PONG")) {
						if (s.startsWith("SESSION")) {
							SocketLink.setSessionId(link, s.substring(s.indexOf(":")+1));
						} else if (s.startsWith("BIN")) {
							bs = allocateBinary(s);
							SocketLink.getInput(link).readFully(bs);
							if (SocketLink.getListener(link) != null) {
								SocketLink.getListener(link).onData(bs);
							}
						} else if (SocketLink.getListener(link) != null) {
							SocketLink.getListener(link).onMessage(s);
						}
					} else {
						link.lastPongTime = System.currentTimeMillis();
					}
				}
				return;
			} catch (IOException e) {
				if (this.stopped) {
					return;
				}
				// Only the side that still sees the link as connected reports it, so the listener
				// hears of the loss once even if the ping thread also fails.
				if (SocketLink.isConnected(link)) {
					SocketLink.setConnected(link, false);
					SocketLink.shutdown(link);
					if (SocketLink.getListener(link) != null) {
						SocketLink.getListener(link).onDisconnected();
					}
				}
			}
		}
	}

	// Sends a PING every two minutes and drops the link when no PONG follows.
	final class PingThread extends Thread {
		private boolean stopped;
		public final SocketLink link;
		{
			link = SocketLink.this;
			stopped = false;
		}

		public final void requestStop () {
			this.stopped = true;
		}

		/**
		 * Checks every 5 seconds. A PING is sent when 120 s have passed since the last one; if
		 * over 60 s then pass with no PONG newer than that PING, the link is dropped. For example,
		 * a PING at 0 s with no reply is caught by the check after 60 s, about 65 s.
		 */
		public final void run () {
			while (!this.stopped) {
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
				}
				if (this.stopped) {
					break;
				}
				if (System.currentTimeMillis() - link.lastPingTime >= 120000) {
					link.onError("PING");
					link.lastPingTime = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - link.lastPingTime > 60000 && link.lastPongTime < link.lastPingTime) {
					SocketLink.setConnected(link, false);
					SocketLink.shutdown(link);
					if (SocketLink.getListener(link) != null) {
						SocketLink.getListener(link).onDisconnected();
					}
				}
			}
		}
	}
}
