/*
 * Read-only wrapper over a file connection opened from a Connector URL path, giving the file size,
 * a data stream for reading, and a close. The connection opens in the constructor, so an open
 * failure throws there.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileReader {
	private FileConnection fileConnection;

	public FileReader(String path) throws IOException {
		// Mode 1 is Connector.READ.
		this.fileConnection = ((FileConnection) Connector.open(path,
				1));
	}

	public final long size() throws IOException {
		return this.fileConnection.fileSize();
	}

	public final DataInputStream openStream() throws IOException {
		return this.fileConnection.openDataInputStream();
	}

	public final void close() throws IOException {
		((Connection) this.fileConnection).close();
	}
}
