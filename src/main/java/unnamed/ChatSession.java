/*
 * Runs a background HTTP polling loop for a chat connection. Text passed to onError is queued in
 * an in-memory buffer, and the worker thread posts that buffer to the host's connection path. It
 * then reads back UTF lines until an empty one and hands them to the listener. The caller and the
 * worker share the running, working and retries fields through static accessors. A session id
 * learned from a SESSION line is appended to later poll paths and to onReceive uploads, and
 * onStart queues a DISC line, clears running and waits up to about ten seconds for the worker to
 * stop.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import shm.mobile.shMessengerPlatinum.ServerLink;

public final class ChatSession extends TransferHandler {

	private DataInputStream input;
	private DataOutputStream output;
	private ServerLink listener;
	private String host;

	/**
	 * Pending outgoing lines; onError and flushBuffer both lock this stream so a write never lands
	 * in the middle of a flush.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private DataOutputStream bufferWriter = new DataOutputStream(buffer);

	private Worker worker;
	public String sessionId = null;

	private boolean running = false;
	private boolean working;
	private int retries;
	/**
	 * Extra pause between polls in milliseconds, on top of a fixed 2 s; the constructor always
	 * replaces this default.
	 */
	private int timeoutMs = 10000;

	public ChatSession(String host, ServerLink listener, int timeout) {
		this.host = host;
		this.listener = listener;
		this.timeoutMs = timeout;

		worker = new Worker();
		worker.start();
		// The worker sleeps 500 ms before its first loop test, which is what lets this flag be set
		// before the loop reads it.
		running = true;
	}

	// Polls the server over HTTP, sending queued messages and dispatching the replies
	private final class Worker extends Thread {

		private HttpConnection connection;
		public boolean disconnected;

		/**
		 * Queues DISC while running is still true, then clears running so the worker sends that
		 * last buffer and exits; it polls working every 100 ms and gives up after just over 10 s.
		 */
		public final void disconnect() {
			onError("DISC");
			setRunning(ChatSession.this, false);
			int waited = 0;
			while (isWorking(ChatSession.this)) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				waited += 100;
				if (waited > 10000) {
					break;
				}
			}
		}

		/**
		 * Writes the whole queue followed by a zero short, which is how writeUTF encodes an empty
		 * string, so the server sees the same empty-line terminator used in replies. The buffer is
		 * reset only after a successful write, so a failed request keeps its lines for the retry.
		 */
		private void flushBuffer() throws Exception {
			synchronized (getBuffer(ChatSession.this)) {
				try {
					getOutput(ChatSession.this).write(getBuffer(ChatSession.this).toByteArray());
					getOutput(ChatSession.this).writeShort(0);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
				getBuffer(ChatSession.this).reset();
			}
		}

		private String readLine() throws Exception {
			return getInput(ChatSession.this).readUTF();
		}

		/**
		 * Reads lines until an empty one. A DISC line sets disconnected but still falls through to
		 * the message branch. For "SESSION:abc" the id becomes "abc", and a line with no colon
		 * yields the whole line. For "BIN 512", 512 raw bytes are read even when there is no
		 * listener, which keeps the stream aligned for the next line.
		 */
		private void readResponse() throws Exception {
			String line;
			while ((line = readLine()).length() != 0) {
				if (line.equals("DISC")) {
					disconnected = true;
				}
				if (line.startsWith("SESSION")) {
					sessionId = line.substring(line.indexOf(":") + 1);
				} else if (line.startsWith("BIN")) {
					byte[] data = new byte[Integer.parseInt(line.substring(line.indexOf(" ") + 1))];
					getInput(ChatSession.this).readFully(data);
					if (getListener(ChatSession.this) != null) {
						getListener(ChatSession.this).onData(data);
					}
				} else {
					if ((getListener(ChatSession.this) != null) && (line != null) && isRunning(ChatSession.this)) {
						getListener(ChatSession.this).onMessage(line);
					}
				}
			}
		}

		private void openConnection() throws Exception {
			// The path is /connection alone until a session id is known, then /connection/<id>.
			connection = (HttpConnection) Connector.open("http://" + getHost(ChatSession.this) + "/connection" + (sessionId != null ? "/" + sessionId : ""), Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Connection", "close");
		}

		public final void run() {
			setWorking(ChatSession.this, true);
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			try {
				// Looping while the buffer is non-empty means lines queued just before running was
				// cleared, such as DISC, still get sent.
				while ((isRunning(ChatSession.this)) || (getBuffer(ChatSession.this).size() > 0)) {
					try {
						openConnection();
						setOutput(ChatSession.this, ((OutputConnection) connection).openDataOutputStream());

						flushBuffer();

						getOutput(ChatSession.this).close();

						setInput(ChatSession.this, ((InputConnection) connection).openDataInputStream());

						// Any request that gets as far as reading restores the full three retries.
						setRetries(ChatSession.this, 3);

						readResponse();

						getInput(ChatSession.this).close();

						((Connection) connection).close();

						if (disconnected) {
							break;
						}
						// With a timeout of 10000 the wait is 2 s plus 50 slices of 200 ms, about
						// 12 s, and it is cut short as soon as running is cleared.
						if (isRunning(ChatSession.this)) {
							Thread.sleep(2000);
							int cycles = (getTimeoutMs(ChatSession.this) / 200);
							for (int i = 0; i < cycles; ++i) {
								if (!isRunning(ChatSession.this)) {
									break;
								}
								Thread.sleep(200);
							}
						} else if (getBuffer(ChatSession.this).size() == 0) {
							break;
						}
					} catch (Exception e) {
						// The failed request's streams and connection are closed before any retry.
						try {
							getOutput(ChatSession.this).close();
						} catch (Exception ex) {
						}
						try {
							getInput(ChatSession.this).close();
						} catch (Exception ex) {
						}
						try {
							((Connection) connection).close();
						} catch (Exception ex) {
						}
						// Backoff grows with each failure: 2 s with 3 retries left, 4 s with 2, 6
						// s with 1. At 0, or after DISC, the exception is rethrown and ends the
						// loop.
						if ((getRetries(ChatSession.this) > 0) && (!disconnected)) {
							try {
								// Wait longer after each failed attempt
								Thread.sleep(2000 * (3 - getRetries(ChatSession.this) + 1));
							} catch (Exception ex) {
							}
							setRetries(ChatSession.this, getRetries(ChatSession.this) - 1);
						} else {
							throw e;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The listener hears about the disconnect only when the loop ended on its own; a stop
			// through onStart has already cleared running.
			if ((getListener(ChatSession.this) != null) && isRunning(ChatSession.this)) {
				getListener(ChatSession.this).onDisconnected();
			}
			setRunning(ChatSession.this, false);
			// Cleared last, because disconnect waits on this flag.
			setWorking(ChatSession.this, false);
		}
	}

	/**
	 * Each call appends one writeUTF record to the queue; calls are dropped once the session has
	 * stopped.
	 */
	public final void onError(String message) {
		if (!running) {
			return;
		}
		synchronized (buffer) {
			try {
				bufferWriter.writeUTF(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void onStart() {
		worker.disconnect();
	}

	/**
	 * Uploads size bytes from input in chunks of up to 1024 to
	 * /ftransfer/<session>/<username>/<id>/<size> on its own POST connection, separate from the
	 * polling one.
	 */
	public final void onReceive(String username, String id, InputStream input, int size) throws Exception {
		HttpConnection connection;
		(connection = (HttpConnection) Connector.open("http://" + host + "/ftransfer/" + sessionId + "/" + username + "/" + id + "/" + size, Connector.WRITE)).setRequestMethod(HttpConnection.POST);
		connection.setRequestProperty("Connection", "close");

		DataOutputStream output = ((OutputConnection) connection).openDataOutputStream();

		byte[] data = new byte[1024];
		int remaining = size;
		int bytes;
		while (remaining > 0) {
			bytes = input.read(data);
			output.write(data, 0, bytes);
			remaining -= bytes;
			// A 10 ms pause after each chunk spaces out the writes.
			Thread.sleep(10);
		}
		output.flush();
		output.close();
		((Connection) connection).close();
	}

	/**
	 * These static accessors are how the inner Worker reads and writes the session's private
	 * fields.
	 */
	public static void setRunning(ChatSession session, boolean running) {
		session.running = running;
	}

	public static boolean isWorking(ChatSession session) {
		return session.working;
	}

	public static ByteArrayOutputStream getBuffer(ChatSession session) {
		return session.buffer;
	}

	public static DataOutputStream getBufferWriter(ChatSession session) {
		return session.bufferWriter;
	}

	public static DataOutputStream getOutput(ChatSession session) {
		return session.output;
	}

	public static DataInputStream getInput(ChatSession session) {
		return session.input;
	}

	public static ServerLink getListener(ChatSession session) {
		return session.listener;
	}

	public static boolean isRunning(ChatSession session) {
		return session.running;
	}

	public static String getHost(ChatSession session) {
		return session.host;
	}

	public static void setWorking(ChatSession session, boolean working) {
		session.working = working;
	}

	public static void setOutput(ChatSession session, DataOutputStream output) {
		session.output = output;
	}

	public static void setInput(ChatSession session, DataInputStream input) {
		session.input = input;
	}

	public static void setRetries(ChatSession session, int retries) {
		session.retries = retries;
	}

	public static int getTimeoutMs(ChatSession session) {
		return session.timeoutMs;
	}

	public static int getRetries(ChatSession session) {
		return session.retries;
	}
}
