package unnamed;

/**
 * Gets the keys a screen does not use itself.
 */
public interface MenuHandler {
	boolean handleKey(int keyCode);
}
