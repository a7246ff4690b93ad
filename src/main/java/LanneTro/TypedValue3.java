package LanneTro;

class TypedValue3 extends AbstractParamSet {
	public TypedValue3() {
		// Field 13 holds the value that the accessors below read and write.
		initField(13, 1);			// the value
	}

	public String getValue()  {
		return getFieldValue();
	}
	public void setValue(String newVal) {
		setFieldValue(newVal);
	}
}
