package unnamed;

/**
 * Menu entry built with a null second argument, adding layout width bounds, a position index and a
 * check state.
 */
public class MenuItem extends MenuItem2 {
    int minWidth;
    int maxWidth;
    public int index;
    boolean checked = false;

    public MenuItem(String text) {
        super(text, null);
    }
}
