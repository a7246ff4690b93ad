/*
 * Last-in, first-out stack kept in a Vector whose last element is the top. pop and peek throw
 * ErrorUtil with code 3501 on an empty stack.
 */
package GardeZa;

import java.util.Vector;

public class ObjectStack {

    private Vector elements;

    public ObjectStack() {
        elements = new Vector();
    }

    public void push(Object item) {
        elements.add(item);
    }

    public Object pop() {
        if (isEmpty()) {
            throw new ErrorUtil(STACK_EMPTY_ERROR, "Stack is empty.");
        }

        Object item = elements.get((size() - 1));
        elements.removeElementAt(size() - 1);
        return item;
    }

    public Object peek() {
        if (isEmpty()) {
            throw new ErrorUtil(STACK_EMPTY_ERROR, "Stack is empty.");
        }

        return elements.get((size() - 1));
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return (size() == 0);
    }

    public void clear() {
        elements.clear();
    }

    // Peeks at item at position loc from top of stack
    public Object peekAt(int loc) {
        // peekAt(0) is the top and peekAt(1) the item below it; loc is not range-checked here, so
        // a bad value fails inside Vector.get.
        return elements.get((size() - loc - 1));
    }
    public static final int STACK_EMPTY_ERROR = 3501;
}
