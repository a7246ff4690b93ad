/*
 * Decodes and encodes through an inner RdnSequence6 and copies its done flag; once done, decodeAt
 * returns the offset unchanged without reading.
 */
package GardeZa;

class GeneralNameDecoder extends GeneralNameValue {

    RdnSequence6 delegate = new RdnSequence6();

	@Override
	public void encodeTo(BerCodec codec) throws ApiException {
		delegate.encodeTo(codec);
	}

	@Override
	public int decodeAt(byte[] ba, int offset) throws ApiException {
		if (done) {
			return offset;
		}
		
		int result = delegate.decode(ba, offset);
		done = delegate.done;
		return result;
	}
}
