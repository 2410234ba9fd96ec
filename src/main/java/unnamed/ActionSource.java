/*
 * Base for components that raise commands: it holds at most one ActionListener, and fireCommand
 * starts a new RequestThread with the command only while a listener is set.
 */
package unnamed;

import java.util.Vector;

public abstract class ActionSource {
    Vector items = new Vector();
    Command2 defaultCommand;
    ActionListener listener = null;

    public final void setListener(ActionListener listener) {
        this.listener = listener;
    }

    final void fireCommand(Command2 command) {
        if (this.listener != null) {
            new RequestThread(this, command).start();
        }
    }
}
