package LanneTro;

/**
 * Implements the X509.V3 extensions object to make a generic Subject Alternative Name extension.
 */
class SubjectAltNameExtension extends Asn1Type
{
	/**
	 * The name value to store.
	 */
	String  textValue = "";
	/**
	 * The general name type value.
	 */
	int  tagNumber  = 0;

	/**
	 * Default constructor.
	 */
	public SubjectAltNameExtension()
	{
		// 160 is 0xA0, context-specific constructed tag 0; the low four bits select the general
		// name type.
		tag = 160;
	}

	/**
	 * public overridden encode
	 *
	 * @param encoding encoder receiving the encoded name.
	 */
	@Override
	public void encode(BerCodec encoding) throws DriverException
	{
		BerCodec itemEncoding;

		itemEncoding = new BerCodec();
		itemEncoding.setTag(tag);
		// Only the low four bits are kept, so types above 15 cannot be represented.
		tagNumber = tag & 0xf;

		switch (tag & 0xf)
		{
			// these tags encode the same

			case 1:
			case 2:
			case 6:
				// Types 1, 2 and 6 are written as raw string bytes with no further checks.
				itemEncoding.writeRaw(ByteArrays4.getBytes(textValue));
			break;

			case 7:                                         // IPv4 address, 4 octets
				String[] octets;

				octets = ByteArrays4.split(textValue, ".");

				// Requires exactly four dot-separated parts; more or fewer throws.
				if (octets.length != 4)
				{
					throw new DriverException(textValue + " not supported");
				}

				byte[] octetsValue = new byte[4];

				// Each part is masked to 8 bits, so "256" becomes 0 and "300" becomes 44; a
				// non-numeric part throws NumberFormatException.
				octetsValue[0] = ((byte)(Integer.parseInt(octets[0]) & 0x00FF));
				octetsValue[1] = ((byte)(Integer.parseInt(octets[1]) & 0x00FF));
				octetsValue[2] = ((byte)(Integer.parseInt(octets[2]) & 0x00FF));
				octetsValue[3] = ((byte)(Integer.parseInt(octets[3]) & 0x00FF));

				itemEncoding.writeRaw(octetsValue);
			break;

			default:
				throw new DriverException("SubjectAltName:" + tag + " not supported.");
		}

		encoding.appendData(itemEncoding.encode());
		return;
	}

	/**
	 * SubjectAltNameExtension decode
	 *
	 * @param encoding encoded bytes.
	 * @param p0 position to start decoding at.
	 *
	 * @return position after decoding.
	 */
	@Override
	public int decode(byte[] encoding, int p0)
	{
		// A failed decode returns p0, meaning nothing was consumed.
		int p = p0;
		Asn1Type decoded = null;

		// quick sanity check

		if (p >= encoding.length)
		{
			// EOF!

			return p;
		}

		// determine what type of name this is

		tagNumber = readTag(encoding, p) & 0xf;

		// Types other than 0, 1, 2, 6 and 7 are decoded as a generic value with no text.
		switch (tagNumber)
		{
			case 0:
				decoded = new ContentTypeAttribute();
			break;

			case 1:
				decoded = new InvalidDataTypeException();
			break;

			case 2:
				decoded = new InvalidDataTypeException();
			break;

			case 6:
				decoded = new InvalidDataTypeException();
			break;

			case 7:
				decoded = new BinaryValue3();
			break;

			default:
				decoded = new InvalidDataTypeException();
			break;
		}

		// Sets the context-specific bit 0x80, so the stored tag reflects the decoded type.
		tag = tagNumber | 0x80;

		decoded.setTag(readTag(encoding, p));
		p = decoded.decode(encoding, p);

		if (decoded.valid == false)
		{
			// failure decoding this tag

			return p0;
		}

		if ((tagNumber == 0) &&
			(((ContentTypeAttribute)decoded).oidDecoder.oid.equals("1.3.6.1.4.1.311.20.2.3")))
		{
			// the name ends at the first zero byte

			int l;
			byte[] s;

			s = ((ContentTypeAttribute)decoded).valueCodec.delegate.value;

			// If no zero byte is found, l ends at s.length and the whole array is used.
			for (l = 0; l < s.length; l++)
			{
				if (s[l] == 0)
				{
					break;
				}
			}

			textValue = ByteArrays4.decodeString(s, 0, l);
		}
		else if (tagNumber == 7 && decoded.value.length == 16)
		{
			textValue = "";
			for (int i = 0; i < 16; i += 2)
				textValue += (i > 0 ? ":" : "") + Integer.toHexString(((decoded.value[i] & 0xFF) << 8) | (decoded.value[i + 1] & 0xFF));
		}
		else if (tagNumber == 7)
		{
			// 4 octet name

			if (decoded.value.length != 4)
			{
				// invalid tlv structure

				throw new DriverException(446, "Error decoding.");
			}

			// Each byte is masked with 0xFF so values above 127 print unsigned: byte -64 prints as
			// 192.
			textValue = "" + (decoded.value[0] & 0xFF) + "." + (decoded.value[1] & 0xFF) + "." + (decoded.value[2] & 0xFF) + "." + (decoded.value[3] & 0xFF);
		}
		else
		{
			// convert the name value to a string; the other forms have no text

			textValue = (tagNumber > 2 && tagNumber != 6) ? null : ByteArrays4.bytesToString(decoded.value);
		}

		// copy encoding and value information to this tlv

		rawEncoding = decoded.rawEncoding;
		// Copied so that this object re-encodes to the same bytes it was decoded from.
		rawContent = decoded.rawContent;

		// advance past subject alt name

		return advance(encoding, p);
	}

}
