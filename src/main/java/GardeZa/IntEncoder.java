/*
 * Writes its content as an octet string under the tag set in the constructor.
 */
package GardeZa;

class IntEncoder extends GeneralNameValue {
	public IntEncoder() {
		expectedTag = 4;
	}

	@Override
	public void encodeTo(BerCodec dest) throws ApiException {
		dest.writeOctetString(content, expectedTag);
	}
}
