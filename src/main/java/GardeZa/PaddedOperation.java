package GardeZa;

/**
 * A cipher operation whose padding of the last block can be turned on or off.
 */
interface PaddedOperation {
	void setPaddingEnabled(boolean enabled);
}
