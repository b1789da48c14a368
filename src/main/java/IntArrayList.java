/*
 * Keeps int arrays in insertion order in a Vector. Arrays are stored by reference, so a caller's
 * later changes show in the list.
 */
import java.util.Vector;

public final class IntArrayList
{
  private Vector items = new Vector();
  
  public final void clear()
  {
    items.removeAllElements();
  }
  
  public final int size()
  {
    return items.size();
  }
  
  public final void add(int[] values)
  {
    items.addElement(values);
  }
  
  public final int[] get(int index)
  {
    return (int[])items.elementAt(index);
  }
  
  public final void removeAt(int index)
  {
    items.removeElementAt(index);
  }
}
