/*
 * Callback taking a long and an int and returning nothing; its single abstract method lets a
 * lambda implement it.
 */
package LanneTro;

interface Callback4 {
	public void accept(long l, int i);
}
