package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams the header, then the compressed source as chunks tagged 4 with a DER length, then the
 * trailer.
 */
public class ContentInfoInputStream extends InputStream
{
    private InputStream source = null; // Original input stream
    private byte[] buffer = new byte[0]; // Output buffer
    private int bufferLength; // Amount of data in output buffer
    private int bufferPos = 0; // Position in output buffer
    private byte[] header = null; // ASN.1 header to be sent before content
    private byte[] trailer = null; // ASN.1 trailer to be sent after content
    private int state = 0; // Conversion state: 0=header 1=password, 2=content 3=trailer 4=exhausted
	private String password = ""; // Storage variable for current password in use.
	private DeflateCodec cipher = null; // Engine that transforms the content
	
    /**
     * password must be non-null because fillBuffer calls length() on it. An empty password skips
     * state 1.
     */
    ContentInfoInputStream(InputStream source, String password)
    {
    	//Set source stream
		this.source = source;
		
		this.password = password;
		
		//Manage header
		CompressedContent content = new CompressedContent();
		content.compressionAlgorithm.tagDecoder.oid = "1.2.840.113549.1.9.16.3.8";
		content.compressionAlgorithm.contentDecoder.setPresent(false);
		content.encapsulatedContent.handlers.inner = new DataContent();
		content.encapsulatedContent.info.oid = "1.2.840.113549.1.7.1";
		
		//Encode up until the beginning of the data
		ValueParser contentInfo = new ValueParser();
		contentInfo.handlers.inner = content;
		contentInfo.info.oid = "1.2.840.113549.1.9.16.1.9";
		// The bytes before part.offset become the header and the rest become the trailer; the
		// chunks are emitted between them.
		ByteBuffer2 part = contentInfo.encodeSplit();
		
		//Create header and footer
		header = ByteArrays3.copyRange(part.bytes, 0, part.offset);
		trailer = ByteArrays3.copyRange(part.bytes, part.offset, part.bytes.length - part.offset);
		cipher = new DeflateCodec();
    }
    
    @Override
    public int read() throws IOException
    {
		// This loops rather than filling once, because a fill can yield zero bytes when compress
		// returns nothing.
		while (bufferPos >= bufferLength)
		{
	    	fillBuffer();
	    	// An empty chunk may be followed by more data; a negative length marks the end
	    	if (bufferLength < 0)
	    	{
	    		return -1;
	    	}
		}
		
    	byte b = buffer[bufferPos];
    	bufferPos++;
    	
    	// The mask returns 128–255 for high bytes, so they cannot be mistaken for the -1 end
    	// marker.
    	return b & 0xFF;
    }

	@Override
	public int read(byte[] buf) throws IOException
	{
		return read(buf, 0, buf.length);
	}
	
    @Override
    public int read(byte[] buf, int off, int len) throws IOException
    {
    	int read = 0;
    	while (read < len)
    	{
			if (bufferPos >= bufferLength)
			{
		    	fillBuffer();
			}

			if (bufferLength < 0)
			{
				break;
			}
			
			int count = Math.min(len - read, bufferLength - bufferPos);
			System.arraycopy(buffer, bufferPos, buf, off + read, count);
			read += count;
			
			bufferPos += count;
    	}
    	
    	// A partial read before the end returns its count; the next call returns -1.
    	if (read == 0 && bufferLength < 0)
    	{
    		return -1;
    	}
    	
    	return read;
    }
    
    @Override
    public int available ( ) throws IOException
    {
		// This counts raw source bytes, not encoded output, so it is only an estimate. It is
		// clamped because bufferLength is -1 once exhausted.
		int avail = bufferLength - bufferPos + source.available();
		return (avail > 0) ? avail : 0;
    }
    
    @Override
    public void close() throws IOException
    {
		source.close();
    }
    
    // Fill the output buffer. Set buffer fields. If end of contents or stream is found,
    // set bufferLength to -1 and return without writing to output stream.
    private void fillBuffer() throws IOException
    {
		bufferPos = 0;
		bufferLength = 0;
		switch (state)
		{
			case 0:
				//Write header
				buffer = ByteArrays3.packContent(header);
		    	bufferLength = buffer.length;
				
		    	//Set state for next action
		    	if (password.length() > 0)
		    	{
		    		//The password is passed to the engine first if this was set
		    		state = 1;
		    	}
		    	else
		    	{
		    		//Otherwise jump right to data
			    	state = 2;
		    	}
			break;
			case 1:
			{
				state = 2;
				
		    	byte[] passwordBytes = ByteArrays3.stringToBytes(password);
		    	
		    	//Pass in and encode password
				byte[] enc = cipher.compress(passwordBytes);
				if (enc.length > 0)
				{
					//Write to DER encoding
					buffer = new byte[enc.length + 6];
					int headerLength = writeLength(buffer, enc.length);
					System.arraycopy(enc, 0, buffer, headerLength, enc.length);
					bufferLength = enc.length + headerLength;
				}
				break;
			}
			case 2:
			{
				//Continue encoding data
				byte[] data = new byte[65536];
				// A non-positive count means the source has ended. finish() then flushes the codec
				// and the state moves on to the trailer.
				int dataLength = source.read(data);
				
				byte[] enc = null;
				if (dataLength > 0)
				{
					enc = cipher.compress(data, 0, dataLength);
				}
				else
				{
					enc = cipher.finish();
					state = 3;
				}
				
				// Empty output leaves bufferLength at 0, so the readers call fillBuffer again.
				if (enc.length > 0)
				{
					//Write to DER encoding
					buffer = new byte[enc.length + 6];
					int headerLength = writeLength(buffer, enc.length);
					System.arraycopy(enc, 0, buffer, headerLength, enc.length);
					bufferLength = enc.length + headerLength;
				}
				break;
			}
			case 3:
				//Write trailer
				buffer = ByteArrays3.packContent(trailer);
				bufferLength = buffer.length;
				state = 4;
				break;
			case 4:
				buffer = new byte[0];
				// State 4 never changes, so every later read reports end of stream.
				bufferLength = -1;
				break;
		}
    }

    // Writes the tag and DER length of a chunk and returns the header size
    private static int writeLength(byte[] buf, int len)
    {
		int p = 0;
		// Worked lengths: 100 gives 04 64; 200 gives 04 81 C8; 300 gives 04 82 01 2C.
		buf[p++] = 4;
		if (len < 128)
		{
			buf[p++] = (byte)len;
		}
		else
		{
			// Determine length of the length field
			int lenLen = 0;
			for (int shift = 0; shift < 4; shift++)
			{
				if (len >>> 8 * shift != 0)
				{
					lenLen = shift + 1;
				}
			}
			
			// Encode the length
			buf[p++] = (byte)(0x80 | lenLen);
			for (int shift = lenLen; shift > 0; shift--)
			{
				buf[p++] = (byte)((len >>> 8 * (shift - 1)) & 0xFF);
			}
		}
		
		return p;
    }
}
