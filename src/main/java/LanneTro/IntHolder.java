/*
 * Mutable int box with a modified flag that starts false.
 */
package LanneTro;

class IntHolder 
{
	int value;
	boolean modified;

	IntHolder(int value)
	{
		this.modified = false;
		this.value = value;
	}
}
