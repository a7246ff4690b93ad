/*
 * Last-in-first-out stack kept in a Vector whose last element is the top; pop and peek throw
 * DriverException 3501 when it is empty.
 */
package LanneTro;

import java.util.Vector;

public class ObjectStack
{
    private Vector items = new Vector();

    public ObjectStack()
    {
    }

    public void push(Object o)
    {
        items.add(o);
    }

    public Object pop()
    {
        if (isEmpty())
            throw new DriverException(3501, "Stack is empty.");
        Object o = items.get(size() - 1);
        items.removeElementAt(size() - 1);
        return o;
    }

    public Object peek()
    {
        if (isEmpty())
            throw new DriverException(3501, "Stack is empty.");
        return items.get(size() - 1);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isEmpty()
    {
        return size() == 0;
    }

    public void clear()
    {
        items.clear();
    }

    public Object peekAt(int index)
    {
        // The index counts down from the top: with three items, 0 gives the last pushed and 2 the
        // first.
        return items.get((size() - index) - 1);
    }
}
