package GardeZa;

class GeneralNameDecoder extends GeneralNameValue {

    NameValueDecoder delegate = new NameValueDecoder();

	@Override
	public void encode(BerCodec codec) throws ApiException {
		delegate.encode(codec);
	}

	@Override
	public int decode(byte[] ba, int offset) throws ApiException {
		if (decoded) {
			return offset;
		}
		
		int result = delegate.decode(ba, offset);
		decoded = delegate.decoded;
		return result;
	}
}
