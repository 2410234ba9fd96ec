/*
 * Callback contract for a transfer: start, error message, and a sender's named incoming stream.
 */
package unnamed;

import java.io.InputStream;

public abstract class TransferHandler {
	public abstract void onStart();
	public abstract void onError(String error);
	public abstract void onReceive(String sender,String filename,InputStream source,int size) throws Exception;
}
