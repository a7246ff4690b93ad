/*
 * Encodes its content as an octet string under tag 12, set in the constructor.
 */
package GardeZa;

class FixedSizeField extends GeneralNameValue {

	public FixedSizeField() {
		this.expectedTag = 12;
	}

	@Override
	public void encodeTo(BerCodec encoder) throws BerException {
		encoder.writeOctetString(this.content, this.expectedTag);
	}
}
