/*
 * Holds an ordered list of byte-array lines in a Vector, appended with add and read back by index.
 */
import java.util.Vector;

public final class TextList {
	private Vector items = new Vector();

	public final void clear() {
		this.items.removeAllElements();
	}

	public final int size() {
		return this.items.size();
	}

	public final void add(byte[] line) {
		this.items.addElement(line);
	}

	public final byte[] get(int index) {
		return (byte[]) this.items.elementAt(index);
	}
}
