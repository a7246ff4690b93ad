/*
 * Keeps a last-in, first-out stack in a Vector, with the top at the last index.
 */
package GardeZa;

import java.util.Vector;

/**
 * An extremely simple stack class. Operations include push, pop, peek, and size.
 */
public class Stack2 
{
    @SuppressWarnings("unchecked")
	private Vector items;

    @SuppressWarnings("unchecked")
	public Stack2() 
    {
        items = new Vector();
    }
    
    @SuppressWarnings("unchecked")
    public void push(Object value) 
    {
        items.add(value);
    }

    public Object pop() 
    {
        // Popping or peeking an empty stack throws ProtocolException 3501 instead of an index
        // error.
        if (isEmpty()) throw new ProtocolException(3501, "Stack is empty.");

        Object value = items.get(size()-1);
        items.removeElementAt(size()-1);
        return value;
    }
    
    public Object peek() 
    {
        if (isEmpty()) throw new ProtocolException(3501, "Stack is empty.");
        return items.get(size()-1);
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

    public Object fromTop(int pos)
    {
    	// pos counts down from the top, so 0 is the top item and 1 is the one below it; positions
    	// beyond the stack fail in Vector.get.
    	return items.get(size()-pos-1);
    }
}
