/*
 * Growable list of int values kept as boxed Integer objects in a Vector, read and removed by
 * position.
 */
import java.util.Vector;

public final class IntList {
	private Vector items = new Vector();

	public final void clear() {
		this.items.removeAllElements();
	}

	public final int size() {
		return this.items.size();
	}

	public final void add(int value) {
		this.items.addElement(new Integer(value));
	}

	public final int get(int index) {
		// An index outside 0 to size() - 1 throws from Vector.
		return ((Integer) this.items.elementAt(index)).intValue();
	}

	public final void removeAt(int index) {
		this.items.removeElementAt(index);
	}
}
