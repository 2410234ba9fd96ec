package unnamed;

public final class NamedValue {

	public String name;
	public int index;

	public NamedValue(String name) {
		this.name = name;
	}
}
