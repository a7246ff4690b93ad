/*
 * Keeps a stack of names, each paired with a counter that the top-only methods read or change.
 * Both arrays start at 16 slots and double together when full, copying only the live entries.
 */
package GardeZa;

class NameStack2 
{
	private String[] names = new String[16];
	private int[] counts = new int[16];
	private int capacity = names.length;
	private int depth = 0;
	private int state = 0;
	
	public void push(String name) 
	{
		if (depth == capacity)
		{
			capacity *= 2;
			String[] temp = new String[capacity];
			System.arraycopy(names, 0, temp, 0, depth);
			names = temp;
			
			int[] temp2 = new int[capacity];
			System.arraycopy(counts, 0, temp2, 0, depth);
			counts = temp2;
		}
		
		names[depth] = name;
		// The counter is reset because a slot freed by pop is reused by the next push.
		counts[depth] = 0;
		depth++;
	}

	/**
	 * Requires depth above zero; nothing checks it here.
	 */
	public void pop() 
	{
		depth--;
	}
	
	public void setState(int state)
	{
		this.state = state;
	}
	
	public String peekName()
	{
		return names[depth - 1];
	}

	public void setTopCount(int count)
	{
		counts[depth - 1] = count;
	}
	
	public void incrementTopCount()
	{
		counts[depth - 1]++;
	}
	
	public int getDepth()
	{
		return depth;
	}
}
