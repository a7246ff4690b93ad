/*
 * Exposes three untyped values through getFirst, getSecond and getThird.
 */
package LanneTro;

public interface ValueSource2
{
	Object getFirst();
	Object getSecond();
	Object getThird();
}
