package LanneTro;

/**
 * Mode settings.
 */
class ModeSettings {
	public int mode = 0;
	public int offset = 0;
	public int step = 1;

	public ModeSettings(int type) {
		mode = type;

		// Mode 1 uses a step of 3; every other mode uses 1.
		if (mode == 1)
			step = 3;
	}
}
