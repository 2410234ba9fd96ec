/*
 * Single callback that receives a Command2; ActionSource holds one of these as its listener.
 */
package unnamed;

public interface ActionListener {
    void onCommand(Command2 command);
}
