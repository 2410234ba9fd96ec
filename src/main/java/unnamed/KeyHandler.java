package unnamed;

/**
 * What a ScrollBar scrolls.
 */
public interface KeyHandler {
	void scrollBy(int amount);
}
