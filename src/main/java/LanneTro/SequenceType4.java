/*
 * A tagged sequence of three parts, version, serial and content, which are encoded and decoded in
 * that order.
 */
package LanneTro;

class SequenceType4 extends Asn1Object
{
	VersionCodec version = new VersionCodec();
	RdnSequenceWriter serial = new RdnSequenceWriter();
	SequenceContent content;

	public SequenceType4()
	{
		this.tag = 48;
		this.content = new SequenceContent();
	}

	/**
	 * The sink goes to the content part only.
	 */
	public SequenceType4(DataSink2 sink)
	{
		this.tag = 48;
		this.content = new SequenceContent(sink);
	}

	@Override
	public void encodeTo(FieldWriter output)
			throws ServiceException
	{
		FieldWriter buffer = new FieldWriter();

		this.version.encode(buffer);
		this.serial.encode(buffer);
		this.content.encode(buffer);

		buffer.setTagByte(this.tag);
		output.append(buffer.buildEncoding());
	}

	@Override
	protected int readContent(byte[] data, int offset)
	{
		// Each part starts where the previous one ended. If a part is not finished, its offset is
		// returned at once, so finishDecode runs only after all three parts are complete.
		int i = this.version.parse(data, offset);
		if (!this.version.decoded)
			return i;

		int j = this.serial.parse(data, i);
		if (!this.serial.complete)
			return j;

		int k = this.content.parse(data, j);
		if (!this.content.complete)
			return k;

		return finishDecode(data, k);
	}
}
