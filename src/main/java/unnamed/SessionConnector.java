package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Session connector. It keeps connecting to the server periodically over HTTP
// to send the buffered data and receive the server's responses.
final class SessionConnector extends Thread {
	private ServerConnection session;
	private boolean disconnecting;
    private HttpConnection connection;

	SessionConnector(ServerConnection c) {
		session = c;
	}

	/**
	 * Queues DISC, marks the session disconnected and closes the streams, ignoring errors. Then it
	 * waits until run() clears the established flag.
	 */
	final void disconnect() {
		session.sendText("DISC");
        ServerConnection.setConnected(session, false);
		try {
            ServerConnection.getOutput(session).close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
            ServerConnection.getInput(session).close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			connection.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Polls every 100 ms and gives up after about 10 s, when i reaches 10100.
		int i = 0;
        while(ServerConnection.isEstablished(session)) {
			try {
				Thread.sleep(100L);
			} catch(Exception ignored) {
			}
			i += 100;
			if(i > 10000)
				break;
		}	
	}
	
	private void readResponses() throws IOException {
		while(true) {
            String rsp = ServerConnection.getInput(session).readUTF();
			// An empty string ends one response batch.
			if(rsp.length() == 0)
				return;
			if(rsp.equals("DISC")) {
				// DISC only takes effect after the batch ends and the streams are closed.
				disconnecting = true;
				continue;
			}
			if(rsp.startsWith("SESSION")) {
				session.sessionId = rsp.substring(rsp.indexOf(":") + 1);
				continue;
			}
			if(rsp.startsWith("BIN")) {
				int i = Integer.parseInt(rsp.substring(rsp.indexOf(" ") + 1));
				byte[] data = readBinary(ServerConnection.getInput(session), i);
                if(ServerConnection.getLink(session) != null) {
                    ServerConnection.getLink(session).onData(data);
				}
			} else if(ServerConnection.getLink(session) != null && rsp != null && ServerConnection.isConnected(session)) {
                ServerConnection.getLink(session).onMessage(rsp);
			}
		}				
	}

	// Reads the given number of bytes, growing the buffer as data arrives.
	private static byte[] readBinary(InputStream in, int length) throws IOException {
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
	
	public final void run() {		
		try {
            // Polling goes on after a disconnect while buffered data remains, so anything queued
            // before it, DISC included, is still sent.
            while (ServerConnection.isConnected(session) || ServerConnection.getBuffer(session).size() > 0) {
				try {
                    // After the server assigns a session id, it is added as a path segment. Mode 3
                    // is READ_WRITE.
                    connection = (HttpConnection)Connector.open("http://" + ServerConnection.getHost(session) + "/connection" + (session.sessionId != null ? "/" + session.sessionId : ""), 3);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Connection", "close");
                    ServerConnection.setOutput(session, connection.openDataOutputStream());
                    // The buffer lock is held while the data is copied and the terminator
                    // written, so writers cannot interleave. A failed write leaves the buffer as it
                    // was, for the retry.
                    synchronized(ServerConnection.getBuffer(session)) {
						try {
                            ServerConnection.getOutput(session).write(ServerConnection.getBuffer(session).toByteArray());
                            // A short of 0 reads back as an empty UTF string, the same end marker
                            // readResponses stops on.
                            ServerConnection.getOutput(session).writeShort(0);
						} catch(Exception writeError) {
							writeError.printStackTrace();
							throw writeError;
						}
                        ServerConnection.getBuffer(session).reset();
					}
                    ServerConnection.getOutput(session).close();
                    // Each send that reaches this point restores 3 retries and wakes threads
                    // waiting on the lock.
                    ServerConnection.setRetriesLeft(session, 3);
                    synchronized(session.lock) {
                        session.lock.notifyAll();
					}
                    // The established flag marks that a request got through. It is cleared when the
                    // thread ends, which ends the wait in disconnect().
                    ServerConnection.setEstablished(session, true);
                    ServerConnection.setInput(session, connection.openDataInputStream());
					readResponses();
                    ServerConnection.getInput(session).close();
					connection.close();
                    if (disconnecting)
                        break;
                    if (ServerConnection.isConnected(session)) {
						Thread.sleep(2000L);
                        // Example: a timeout of 5000 gives 25 waits of 200 ms after the 2 s pause,
                        // cut short by a disconnect.
                        for (int i = 0; i < ServerConnection.getTimeout(session) / 200 && ServerConnection.isConnected(session); i++)
							Thread.sleep(200L);
                    } else if (ServerConnection.getBuffer(session).size() == 0)
                        break;
                } catch (Exception e) {
                    if (ServerConnection.getRetriesLeft(session) > 0 && !disconnecting) {
						try {
                            // The backoff grows as retries run out: 3 left waits 2 s, 2 waits 4 s,
                            // 1 waits 6 s. At 0, or while disconnecting, the error ends the loop.
                            Thread.sleep(2000 * (3 - ServerConnection.getRetriesLeft(session) + 1));
						} catch(Exception ignored) {}
                        ServerConnection.setRetriesLeft(session, ServerConnection.getRetriesLeft(session) - 1);
					} else {
						throw e;
					}
				}				
			}

		} catch (Exception exception) {
			exception.printStackTrace();
			AppController.showMessage(exception.toString());
		}

        // The listener is told only if at least one request got through. Lock waiters are then
        // woken.
        if (ServerConnection.isEstablished(session) && ServerConnection.getLink(session) != null)
            ServerConnection.getLink(session).onDisconnected();
        ServerConnection.setConnected(session, false);
        ServerConnection.setEstablished(session, false);
        synchronized(session.lock) {
            session.lock.notifyAll();
		}
	}
}
