package GardeZa;

/**
 * Chunk element whose content is either gathered in this object or streamed into an optional sink
 * instead of being kept.
 */
class ChunkedInputFilter extends ByteArrayPacket
{
	ByteSink3 filter = null; 
	int consumed = 0;
	// Set once a header read is the end-of-contents marker (zero tag and zero length).
	boolean endOfContents = false;

	public ChunkedInputFilter()
	{
		this.tag = 4;
	}

	public ChunkedInputFilter(ByteSink3 filter)
	{
		this.tag = 4;
		this.filter = filter;
		this.consumed = 0;
	}

	@Override
	public void encode(ByteWriter3 writer) throws CryptoException4
	{
		// An empty content array means the data is streamed elsewhere, so only an open
		// indefinite-length header is written.
		if (this.content.length == 0)
		{
			/* If no array has been explicitly set for this chunk, then the chunk content 
			 * will be supplied by a different source.
			 */				
			ByteWriter3 thisWriter = new ByteWriter3();
			thisWriter.setUseDefiniteLength(false);
			// Setting 0x20 marks the tag as constructed, so tag 4 is written as 0x24.
			thisWriter.setTagOverride(tag | 0x20);
			writer.writeEncoded(thisWriter.buildEncoding());
		}
		else
		{
			super.encode(writer);
		}
	}


	@Override
	protected int readHeader(byte[] buffer, int offset) throws CodedException2
	{
		int index = super.readHeader(buffer, offset);
		if (headerRead && (parsedTag & ~0x20) == 0 && contentLength == 0)
			endOfContents = true;
		return index;
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset)
	{
		int index;
		// In segmented input each inner segment carries its own header, and these are read until
		// the terminator is reached.
		if (indefiniteLength)
		{
			// Parse the header
			while (!endOfContents)
			{
				headerRead = false;
				index = readHeader(buffer, offset);
				indefiniteLength = true;

				if (endOfContents)
				{
					// Handle terminator
					break;
				}

				// A header that could not be read fully returns the original offset so the caller
				// can retry with more bytes.
				if (!headerRead)
				{			
					headerRead = true;
					return offset;
				}

				if (endOfContents)
				{
					// Handle terminator
					break;
				}

				// The segment is taken only when its whole body lies inside the buffer. Otherwise
				// parsing stops at the last complete segment.
				if (parsedTag > 0 && index + contentLength < buffer.length)
				{
					if (filter != null)
					{
						// Write whatever is in the buffer without growing the content.
						filter.write(buffer, index, contentLength);
					}
					else
					{
						// Without a sink, each segment grows content by one copy, so cost is
						// quadratic in the number of segments.
						byte[] temp = ByteUtil2.copy(content);
						this.content = new byte[temp.length + contentLength];
						System.arraycopy(temp, 0, content, 0, temp.length);
						System.arraycopy(buffer, index, content, temp.length, contentLength);
					}
					offset = index + contentLength;
				}
				else
				{
					return offset;
				}					
			}
		}
		else
		{
			if (headerRead && offset + contentLength <= buffer.length)
			{
				// A constructed tag (bit 0x20) means the content is itself a run of nested chunks
				// that are consumed one by one.
				if ((parsedTag & 0x20) == 32)
				{
					int len = offset+contentLength;

					// Imprecise length. Consume all the chunks we can.
					while (!endOfContents && offset < len)
					{
						headerRead = false;
						index = readHeader(buffer, offset);
						if (endOfContents || index > len)
						{
							// Not a complete segment.
							break;
						}
						if (!headerRead)
						{
							headerRead = true;
							break;
						}

						if (parsedTag > 0 && index + contentLength <= buffer.length)
						{
							if (filter != null)
							{
								// Write whatever is in the buffer without growing the content.
								filter.write(buffer, index, contentLength);
							}
							else
							{
								byte[] temp = ByteUtil2.copy(content);
								this.content = new byte[temp.length + contentLength];
								System.arraycopy(temp, 0, content, 0, temp.length);
								System.arraycopy(buffer, index, content, temp.length, contentLength);
							}
							offset = index + contentLength;
						}
						else
						{
							break;
						}					
					}

					endOfContents = true;
					// The whole declared range counts as consumed, even when the loop stopped
					// early.
					return len;
				}
				else
				{
					if (filter != null)
					{
						// Write whatever is in the buffer without growing the content.
						filter.write(buffer, offset, contentLength);
					}
					else
					{
						this.content = ByteUtil2.copyRange(buffer, offset, contentLength);
					}
					offset += contentLength;
				}
			}
			else
			{
				// We haven't yet got the chunk. Just write the content into the filter.
				if (headerRead && filter != null)
				{
					// Partial data goes straight to the sink, and consumed tracks progress until
					// length bytes have arrived.
					int lim = Math.min(contentLength - consumed, buffer.length - offset);
					filter.write(buffer, offset, lim);
					offset += lim;
					consumed += lim;

					if (consumed < contentLength)
					{
						return offset;
					}
				}
				else
				{
					return offset;
				}
			}
		}

		return finishDecode(buffer, offset);
	}

}
