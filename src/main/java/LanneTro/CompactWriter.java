/*
 * Pairs a row encoder with a value source, a MessageBuffer key it creates itself and a running
 * block offset. encodeTo writes a block with a fixed code at the current offset, advance moves
 * that offset, and decodeFrom passes the source and key to writeRowsBatch.
 */
package LanneTro;

class CompactWriter  {

	AbstractRowWriter encoder;
	ValueSource output;
	int offset;
	MessageBuffer key;

	public CompactWriter(AbstractRowWriter encoder, ValueSource output, int blockNo) {
		this.offset = blockNo; this.output = output; this.encoder = encoder;
		this.key = new MessageBuffer();
	}	

	public void encodeTo(TransportHandler reply) throws ProtocolException {
		encoder.writeBlock(reply, this.key, (short)0xC1, this.offset);
	}

	public void advance(int page) { this.offset += page; }

	public void decodeFrom(TransportHandler request) throws ProtocolException {
		this.encoder.writeRowsBatch(request, this.output, this.key, true);

	}
}
