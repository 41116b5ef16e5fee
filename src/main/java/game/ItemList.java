package game;

/**
 * A fixed pool of items. The items in use are linked from head through Actor.next; the free ones
 * wait on a stack, so releasing an item leaves its next link readable.
 */
public final class ItemList {
	public Actor head;
	private final Monster[] free;
	private int freeCount;

	public ItemList(Monster[] items) {
		free = new Monster[items.length];
		for (int i = 0; i < items.length; i++)
			free[freeCount++] = items[i];
	}

	/**
	 * Returns null when every item is in use.
	 */
	public Monster obtain() {
		if (freeCount == 0)
			return null;
		// The item released last is the first obtained again.
		Monster item = free[--freeCount];
		item.next = head;
		head = item;
		return item;
	}

	public void release(Monster item) {
		if (head == item) {
			head = item.next;
		} else {
			Actor node = head;
			// The item must be in use; otherwise this walks off the end of the list.
			while (node.next != item)
				node = node.next;
			node.next = item.next;
		}
		// item.next is kept, so a loop standing on the item still reaches the rest.
		free[freeCount++] = item;
	}
}
