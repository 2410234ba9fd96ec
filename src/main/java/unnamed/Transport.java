/*
 * Connection operations: disconnect, and sending text, raw bytes or a sized stream to a recipient,
 * plus the session id.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface Transport 
{
	void disconnect();
	
	void sendText(String text);
	
	void sendData(byte data[]);
	
	void sendStream(String recipient, String mimeType, InputStream stream, int length) throws IOException;
	
	String getSessionId();
}
