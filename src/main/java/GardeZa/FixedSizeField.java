package GardeZa;

class FixedSizeField extends BerDecoder2 {

	public FixedSizeField() {
		this.expectedTag = 12;
	}

	@Override
	public void encodeTo(BerCodec encoder) throws BerException {
		encoder.writeOctetString(this.content, this.expectedTag);
	}
}
