/*
 * Holds one buddy's group index and status code for the buddy list.
 */
package unnamed;

public final class BuddyEntry {
	public int groupIndex,status;
	private BuddyEntry(BuddyList list) {
	}
	public BuddyEntry(BuddyList list,BuddyEntry other) {
		this(list);
	}
}
