/*
 * Encodes and decodes a SEQUENCE (tag 0x30) that holds an AlgorithmParser part followed by an
 * Adler32 part. Each part writes its own TLV into a scratch writer, which is then wrapped under
 * the tag. Decoding returns the current offset as soon as either part fails.
 */
package LanneTro;

class XmlElement2 extends Asn1Object
{
	AlgorithmParser header = new AlgorithmParser();
	Adler32 body = new Adler32();

	public XmlElement2() { tag = 0x30; }

	@Override
	public void encodeTo (FieldWriter writer) throws ServiceException
	{
		FieldWriter buffer = new FieldWriter();

		header.writeTo(buffer); // gets its own TLV
		body.writeTo(buffer);
		buffer.setTagByte(tag);
		writer.append(buffer.buildEncoding());
	}

	@Override
	protected int readContent (byte [] buffer, int bodyOffset)
	{
		bodyOffset = header.decode(buffer, bodyOffset);
		if (!header.decoded) return bodyOffset;

		bodyOffset = body.decode(buffer, bodyOffset);
		if (!body.decoded) return bodyOffset;

		return skipEndOfContents(buffer, bodyOffset);
	}
}
