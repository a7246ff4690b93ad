/*
 * Declares one query, getSize, for types that can report a count.
 */
package LanneTro;

public interface Countable
{
	int getSize();
}
