package unnamed;

/**
 * Menu entry built with a null second argument, adding the fields GroupedList keeps for a
 * group header: start position, entry and enabled counts, and the expanded flag (checked).
 */
public class MenuItem extends MenuItem2 {
    int startIndex;
    int enabledCount;
    public int entryCount;
    boolean checked = false;

    public MenuItem(String text) {
        super(text, null);
    }
}
