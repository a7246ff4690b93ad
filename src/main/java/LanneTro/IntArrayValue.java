/*
 * A record that carries an int array, stored as given, under a fixed type byte.
 */
package LanneTro;

public final class IntArrayValue extends TypedRecord {

	public final int[] values;

	public IntArrayValue(int[] values) {
		super((byte)-87);
		this.values = values;
	}
}
