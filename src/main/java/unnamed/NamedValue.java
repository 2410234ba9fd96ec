/*
 * Mutable pair of a name and a count that callers set directly.
 */
package unnamed;

public final class NamedValue {

	public String name;
	/**
	 * Starts at zero because the constructor sets only the name.
	 */
	public int onlineCount;

	public NamedValue(String name) {
		this.name = name;
	}
}
