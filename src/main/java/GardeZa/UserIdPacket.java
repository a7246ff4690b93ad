package GardeZa;

class UserIdPacket extends EventQueueBase {

	public UserIdPacket() {
		// Sets up the field with fixed configuration values.
		configure(13, 1);
	}

	public String getText() {
		return getValue();
	}

	public void setText(String value) {
		setValue(value);
	}

}
