import java.util.Vector;

/**
 * An ordered list. The size given is only the starting capacity: the list grows past it, so a
 * long script is never cut short.
 */
public final class BoundedSlots {
    public int count;
    private Vector items;

    public BoundedSlots(int size) {
        items = new Vector(size);
    }

    public void add(Object item) {
        items.addElement(item);
        count = items.size();
    }

    public Object getByKey(int key) {
        return items.elementAt(key);
    }

    /**
     * The items after key shift down by one.
     */
    public void removeByKey(int key) {
        items.removeElementAt(key);
        count = items.size();
    }

    public void clear() {
        items.removeAllElements();
        count = 0;
    }
}
