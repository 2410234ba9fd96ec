package unnamed;

/**
 * Told the index of the entry chosen in a ChoiceList.
 */
public interface IndexListener {
	void onSelected(int index);
}
