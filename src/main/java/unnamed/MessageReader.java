/*
 * Reads UTF strings from a SocketChatConnection in a loop and dispatches them. PONG lines are
 * skipped, SESSION lines store the text after the first colon as the session id, a BIN line is
 * followed by that many raw bytes for the listener's onData, and any other line goes to onMessage.
 * The loop ends on stopReading or on an exception, and an exception also tears down the connection
 * if it is still connected. After that the listener gets onDisconnected and the closing flag is
 * cleared.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/*
 * Read incoming messages in a separate thread
 */
final class MessageReader extends Thread {
	private SocketChatConnection connection;
	private boolean stopped;

	MessageReader(SocketChatConnection c) {
        connection = c;
		stopped = false;
	}

    public final void stopReading() {
		// Takes effect after the pending readUTF returns, and a line read after that is dropped.
		stopped = true;
	}

    public final void run() {
        String s = "";
		try {
			while(s != null && !stopped) {
                s = SocketChatConnection.getInput(connection).readUTF();
				if(stopped){
					break;
				}
				if(s.equals("PONG")) {
					System.currentTimeMillis();
					continue;
				}
				if(s.startsWith("SESSION")) {
                    SocketChatConnection.setSessionId(connection, s.substring(s.indexOf(":") + 1));
					continue;
				}
				if(s.startsWith("BIN")) {
					// "BIN 1024" gives 1024, read from after the first space; text that is not a
					// number throws NumberFormatException and ends the loop through the catch.
					int i = Integer.parseInt(s.substring(s.indexOf(" ") + 1));
					byte[] data = readBinary(SocketChatConnection.getInput(connection), i);
                    if(SocketChatConnection.getChatListener(connection) != null) {
                        SocketChatConnection.getChatListener(connection).onData(data);
					}
				} else if(SocketChatConnection.getChatListener(connection) != null) {
                    SocketChatConnection.getChatListener(connection).onMessage(s);
				}
			}
		} catch(Exception exception) {
			exception.printStackTrace();
            // The flag is cleared first, so a teardown runs only if the connection was still
            // marked connected.
            if(SocketChatConnection.isConnected(connection)) {
                SocketChatConnection.setConnected(connection, false);
                SocketChatConnection.tearDown(connection);
			}
		}
        // Reached after both stopReading and an error.
        if(SocketChatConnection.getChatListener(connection) != null) {
            SocketChatConnection.getChatListener(connection).onDisconnected();
		}
        SocketChatConnection.setClosing(connection, false);
	}

	// Reads the given number of bytes, growing the buffer as data arrives.
	private static byte[] readBinary(InputStream in, int length) throws IOException {
		// A negative length is refused before anything is allocated, and a length of zero gives an
		// empty array. Each read takes at most 4096 bytes, so 10000 bytes need at least three
		// reads, and a stream that ends early throws EOFException.
		if(length < 0) {
			throw new IOException("BIN " + length);
		}
		byte[] chunk = new byte[4096];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while(remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if(n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
