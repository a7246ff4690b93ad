package LanneTro;

/**
 * Delegates to an inner encoder and stops once it is complete.
 */

class StreamEncoder extends BerDecoder {

    RdnSequenceEncoder encoder = new RdnSequenceEncoder();

    @Override
    public void encodeTo(DerWriter3 dto) throws ConfigException {
	encoder.encodeTo(dto);
    }

    @Override
    public int readNext(byte buf[], int start) throws ConfigException {

	// Once complete, calls return start without touching buf, and completion is copied from the
	// inner encoder after each call.
	if (complete)
	    return start;

	start = encoder.readNext(buf, start);
	complete = encoder.complete;
	return start;
    }
}
