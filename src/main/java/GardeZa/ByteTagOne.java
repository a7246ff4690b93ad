/*
 * Fixes the byte value handed to ByteTagBase at 1; adds nothing else.
 */
package GardeZa;

final class ByteTagOne extends ByteTagBase {
	/**
	 * Constructor
	 */
	public ByteTagOne() {
		super((byte) 1);
	}
}
