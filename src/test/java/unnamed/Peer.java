package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Another user of the gateway, on the other end from the phone: a plain socket client speaking
 * the gateway's records (writeUTF, fields split by \0) that keeps what it receives.
 */
public final class Peer {
	private final Socket socket;
	private final DataOutputStream out;
	private final List<String> received = new ArrayList<String>();

	/** Connects, authenticates and signs in to Yahoo! (protocol 0) as the given id. */
	public Peer(String user, String password, String yahooId, String yahooPassword) throws Exception {
		Gateway.start();
		socket = new Socket(System.getProperty("gateway.host"), 6652);
		out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		new Thread() {
			public void run() {
				try {
					for (;;) {
						String record = in.readUTF();
						if (record.startsWith("BIN ")) {
							in.skipBytes(Integer.parseInt(record.substring(4)));
						}
						synchronized (received) {
							received.add(record);
						}
					}
				} catch (IOException e) {
				}
			}
		}.start();
		send("AUTH " + user + " " + password);
		expect("AUTH\0");
		send("0LOGIN\0" + yahooId + "\0" + yahooPassword);
		expect("0LOGIN\0");
	}

	public void send(String record) throws IOException {
		synchronized (out) {
			out.writeUTF(record);
			out.flush();
		}
	}

	/** Sends a binary record: "BIN n", then the n bytes (a display image upload). */
	public void sendData(byte[] data) throws IOException {
		synchronized (out) {
			out.writeUTF("BIN " + data.length);
			out.write(data);
			out.flush();
		}
	}

	/** Waits for a record that starts with the text, and returns it. */
	public String expect(final String start) {
		final String[] found = new String[1];
		Phone.waitFor(new Phone.Until() {
			public boolean done() {
				synchronized (received) {
					for (String r : received) {
						if (r.startsWith(start)) {
							found[0] = r;
							received.remove(r);
							return true;
						}
					}
				}
				return false;
			}
		});
		if (found[0] == null) {
			throw new AssertionError("no record " + start.replace('\0', '|') + " in " + received);
		}
		return found[0];
	}

	public void close() throws IOException {
		send("CLOSE");
		socket.close();
	}
}
