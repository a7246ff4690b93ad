/*
 * Three int fields; third starts at 1 and becomes 3 when start is 1.
 */
package GardeZa;

class PairInfo
{
	public int first = 0;
	public int second = 0;
	public int third = 1;


	public PairInfo(int start)
	{
		this.first = start;
		if (this.first == 1)
			this.third = 3;
	}

}
