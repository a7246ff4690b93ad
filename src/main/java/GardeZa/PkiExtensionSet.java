/*
 * Decodes and encodes an element with tag 0x30 holding four optional context-tagged fields, 0xA0
 * to 0xA3, each with a default. The constructor sets the defaults: an algorithm identifier with
 * OID 1.3.14.3.2.26 and non-strict parameters, qualifiers 20 and attributes 1. Decoding reads a
 * field only when its tag is the next byte, so absent fields keep their defaults. Encoding leaves
 * out any field still equal to its default, so decoding that output restores the same values.
 */
package GardeZa;

class PkiExtensionSet extends AsnDecoder 
{
	DefaultMedium algorithmIdentifier;
	RsaPssParams subjectInfo;
	IntegerField qualifiers;
	IntegerField attributes;

	public PkiExtensionSet() 
	{
		algorithmIdentifier = new DefaultMedium();
		subjectInfo = new RsaPssParams();
		qualifiers = new IntegerField();
		attributes = new IntegerField();

		algorithmIdentifier.algorithm.oid = "1.3.14.3.2.26";
		algorithmIdentifier.parameters.setStrict(false);

		qualifiers.value = 20;
		attributes.value = 1;

		expectedTag = 0x30;
	}

	@Override
	protected int decodeContent(byte[] contentBytes, int endOffset) 
	{
		int TAG_algorithmIdentifier = 0xA0;
		// Each tag is checked once, at the current offset, in the order 0xA0 to 0xA3. A field that
		// appears after a later tag has already been read is left unread.
		if (readByte(contentBytes, endOffset) == TAG_algorithmIdentifier) 
		{
			// A generic decoder set to the context tag consumes the outer tagged wrapper. The
			// field then decodes that wrapper's content.
			AsnDecoder algorithmIdentifierParser = new AsnDecoder();
			algorithmIdentifierParser.setTagNumber(TAG_algorithmIdentifier);
			endOffset = algorithmIdentifierParser.decodeFrom(contentBytes, endOffset);
			algorithmIdentifier.decode(algorithmIdentifierParser.content);
		}

		int TAG_subjectInfo = 0xA1;
		if (readByte(contentBytes, endOffset) == TAG_subjectInfo) 
		{
			AsnDecoder subjectInfoParser = new AsnDecoder();
			subjectInfoParser.setTagNumber(TAG_subjectInfo);
			endOffset = subjectInfoParser.decodeFrom(contentBytes, endOffset);
			subjectInfo.decode(subjectInfoParser.content);
		}

		int TAG_QUALIFIERS = 0xA2;
		if (readByte(contentBytes, endOffset) == TAG_QUALIFIERS) 
		{
			AsnDecoder QUALIFIERSParser = new AsnDecoder();
			QUALIFIERSParser.setTagNumber(TAG_QUALIFIERS);
			endOffset = QUALIFIERSParser.decodeFrom(contentBytes, endOffset);
			qualifiers.decode(QUALIFIERSParser.content);
		}

		int TAG_ATTRIBUTES = 0xA3;
		if (readByte(contentBytes, endOffset) == TAG_ATTRIBUTES) 
		{
			AsnDecoder ATTRIBUTESParser = new AsnDecoder();
			ATTRIBUTESParser.setTagNumber(TAG_ATTRIBUTES);
			endOffset = ATTRIBUTESParser.decodeFrom(contentBytes, endOffset);
			attributes.decode(ATTRIBUTESParser.content);
		}

		// complete is set even when no field was present. In that case the returned offset is
		// unchanged from the input.
		this.complete = true;
		return endOffset;
	}

	@Override
	public void encodeTo(DerBuffer tagEncoder) throws ProtocolException 
	{
		// Fields are gathered in an inner buffer so that the outer 0x30 tag can wrap all of them
		// together.
		DerBuffer actParamEncoder = new DerBuffer();
		{
			// The identifier is written only when its OID differs from the constructor's default,
			// so a default OID produces no 0xA0 field.
			if (algorithmIdentifier != null && !algorithmIdentifier.algorithm.oid.equals("1.3.14.3.2.26")) 
			{
				DerBuffer actParamEncoder2 = new DerBuffer();
				algorithmIdentifier.encodeTo(actParamEncoder2);
				actParamEncoder2.setEncodeTag(0xA0);
				actParamEncoder.appendData(actParamEncoder2.buildEncoding());
			}

			// The subject info is judged by its mask-generation algorithm OID against the same
			// default OID. A null subject info or a null maskGenAlgorithm skips the field.
			if (subjectInfo != null && subjectInfo.maskGenAlgorithm != null && !subjectInfo.maskGenAlgorithm.algorithm.oid.equals("1.3.14.3.2.26")) 
			{
				DerBuffer actParamEncoder2 = new DerBuffer();
				subjectInfo.encodeTo(actParamEncoder2);
				actParamEncoder2.setEncodeTag(0xA1);
				actParamEncoder.appendData(actParamEncoder2.buildEncoding());
			}

			// Qualifiers and attributes are written only when they differ from their default
			// values.
			if (qualifiers.value != 20)
			{
				DerBuffer actParamEncoder2 = new DerBuffer();
				qualifiers.encodeTo(actParamEncoder2);
				actParamEncoder2.setEncodeTag(0xA2);
				actParamEncoder.appendData(actParamEncoder2.buildEncoding());
			}

			if (attributes.value != 1)
			{
				DerBuffer actParamEncoder3 = new DerBuffer();
				attributes.encodeTo(actParamEncoder3);
				actParamEncoder3.setEncodeTag(0xA3);
				actParamEncoder.appendData(actParamEncoder3.buildEncoding());
			}
		}
		// When all four fields are at their defaults, the output is the 0x30 tag around empty
		// content.
		actParamEncoder.setEncodeTag(expectedTag);
		tagEncoder.appendData(actParamEncoder.buildEncoding());
	}
}
