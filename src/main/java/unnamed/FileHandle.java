/*
 * Opens file connections read-only and exposes their size and streams. Each instance keeps its own
 * connection. openInputStream instead stores its connection in one static field, so closeStatic
 * closes only the connection from the most recent openInputStream call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileHandle {
	private FileConnection connection;
	private static FileConnection staticConnection;
	
	public FileHandle(String url) throws Exception {
		connection = (FileConnection)Connector.open( url, Connector.READ );
	}
	
	public final long getSize() throws IOException {
		return connection.fileSize();
	}
	
	public final DataInputStream openDataStream() throws IOException {
		return connection.openDataInputStream();
	}
	
	public final void close() throws Exception {
		connection.close();
	}
	
	public static InputStream openInputStream(String path) throws Exception {
		InputStream stream;
		staticConnection = (FileConnection)Connector.open( path, Connector.READ );
		stream = staticConnection.openInputStream();
		
		return stream;
	}
	
	public static void closeStatic() throws Exception {
		staticConnection.close();
	}
}
