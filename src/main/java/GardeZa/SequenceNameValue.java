package GardeZa;

class SequenceNameValue extends GeneralNameValue
{
IntegerField2 extensions = new IntegerField2();
ChainedEncoder chainedEncoder = new ChainedEncoder();
CsvDefaults csvDefaults = new CsvDefaults();
SignatureAlgorithm nestedValue = new SignatureAlgorithm();
RowSetAdapter rowSetAdapter = new RowSetAdapter();

/**
 * Create an empty object.
 * 
 */
public SequenceNameValue()
{
  // The expected tag must be set after super() so the base decoder checks for a SEQUENCE.
  super();
	// SEQUENCE tag.
	expectedTag = 48;
}
/**
 * Encodes the elements to a BER codec.
 *
 * @param b The BER codec object to write to.
 * @throws ApiException
 */
@Override
public void encodeTo(BerCodec b) throws ApiException
{
  // Write the elements to the codec in order.

	// Build the buffer to encode.
  BerCodec b2 = new BerCodec();

  // Encoding order must match decodeContent; the defaults element is decoded only for choice 2 and
  // is never encoded.
  extensions.encodeTo(b2);
	chainedEncoder.encodeTo(b2);
  nestedValue.encodeTo(b2);
	rowSetAdapter.encodeTo(b2);

	// Encode the content.
  b2.setIdentifier(expectedTag);
  // Content goes into a separate codec first so the tag and length can wrap the complete body.
  b.appendPacket(b2.buildPacket());
}
/**
 * Decodes the elements of an encoded sequence.
 *
 * @param data The buffer containing the encoded elements.
 * @param offset The start location within the buffer.
 * @return An offset to the start of the next element.
 */
@Override
protected int decodeContent(byte[] data, int offset) 
{
  // Start the decoding process.
  offset = extensions.decode(data, offset);

  // Is there a valid extensions element?
  if (extensions.done == false)
	{
		// No, stop now.
		return offset;
	}

  // Determine what formatter to read next.
	if (extensions.value == 0)
	{
	  // This is a Chained formatter.
	  offset = chainedEncoder.decode(data, offset);

		// Is there a valid chained element?
	  if (chainedEncoder.done == false)
		{
			// No, stop now.
			return offset;
		}
	}
  
	// Is there an CsvDefaults element?
  else if (extensions.value == 2)
	{
		// Decode the element now.
	  offset = csvDefaults.decode(data, offset);
		// Is there a valid CsvDefaults element?
	  if (csvDefaults.done == false)
		{
			// No, stop now.
			return offset;
		}
	}

	// Decode the nested value.
	offset = nestedValue.decode(data, offset);
  
	// Is there a valid nested value?
  if (nestedValue.done == false)
	{
		// No, stop now.
		return offset;
	}
  
	// Determine what rowsets to read next.
	offset = rowSetAdapter.decode(data, offset);

	// Do we have a valid rowset?
  if (rowSetAdapter.done == false)
	{
		// No, stop now.
		return offset;
	}
  
	// End the decoding process.
  return decodeEnd(data, offset);
}
}
