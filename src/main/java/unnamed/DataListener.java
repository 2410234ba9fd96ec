/*
 * Callback that receives a block of bytes through onData.
 */
package unnamed;

public interface DataListener {

    void onData(byte[] data);
}
