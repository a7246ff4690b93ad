/*
 * Receives text values and long values, each with a type code; the argument order differs between
 * the two.
 */
package GardeZa;

public interface ValueListener2 {
	void onText(int type, String text);
	void onNumber(long value, int type);
}
