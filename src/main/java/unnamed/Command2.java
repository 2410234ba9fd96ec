/*
 * A labelled command tied to the ActionSource that created it, with an optional list of further
 * commands. The list is created on the first addListener call, so getListeners returns null until
 * then.
 */
package unnamed;

import java.util.Vector;

public final class Command2 {
	private Vector listeners;
	private String label;
	private ActionSource owner;

	public Command2(ActionSource owner, String label) {
		this.owner = owner;
		this.label = label;
	}

	public final String getLabel() {
		return this.label;
	}

	public final ActionSource getOwner() {
		return this.owner;
	}

	public final void addListener(Command2 command) {
		if (this.listeners == null) {
			this.listeners = new Vector();
		}
		this.listeners.addElement(command);
	}

	public final Vector getListeners() {
		return this.listeners;
	}
}
