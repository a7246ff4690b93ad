/*
 * Mutable int counter that starts at one and rises by one per increment call.
 */
package GardeZa;

class Counter
{
	public int count = 1;
	
	public Counter()
	{
	}

	public void increment()
	{
		count++;
	}
}
