package GardeZa;

/**
 * A buffer of bytes kept with the mode they are held in.
 */
class ModeBuffer {
	private byte[] buffer = new byte[0];
	private int length = 0;
	private int mode = 0;

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Holds the first length bytes of value, in the given mode.
	 */
	public void setBuffer(byte[] value, int length, int mode) {
		this.buffer = value;
		this.length = length;
		this.mode = mode;
	}
}
