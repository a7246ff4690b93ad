package GardeZa;

class StringField extends EventQueueBase {

	public StringField() {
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
