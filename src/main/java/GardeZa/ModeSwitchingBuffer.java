package GardeZa;

/*
* A buffer that starts in mode 2 and returns to mode 0 once its contents are replaced.
*/
class ModeSwitchingBuffer extends ModeBuffer {

	public ModeSwitchingBuffer() {
		setMode(2);
	}

	@Override
	public void setBuffer(byte[] value, int length, int mode) {
		// The value, length and mode arguments are not stored; the only effect is switching the
		// mode to 0.
		setMode(0);
	}

}
