import java.util.Vector;

/**
 * An ordered list. The size given is only the starting capacity: the list grows past it, so a
 * long script is never cut short.
 */
public final class BoundedSlots {
    public int count;
    private Vector items;

    public BoundedSlots(int initialSize) {
        items = new Vector(initialSize);
    }

    public void add(Object item) {
        items.addElement(item);
        count = items.size();
    }

    public Object getAt(int listIndex) {
        return items.elementAt(listIndex);
    }

    /**
     * The items after listIndex shift down by one.
     */
    public void removeAt(int listIndex) {
        items.removeElementAt(listIndex);
        count = items.size();
    }

    public void clear() {
        items.removeAllElements();
        count = 0;
    }
}
