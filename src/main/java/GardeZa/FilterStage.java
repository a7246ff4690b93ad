/*
 * Holds a string element: decoding fills value, and encoding writes it under the tag last
 * received.
 */
package GardeZa;

class FilterStage extends GeneralNameValue {

	String value = "";

	public FilterStage() {
		expectedTag = 23;
		setCheckType(false);
	}

	@Override
	public void encodeTo(BerCodec dec) throws ApiException {
		dec.writeOctetString(ByteUtils.stringToBytes(value), expectedTag);
	}

	@Override
	protected void onComplete() {
		value = ByteUtils.bytesToString(content);
		expectedTag = tag;
	}
	
}
