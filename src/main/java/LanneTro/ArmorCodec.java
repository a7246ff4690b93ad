package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes ASCII armor blocks, either whole in memory (decodeText, encodeText) or streamed
 * (beginDecode/readBytes, beginEncode/writeBytes/finishEncode).
 */
class ArmorCodec extends CertificateBase implements RecordInput, ByteConsumer
{
	private static final byte[] crlf = { '\r', '\n' };
	
	// Used for both decoding and encoding
	private int armorType;
	private StringList2 headerNames = new StringList2();
	private StringList2 headerValues = new StringList2();
	private TextBuffer3 dataBuffer = new TextBuffer3();
	private TextBuffer3 hashHeader = new TextBuffer3();
	private TextBuffer3 messageText = new TextBuffer3();
	
	/**
	 * Parse state:
	 * 0 - initial
	 * 1 - header
	 * 2 - message text (for cleartext signature)
	 * 3 - data
	 * 4 - checksum read, waiting for end of block
	 * 5 - finished
	 */
	private int parseState;
	private int lineLength;
	private boolean firstLine;
	private boolean wrapLongHeaders;
	
	/**
	 * Decoded bytes. While streaming, buffered armor text is base64-decoded in place here, so the
	 * decoded result always fits.
	 */
	private byte decodeBuffer[] = new byte[1572864];
	private TextBuffer3 pendingText = new TextBuffer3();
	private int readPos;
	private int bufferLength;
	/**
	 * Raw input chunks that readLine splits into lines. While encoding with octetsTooLarge, it
	 * holds cleartext waiting for flushPending.
	 */
	private byte readBuffer[] = new byte[1572864];
	private int readOffset;
	private int readCount;
	/**
	 * Running CRC-24. Streaming starts it from the initial value set in beginDecode/beginEncode,
	 * and reset() sets it to zero.
	 */
	private int crc;
	
	private InputStream input;
	private OutputStream output;
	private LongCallback progressListener;

	/**
	 * Restores the parse state and clears all buffers. Line length goes back to 64 and header
	 * wrapping is turned on again.
	 */
	private void reset()
	{
		headerNames.clear();
		headerValues.clear();
		dataBuffer.clear();
		hashHeader.clear();
		messageText.clear();
		armorType = 0;
		parseState = 0;
		lineLength = 64;
		firstLine = true;
		wrapLongHeaders = true;
		pendingText.clear();
		readPos = bufferLength = readOffset = readCount = 0;
		crc = 0;
	}
	
	/**
	 * Refills decodeBuffer with up to 1572864 decoded bytes. Raw binary mode (armorType 99) reads
	 * the stream directly, 101 bytes at a time.
	 */
	private void fillReadBuffer(boolean octetsTooSmall)
	{
		readPos = bufferLength = 0;
		
		if(armorType == 99)
		{
			try
			{
				// A -1 from read is treated as zero bytes, so the caller sees bufferLength 0 as
				// end of input.
				bufferLength = input.read(decodeBuffer, 0, 101);
				if(bufferLength < 0)
				{
					bufferLength = 0;
				}
				reportProgress(bufferLength);
			}
			catch(IOException e)
			{
				throw new PgpException(115, "An I/O exception has occurred: " + PgpException.describe(e));
			}
			return;
		}
		
		if(input == null)
		{
			throw new PgpException(101, PgpUtil.errorMessage(101));
		}
		
		// Preload with any data remaining in pendingText
		if(pendingText.length() >= 1572864)
		{
			PgpUtil.copy(pendingText.bytes(), 0, decodeBuffer, bufferLength, 1572864);
			bufferLength += 1572864;
			// bufferLength is exactly 1572864 here, so this drops only the bytes that were copied.
			// The rest stays queued.
			pendingText.removeFirst(bufferLength);
		}
		else if(pendingText.length() > 0)
		{
			PgpUtil.copy(pendingText.bytes(), 0, decodeBuffer, bufferLength, pendingText.length());
			bufferLength += pendingText.length();
			pendingText.clear();
		}
		
		TextBuffer3 line = new TextBuffer3();
		TextBuffer3 decoded = new TextBuffer3();
		TextBuffer3 trimmed = new TextBuffer3();
		
		// Stops when the buffer is full or armor is finished. Data lines are only collected in the
		// state the caller asked for: message text (2) when octetsTooSmall, base64 (3) otherwise.
		while(parseState != 5 && bufferLength < 1572864 &&
			  ((parseState != 3 && parseState != 2) ||
			   (parseState == (octetsTooSmall ? 2 : 3))))
		{
			line.clear();
			decoded.clear();
			if(readLine(line) < 0)
			{
				// End of input before the END line means the armor is truncated.
				if(parseState != 5)
				{
					throw new PgpException(101, PgpUtil.errorMessage(101));
				}
				
				break;
			}
			
			// Decode line and store in decoded buffer
			processLine(line, decoded);
			if(parseState == 3 || parseState == 2)
			{
				int bytesToMove = 1572864 - bufferLength;
				if(decoded.length() > bytesToMove)
				{
					// Decoded output that doesn't fit is kept in pendingText and loaded first on
					// the next refill.
					pendingText.set(decoded.bytesFrom(bytesToMove), decoded.length() - bytesToMove);
				}
				else
				{
					bytesToMove = decoded.length();
				}
				PgpUtil.copy(decoded.bytes(), 0, decodeBuffer, bufferLength, bytesToMove);
				bufferLength += bytesToMove;
			}
			else if(parseState == 4)
			{
				trimmed.append(decoded);
			}
		}
		
		// Incrementally calculate CRC
		if(!octetsTooSmall && bufferLength > 0)
		{
			TextBuffer3 bytes = new TextBuffer3();
			bytes.set(decodeBuffer, bufferLength);
			bytes.decodeBase64();
			crc = crc24(bytes, crc);
			PgpUtil.copy(bytes.bytes(), 0, decodeBuffer, 0, bytes.length());
			bufferLength = bytes.length();
		}
		
		// Check CRC
		if(trimmed.length() > 0)
		{
			TextBuffer3 calculatedCrc = new TextBuffer3();
			encodeCrc(crc, calculatedCrc);
			if(!trimmed.isEqual(calculatedCrc.asString()))
			{
				throw new PgpException(103, PgpUtil.errorMessage(103));
			}
		}
	}
	
	/**
	 * Returns the length of the next line without its trailing whitespace, or -1 at end of input
	 * with no data. A final line with no newline is still returned.
	 */
	private int readLine(TextBuffer3 line)
	{
		int count = -1;
		for(;;)
		{
			if(readOffset < readCount)
			{
				line.append(readBuffer[readOffset]);
				if(readBuffer[readOffset] != '\n')
				{
					++readOffset;
					continue;
				}
			}
			
			if(readOffset < readCount)
			{
				// Found the end of the line
				++readOffset;
				PgpUtil.trimTrailing(line);
				count = line.length();
				return count;
			}
			
			// End of line not found yet, read more data
			readOffset = 0;
			readCount = 1572864;
			try
			{
				readCount = input.read(readBuffer, 0, readCount);
				reportProgress(readCount);
			}
			catch(IOException ex)
			{
				throw new PgpException(115, "An I/O exception has occurred: " + PgpException.describe(ex));
			}
			
			if(readCount <= 0)
			{
				break;
			}
		}
		
		// End of data reached before end of a line
		// Return the current line if we have data
		if(line.length() > 0)
		{
			count = line.length();
		}
		
		return count;
	}
	
	// Process a line:		
	//   PARSE_INITIAL:		begin line						=> PARSE_HEADER
	//   PARSE_HEADER:		empty line						=> PARSE_DATA (most) or PARSE_TEXT (clear sig)
	//   PARSE_TEXT/DATA:	other lines						=> unchanged
	//   PARSE_DATA:		"=" and four characters of CRC	=> PARSE_SIG
	//   PARSE_TEXT:		begin line of the signature		=> PARSE_HEADER
	//   PARSE_SIG:			end line						=> PARSE_DONE
	private void processLine(TextBuffer3 line, TextBuffer3 decoded)
	{
		// Message text keeps its leading whitespace, so it is not trimmed.
		if(parseState != 2)
		{
			line.trim();
		}
		switch(parseState)
		{
		case 0: // PARSE_INITIAL
			if(line.length() > 0) // Skip empty lines
			{
				if(!line.startsWith("-----BEGIN "))
				{
					throw new PgpException(101, PgpUtil.errorMessage(101));
				}
				line.skip(PgpUtil.length("-----BEGIN "));
				armorType = 0;
				while(armorType < 7)
				{
					if(!line.startsWith(getArmorLabel(armorType)))
					{
						armorType++;
						continue;
					}
					if(armorType == 0 && line.startsWith(getArmorLabel(3)))
					{
						armorType = 3;
					}
					// Labels 3 and 4 share the "PART " prefix. A "/" (as in "PART x/y") selects 3,
					// otherwise 4.
					if(armorType == 3 || armorType == 4)
					{
						armorType =
							line.indexOf("/") > 0 ?
							3 :
							4;
					}
					
					break;
				}
				
				if(armorType >= 7)
				{
					throw new PgpException(102, PgpUtil.errorMessage(102));
				}
				parseState = 1;
			}
			break;
		case 1: // PARSE_HEADER
			if(line.length() > 0)
			{
				int index = line.indexOf(": ");
				if(index < 0)
				{
					throw new PgpException(101, PgpUtil.errorMessage(101));
				}
				// Values after the first ": " are considered part of the value
				TextBuffer3 name = new TextBuffer3();
				TextBuffer3 value = new TextBuffer3();
				name.set(line.asString(), index);
				value.set(line.substring(index + 2));
				if(armorType == 6)
				{
					if(!name.isEqual("Hash"))
					{
						throw new PgpException(104, PgpUtil.errorMessage(104));
					}
					// Repeated Hash lines are merged into one comma-separated list.
					if(hashHeader.length() > 0)
					{
						hashHeader.append(",");
					}
					hashHeader.append(value.asString());
				}
				else
				{
					index = indexOfHeader(name.asString());
					if(index >= 0)
					{
						// Header already exists
						TextBuffer3 merged = new TextBuffer3();
						merged.set(getHeaderValue(index));
						merged.append(value.asString());
						value.set(merged.asString());
					}
					else
					{
						index = headerCount();
						setHeaderCount(index + 1);
					}
					setHeaderName(index, name.asString());
					setHeaderValue(index, value.asString());
				}
			}
			else
			{
				// An empty line ends the header
				if(armorType == 6)
				{
					parseState = 2;
				}
				else
				{
					parseState = 3;
				}
			}
			break;
		case 2: // PARSE_TEXT
			// Everything up to the begin line of the signature is message text
			if(armorType != 6)
			{
				throw new PgpException(101, PgpUtil.errorMessage(101));
			}
			else if(line.startsWith("-----BEGIN "))
			{
				// The begin line must be that of a signature
				line.skip(PgpUtil.length("-----BEGIN "));
				if(!line.startsWith(getArmorLabel(5)))
				{
					throw new PgpException(104, PgpUtil.errorMessage(104));
				}
				
				armorType = 5;
				parseState = 1; // PARSE_HEADER
			}
			else
			{
				// Otherwise this is part of the message text
				if(line.startsWith("- "))
				{
					line.skip(PgpUtil.length("- "));
				}
				
				// Terminate the previous line if not the first in the text
				if(firstLine)
				{
					firstLine = false;
				}
				else
				{
					decoded.append("\r\n");
				}
				decoded.append(line.bytes(), line.length());
			}
			break;
		case 3: // PARSE_DATA
			// Look for "=" at the start of a line
			if(line.startsWith("=") && line.length() == 5)
			{
				decoded.append(line.bytesFrom(1), 4); // Don't copy the "="
				parseState = 4;
			}
			else
			{
				// Otherwise this is part of the data
				decoded.append(line.bytes(), line.length());
			}
			break;
		case 4: // PARSE_SIG
			if(line.length() > 0)
			{
				if(!line.startsWith("-----END "))
				{
					throw new PgpException(101, PgpUtil.errorMessage(101));
				}
				line.skip(PgpUtil.length("-----END "));
				if(!line.startsWith(getArmorLabel(armorType)))
				{
					throw new PgpException(101, PgpUtil.errorMessage(101));
				}
				parseState = 5;
				// Once message text has been read, the block is a signed message
				if(!firstLine)
				{
					armorType = 6;
				}
			}
			break;
		}
	}
	
	/**
	 * hashOnly writes just the Hash header, used before the cleartext of a signed message.
	 */
	private void writeHeader(int armorType, TextBuffer3 out, boolean hashOnly) throws PgpException
	{
		// Preamble
		out.append("-----BEGIN ");
		out.append(getArmorLabel(armorType));
		out.append("-----");
		out.append("\r\n");
		// Header
		
		if(hashOnly)
		{
			// Write just the specified hash
			if(hashHeader.length() > 0)
			{
				out.append("Hash");
				out.append(": ");
				out.append(hashHeader.asString());
				if(out.charAt(out.length() - 1) != '\n')
				{
					out.append("\r\n");
				}
			}
		}
		else
		{
			for(int i = 0; i < headerCount(); ++i)
			{
				TextBuffer3 name = new TextBuffer3();
				TextBuffer3 value = new TextBuffer3();
				name.set(getHeaderName(i));
				value.set(getHeaderValue(i));
				// Wrap long header values at lineLength, taking into account length of name and ": "
				while(wrapLongHeaders && value.length() + name.length() +
					  PgpUtil.length(": ") > lineLength && lineLength - name.length() - PgpUtil.length(": ") > 0)
				{
					out.append(name.asString());
					out.append(": ");
					out.append(value.asString(), lineLength - name.length() -
						  PgpUtil.length(": "));
					if(out.charAt(out.length() - 1) != '\n')
					{
						out.append("\r\n");
					}
					value.skip(lineLength - name.length() -
						   PgpUtil.length(": "));
				}
				out.append(name.asString());
				out.append(": ");
				out.append(value.asString());
				if(out.charAt(out.length() - 1) != '\n')
				{
					out.append("\r\n");
				}
			}
		}
		out.append("\r\n");
	}
	
	private void writeOutput(byte[] buffer, int offset, int length)
	{
		try
		{
			output.write(buffer, offset, length);
		}
		catch(IOException e)
		{
			TextBuffer3 str = new TextBuffer3();
			str.set("An I/O exception has occurred: ");
			str.append(PgpException.describe(e));
			throw new PgpException(e, 116, str.asString());
		}
	}
	
	/**
	 * Writes out buffered cleartext (dash-escaped, CRLF-terminated), and the signature header when
	 * the text ends. It then base64-encodes the buffered data, writing only full lineLength lines
	 * and keeping the remainder.
	 */
	private void flushPending(boolean octetsTooSmall) throws PgpException
	{
		if(readCount > 0)
		{
			TextBuffer3 line = new TextBuffer3();
			
			// Start with any partial line left in pendingText, then write out full lines
			line.append(pendingText);
			pendingText.clear();
			for(int i = 0; i < readCount; ++i)
			{
				line.append(readBuffer[i]);
				if(readBuffer[i] == '\n')
				{
					formatLine(line);
					writeOutput(line.bytes(), 0, line.length());
					line.clear();
				}
			}
			
			readCount = 0;
			
			if(line.length() > 0)
			{
				// A trailing partial line is held back so that dash-escaping and whitespace
				// trimming apply to the whole line.
				if(octetsTooSmall)
				{
					// If not done, any data remaining will be a partial line, so store it for next time
					pendingText.append(line);
				}
				else
				{
					// Not a complete line but we're done so write it all out
					formatLine(line);
					writeOutput(line.bytes(), 0, line.length());
				}
			}
			else if(!octetsTooSmall)
			{
				// Terminate the text with a line break
				writeOutput(crlf, 0, 2);
			}
		}
		
		// After the last cleartext, the state switches to base64 data under a SIGNATURE header.
		if(!octetsTooSmall && parseState == 2)
		{
			// End of message text
			TextBuffer3 str = new TextBuffer3();
			writeHeader(5, str, false);
			
			writeOutput(str.bytes(), 0, str.length());
			parseState = 3;
		}
		
		if(bufferLength > 0)
		{
			// Write whole lines
			crc = crc24Bytes(decodeBuffer, bufferLength, crc);
			// This assumes bufferLength is a multiple of 3 until the final flush, so later base64
			// output joins cleanly.
			pendingText.append(ByteUtils.encodeBase64(decodeBuffer, 0, bufferLength, false));
			bufferLength = 0;
			
			int offset = 0;
			int count = pendingText.length();
			byte[] buffer = pendingText.bytes();
			while(count >= lineLength)
			{
				writeOutput(buffer, offset, lineLength);
				writeOutput(crlf, 0, 2);
				offset += lineLength;
				count -= lineLength;
			}
			pendingText.removeFirst(offset);
		}
	}
	
	/**
	 * Trailing whitespace is removed, and lines starting with "-" are escaped as "- ", so text
	 * cannot look like an armor line.
	 */
	private void formatLine(TextBuffer3 line)
	{
		// Get rid of trailing whitespace
		PgpUtil.trimTrailing(line);
		if(line.startsWith("-"))
		{
			// Prepend a "- " before lines starting with "-"
			TextBuffer3 str = new TextBuffer3();
			str.set("- ");
			str.append(line.asString());
			line.set(str.asString());
		}
		line.append("\r\n");
	}
	
	private void reportProgress(long progress)
	{
		if(progressListener != null)
		{
			progressListener.onCount(progress);
		}
	}
	
	// Static

	private static String getArmorLabel(int armorType)
	{
		switch(armorType)
		{
		case 0:
			return "PGP MESSAGE";
		case 6:
			return "PGP SIGNED MESSAGE";
		case 2:
			return "PGP PRIVATE KEY BLOCK";
		case 1:
			return "PGP PUBLIC KEY BLOCK";
		case 3:
		case 4:
			return "PGP MESSAGE, PART ";
		case 5:
			return "PGP SIGNATURE";
		default:
			return "";
		}
	}
	
	private static int crc24(TextBuffer3 bytes, int crc)
	{
		return crc24Bytes(bytes.bytes(), bytes.length(), crc);
	}
	
	/**
	 * Table-driven CRC-24. Only the low 24 bits count; encodeCrc masks the value.
	 */
	private static int crc24Bytes(byte[] bytes, int length, int crc)
	{
		if(length <= 0)
		{
			return crc;
		}
		
		for(int i = 0; i < length;)
		{
			crc = (crc << 8) ^ PgpUtil.crc24Table[((crc >> 16) ^ bytes[i++]) & 0xFF];
		}
		
		return crc;
	}
	
	/**
	 * Writes the 3 CRC bytes as 4 base64 characters.
	 */
	private static void encodeCrc(int crc, TextBuffer3 out)
	{
		crc &= 0x00FFFFFF;
		TextBuffer3 str = new TextBuffer3();
		PgpUtil.appendInt(str, crc, 3);
		out.clear();
		out.appendBase64(str.bytes(), 3);
	}
	
	private static void appendCrc(TextBuffer3 bytes, TextBuffer3 out)
	{
		// Whole-buffer CRC starting from the same initial value the streaming paths use.
		encodeCrc(crc24(bytes, 11994318), out);
	}
	
	// Public
	
	public ArmorCodec()
	{
		reset();
		
		// Add the version header
		String value = PgpUtil.versionString();
		if(ByteUtils.isBlank(value) == false)
		{
			headerNames.add("Version");
			headerValues.add(value);
		}
		
		// Reset the decoding fields
		readPos = bufferLength = readOffset = readCount = crc = 0;
		input = null;
		output = null;
		progressListener = null;
	}
	
	// Armor headers, written as "name: value" lines
	public int headerCount() { return headerNames.size(); }
	public void setHeaderCount(int headerCount) {
		headerNames.truncate(headerCount);
		headerValues.truncate(headerCount);
	}
	public String getHeaderName(int index) { return headerNames.get(index); }
	public void setHeaderName(int index, String value) {
		headerNames.set(index, value);
	}
	public String getHeaderValue(int index) { return headerValues.get(index); }
	public void setHeaderValue(int index, String value) {
		headerValues.set(index, value);
	}
	
	public int getArmorType() { return armorType; }
	public void setArmorType(int type) { armorType = type; }
	public void setWrapLongHeaders(boolean wrap) { wrapLongHeaders = wrap; }
	
	// Cleartext of a signed message
	public String getMessageText()
	{
		return messageText.asString();
	}
	public void setMessageText(String text)
	{
		messageText.set(text);
	}
	
	public String getHashHeader() { return hashHeader.asString(); }
	public void setHashHeader(String value) {
		hashHeader.set(value);
	}
	
	public byte[] getData() { return dataBuffer.bytes(); }
	public int getDataLength() { return dataBuffer.length(); }
	public void setData(byte[] data, int length) {
		dataBuffer.set(data, length);
	}
	
	// Optionally removes the decoded block from the start of the text
	public void decodeText(TextBuffer3 text, boolean modifyInPlace)
	{
		if(text.length() <= 0)
		{
			throw new PgpException(101, PgpUtil.errorMessage(101));
		}
		
		reset();
		TextBuffer3 line = new TextBuffer3();
		TextBuffer3 decoded = new TextBuffer3();
		int startOffset = 0;
		String textString = text.asString();
		int endOffset;
		do
		{
			// Get the next line
			endOffset = textString.indexOf("\n", startOffset);
			if(endOffset < 0)
			{
				endOffset = text.length();
			}
			line.set(textString.substring(startOffset, endOffset));
			// Trim trailing whitespace
			PgpUtil.trimTrailing(line);
			
			// Parse the line and store the decoded output
			decoded.clear();
			processLine(line, decoded);
			
			switch(parseState)
			{
			case 2: // PARSE_TEXT
				messageText.append(decoded.bytes(), decoded.length());
				break;
			case 3: // PARSE_DATA
				dataBuffer.append(decoded.bytes(), decoded.length());
				break;
			case 4: // PARSE_SIG
				// Check the CRC
				TextBuffer3 calculatedCrc = new TextBuffer3();
				// The base64 data is decoded in place, so after the checksum line dataBuffer holds
				// binary bytes.
				dataBuffer.decodeBase64();
				appendCrc(dataBuffer, calculatedCrc);
				if(!calculatedCrc.isEqual(decoded.asString()))
				{
					throw new PgpException(103, PgpUtil.errorMessage(103));
				}
				break;
			}
			
			startOffset = endOffset + 1;
		}
		while(startOffset <= text.length() && parseState != 5);
		
		if(!(parseState == 5 || (modifyInPlace && parseState == 0)))
		{		
			throw new PgpException(101, PgpUtil.errorMessage(101));
		}
		
		// Figure out how much of text to delete
		if(modifyInPlace)
		{
			text.removeFirst(startOffset);
		}
	}
	
	/**
	 * Writes a complete block from dataBuffer, with the cleartext first if it is a signed message.
	 */
	public void encodeText(TextBuffer3 output)
	{
		TextBuffer3 str = new TextBuffer3();
		int atype = armorType;
		if(armorType == 6)
		{
			writeHeader(atype, output, true);
			int startOffset = 0;
			int endOffset;
			// Write the message text line by line, dash-escaped
			do
			{
				endOffset = messageText.indexOf("\n", startOffset);
				if(endOffset < 0)
				{
					endOffset = messageText.length();
				}
				TextBuffer3 line = new TextBuffer3();
				line.set(messageText.substring(startOffset), endOffset - startOffset);
				formatLine(line);
				output.append(line.asString());
				startOffset = endOffset + 1;
			}
			while(startOffset <= messageText.length());
			atype = 5;
		}
		writeHeader(atype, output, false);
		output.appendBase64(dataBuffer.bytes(), dataBuffer.length());
		// If the data is missing a trailing newline, add one
		if(output.charAt(output.length() - 1) != '\n')
		{
			output.append("\r\n");
		}
		
		output.append("=");
		appendCrc(dataBuffer, str);
		output.append(str.asString());
		output.append("\r\n");
		output.append("-----END ");
		output.append(getArmorLabel(atype));
		output.append("-----");
		output.append("\r\n");
	}
	
	public int indexOfHeader(String name)
	{
		if(PgpUtil.isEmpty(name))
		{
			return -1;
		}
		for(int i = 0; i < headerCount(); ++i)
		{
			if(name.equals(getHeaderName(i)))
			{
				return i;
			}
		}
		return -1;
	}
	
	public static void encode(TextBuffer3 output, byte[] data, int dataLength,
	int armorType)
	{
		ArmorCodec armorCodec = new ArmorCodec();
	
		armorCodec.setData(data, dataLength);
		armorCodec.setArmorType(armorType);
		armorCodec.encodeText(output);
	}
	
	public void setProgressListener(LongCallback listener)
	{
		progressListener = listener;
	}
	
	/**
	 * Reads the first byte to choose the mode. If it is not an armor start, the input is treated
	 * as raw binary and that byte is kept. Otherwise it reads header lines until text, data or a
	 * checksum begins.
	 */
	public void beginDecode(InputStream in, boolean rawBinary)
	{
		reset();
		input = in;
		// Initialize the CRC
		crc = 11994318;
		
		byte[] b = new byte[1];
		try
		{
			int len = input.read(b, 0, 1);
			// Empty input is an error only when raw binary was not requested.
			if(!rawBinary && len < 1)
			{
				throw new PgpException(141, PgpUtil.errorMessage(141));
			}
			
			reportProgress(len);
			if(len < 1 || !PgpUtil.isArmorStart((byte)(b[0] & 0xFF)))
			{
				// The next byte isn't the start of armor header, treat the input as raw binary
				if(len >= 1) decodeBuffer[bufferLength++] = (byte)(b[0] & 0xFF);
				armorType = 99;
				return;
			}
		}
		catch(IOException e)
		{
			throw new PgpException(115, "An I/O exception has occurred: " + PgpException.describe(e));
		}
		
		// Read the armor header now
		TextBuffer3 str = new TextBuffer3();
		str.set(b, 1);
		TextBuffer3 line = new TextBuffer3();
		do
		{
			int startOffset = 0;
			if(readLine(str) < 0)
			{
				throw new PgpException(101, PgpUtil.errorMessage(101));
			}
			processLine(str, line);
			str.clear();
			line.clear();
		}
		while(parseState != 2 && parseState != 3 && parseState != 4);
	}
	
	// Read decoded bytes
	public int consume(byte[] octets, int dataLength)
	{
		return readBytes(octets, dataLength, false);
	}
	
	/**
	 * Returns the number of bytes written into octets (at least 1), or -1 when nothing remains.
	 * Fewer than dataLength bytes means end of input.
	 */
	public int readBytes(byte[] octets, int dataLength, boolean octetsTooSmall)
	{
		int ch = readByte(octetsTooSmall);
		if(ch == -1)
		{
			return ch;
		}
		octets[0] = (byte)ch;
		int offset = 1;
		int bytesToMove = dataLength - 1;
		
		while(bytesToMove > 0)
		{
			// Get more data if necessary
			if(readPos >= bufferLength)
			{
				fillReadBuffer(octetsTooSmall);
				if(bufferLength == 0)
				{
					// End of input, return how much data was read
					return offset;
				}
			}
			// Move the data from decodeBuffer to octets
			int bytesAvailable = bufferLength - readPos;
			int bytesToCopy = bytesToMove < bytesAvailable ? bytesToMove : bytesAvailable;
			PgpUtil.copy(decodeBuffer, readPos, octets, offset, bytesToCopy);
			bytesToMove -= bytesToCopy;
			readPos += bytesToCopy;
			offset += bytesToCopy;
		}
		
		return offset;
	}
	
	public int getRemaining() { return readByte(false); }
	
	// Mostly useful for decoding binary data
	public int readByte(boolean octetsTooSmall)
	{
		int octet = -1;
		if(readPos >= bufferLength)
		{
			fillReadBuffer(octetsTooSmall);
			// Eof?
			if(bufferLength == 0)
			{
				return octet;
			}
		}
		octet = decodeBuffer[readPos++] & 0xFF;
		return octet;
	}

	/**
	 * The armor type must be set before this call. Signed messages start in text state and write
	 * only the Hash header.
	 */
	public void beginEncode(OutputStream out)
	{
		output = out;
		pendingText.clear();
		readPos = bufferLength = 0;
		readOffset = readCount = 0;
		crc = 11994318;
		if(armorType == 99)
		{
			return;
		}
		parseState = (armorType == 6 ? 2 : 3);
		
		TextBuffer3 str = new TextBuffer3();
		writeHeader(armorType, str, armorType == 6);
		writeOutput(str.bytes(), 0, str.length());
	}
	
	/**
	 * Writes the remaining data, the CRC line and the END line. Signed messages close with the
	 * SIGNATURE label.
	 */
	public void finishEncode(boolean abort)
	{
		if(armorType == 99)
		{
			return;
		}
		flushPending(false);
		
		// Write any left-over data to output
		if(pendingText.length() > 0)
		{
			pendingText.append("\r\n");
			writeOutput(pendingText.bytes(), 0, pendingText.length());
			pendingText.clear();
		}
		
		TextBuffer3 footer = new TextBuffer3();
		TextBuffer3 crcText = new TextBuffer3();
		footer.append("=");
		encodeCrc(crc, crcText);
		footer.append(crcText.asString());
		footer.append("\r\n");
		footer.append("-----END ");
		footer.append(getArmorLabel(
			armorType == 6 ? 5 : armorType));
		footer.append("-----");
		footer.append("\r\n");
		
		writeOutput(footer.bytes(), 0, footer.length());
		parseState = 5;
	}
	
	public void writeBytes(byte[] octets, int count) { writeBytes(octets, count, false); }
	/**
	 * octetsTooLarge sends input to the cleartext buffer (readBuffer) instead of the binary data
	 * buffer.
	 */
	public void writeBytes(byte[] octets, int count, boolean octetsTooLarge)
	{
		if(armorType == 99)
		{
			writeOutput(octets, 0, count);
			return;
		}
		
		int offset = 0;
		
		while(count > 0)
		{
			if((octetsTooLarge ? readCount : bufferLength) >= 1572864)
			{
				flushPending(octetsTooLarge);
			}
			
			int bytesToCopy = PgpUtil.min(count, 1572864 - (octetsTooLarge ? readCount : bufferLength));
			PgpUtil.copy(octets, offset, octetsTooLarge ? readBuffer : decodeBuffer, octetsTooLarge ? readCount : bufferLength, bytesToCopy);
			if(octetsTooLarge)
			{
				readCount += bytesToCopy;
			}
			else
			{
				bufferLength += bytesToCopy;
			}
			offset += bytesToCopy;
			count -= bytesToCopy;
		}
	}
	
	public void flush()
	{
		// Only a full data buffer is encoded here. Smaller amounts wait so that base64 groups stay
		// aligned.
		if(bufferLength >= 1572864)
		{
			flushPending(false);
		}
		try
		{
			output.flush();
		}
		catch(IOException e)
		{
			TextBuffer3 str = new TextBuffer3();
			str.set("An I/O exception has occurred: ");
			str.append(PgpException.describe(e));
			throw new PgpException(e, 116, str.asString());
		}
	}
}
