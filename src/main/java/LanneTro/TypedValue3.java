/*
 * A string-valued field whose constructor sets tag 13 and value type 1.
 */
package LanneTro;

class TypedValue3 extends ValueField {
	public TypedValue3() {
		setTagAndValueType(13, 1);			// the value
	}

	public String getValue()  {
		return getStringValue();
	}
	public void setValue(String newVal) {
		setStringValue(newVal);
	}
}
