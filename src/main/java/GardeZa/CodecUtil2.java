package GardeZa;

import java.io.File;

public class CodecUtil2
{
	/**
	 * Writes value as exactly bytesNeeded bytes.
	 */
	public static void writeLongBytes(Buffer buffer, long value, int bytesNeeded)
	{
		byte[] octets = new byte[bytesNeeded];
		ByteUtil2.putLong(value, octets, 0, bytesNeeded);
		buffer.append(octets);
	}

	/**
	 * Reads length bytes as an integer, which is how the 2-byte length
	 * prefixes are decoded.
	 */
	public static int readInt(byte[] buf, int off, int length)
	{
		return ByteUtil2.getInt(buf, off, length);
	}

	public static void writeEncodedInt(ByteBuffer2 buffer, int value)
	{
		byte[] bytes = BinaryCodec.randomBytes(value);
		buffer.append(bytes);
	}

	/**
	 * Drops every leading zero byte, so an all-zero buffer ends up empty.
	 */
	public static void skipLeadingZeros(ByteBuffer2 buffer)
	{
		while (buffer.length() > 0 && buffer.charAt(0) == 0)
		{
			buffer.removeFirst(1);
		}
	}

	public static void processCipherBlock(HashAlgorithm digest, byte[] buffer, int length, boolean encrypt, ByteBuffer2 cipherBuffer)
	{
		try 
		{
			// Encrypting digests the range and stores the result in cipherBuffer. Decrypting
			// transforms buffer in place.
			if (encrypt)
			{
				digest.digestRange(buffer, 0, length);
				cipherBuffer.set(BinaryCodec.getNonce(digest), BinaryCodec.getTagSize(digest));
			}
			else
			{
				digest.updateTo(buffer, 0, length, buffer, 0);
			}
		}
		catch (CryptoException e)
		{
			throw new CryptoException4(e);
		}
	}

	public static boolean fileExists(String path)
	{
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Unlisted hash codes return an empty string.
	 */
	public static String hashAlgorithmName(int hashType)
	{
		switch (hashType)
		{
		case 0:
			return "SHA1";
		case 1:
			return "SHA224";
		case 2:
			return "SHA256";
		case 3:
			return "SHA384";
		case 4:
			return "SHA512";
		case 5:
			return "RIPEMD160";
		case 6:
			return "MD2";
		case 7:
			return "MD5";
		case 8:
			return "MD5SHA1";
		}
		return "";
	}

	/**
	 * Prefixes the data with a 2-byte length, so lengths above 65535 cannot be represented.
	 */
	public static void writeLengthPrefixed(ByteBuffer2 buf, ByteBuffer2 bytes)
	{
		Buffer helper2 = new Buffer();
		writeLongBytes(helper2, bytes.length(), 2);
		buf.append(helper2.getBytes(), helper2.length());
		buf.append(bytes.getBytes(), bytes.length());
	}

	/**
	 * Reads a 2-byte length, copies that many bytes, then consumes the prefix and the body. For
	 * example, 00 03 followed by three bytes consumes 5 bytes.
	 */
	public static void readLengthPrefixed(ByteBuffer2 buf, ByteBuffer2 result)
	{
		final int size = 2;     // Read in 2 octets for size. 
		int len = readInt(buf.getBytes(), 0, size);
		result.set(buf.getBytesFrom(size), len);
		buf.removeFirst(size + len);
	}

	public static void writeEncodedBytes(byte[] buf, int length, ByteBuffer2 result)
	{
		// Encode.
		byte[] bytes = ByteUtil2.normalize(ByteUtil2.encode(8, buf, 0, length, true));
		result.append(bytes);
	}

	public static void writeWithCharset(byte[] buffer, int length, String encoding, Buffer result)
	{
		// Encode as string.
		byte[] bytes = ByteUtil2.applyEncoding(ByteUtil2.copyRange(buffer, 0, length), encoding);
		result.append(bytes);
	}

	public static void writeTransformed(String value, String encoding, Buffer result)
	{
		// Encode the string with the specified encoding.
		byte[] bytes = ByteUtil2.toBytes(value);
		bytes = ByteUtil2.transformEncoding(bytes, encoding);
		result.append(bytes);
	}

	public static boolean isAlphanumeric(char c)
	{
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
		{
			return true;
		}
		return false;
	}

	public static void writeHexString(String hexValue, ByteBuffer2 result)
	{
		// An odd-length string writes nothing and gives no error.
		if (hexValue.length() % 2 != 0)
		{
			// Hex is only valid if it contains an even number of char's to encode octets.
			return;
		}				

		byte[] bytes = ByteUtil2.toBytes(hexValue);
		bytes = ByteUtil2.decode(8, bytes);
		result.append(bytes);
	}


	public static boolean isHexString(String hexValue)
	{
		if (hexValue.length() % 2 != 0)
		{
			// Not a valid hex string.
			return false;
		}				

		int hexLength = hexValue.length();
		for (int i = 0; i < hexLength; i++)
		{
			char c = hexValue.charAt(i);
			if ((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || (c >= '0' && c <= '9'))
			{
				// Valid hex values
			}
			else
			{
				return false;
			}
		}

		return true;
	}


	/**
	 * Only a leading "-----BEGIN" after trimming counts as PEM, and nothing else is checked.
	 */
	public static boolean isNotPem(String rawKey)
	{
		Buffer keyBuffer = new Buffer();
		keyBuffer.set(rawKey);
		keyBuffer.trimStart();
		keyBuffer.trimEnd();

		// Check whether it looks like a PEM.
		if (keyBuffer.startsWith("-----BEGIN"))
		{
			return false;
		}
		else
		{
			return true;
		}				
	}

	public static AsymmetricAlgorithm parseKey(String rawKey)
	{
		try
		{
			return BinaryCodec.getAsymmetricCipher(rawKey);
		}
		catch (CryptoException e)
		{
			// Not a key format that can be handled.
			int errorCode = 101;	
			// Key parse failures are rethrown with code 101.
			throw new CryptoException4(errorCode, e.getMessage());
		}

	}

	public static void writeEncodedRange(byte[] bytes, int offset, int length, Buffer result)
	{
		bytes = ByteUtil2.encode(8, bytes, offset, length);
		result.append(bytes);
	}

	public static void writeEncodedString(String value, ByteBuffer2  result)
	{
		// Convert the string to a byte array.
		byte[] bytes = ByteUtil2.toBytes(value);

		writeCompressedRange(bytes, 0, bytes.length, result);
	}

	/**
	 * Encodes to Base64URL text (format 14), with strict and validating checks off. A failure is
	 * swallowed, and whatever output exists is appended.
	 */
	public static void writeCompressedRange(byte[] bytes, int offset, int length, ByteBuffer2 result)
	{
		CodecStream helper = new CodecStream(null, new Object());  
		helper.setStrict(false);
		helper.setValidating(false);
		helper.setDecoded(bytes, offset, length);
		helper.setFormat(14);

		try
		{
			helper.encode();
		}
		catch (CryptoException4 ignored) { }

		result.append(helper.getEncoded());
	}

	public static void writeCompressedString(String source, ByteBuffer2 result)
	{
		byte[] bytes = ByteUtil2.toBytes(source);
		writeDecompressedRange(bytes, 0, bytes.length, result);
	}

	/**
	 * Decodes Base64URL text (format 14) back into bytes. A failure is swallowed just as in the
	 * encoding direction.
	 */
	public static void writeDecompressedRange(byte[] bytes, int offset, int length, ByteBuffer2 result)
	{
		CodecStream helper = new CodecStream(null, new Object());  
		helper.setEncoded(bytes, offset, length);
		helper.setFormat(14);

		try
		{
			helper.decode();
		}
		catch (CryptoException4 ignored) { }

		result.append(helper.getDecoded());
	}

	/**
	 * Maps 1 to 1 and 2 to 8. Every other value gives -1, which callers reject.
	 */
	private static int mapEncodingType(int encodingType)
	{
		int type = -1;
		switch (encodingType)
		{
		case 1:
			type = 1;
			break;
		case 2:
			type = 8;
			break;
		}
		return type;
	}

	public static void transcodeEncode(ByteBuffer2 keyValue, int encodingType, ByteBuffer2 result)
	{
		// Encoding type 0 copies the bytes unchanged.
		if (encodingType == 0)
		{
			// Return the keyValue without encoding
			result.set(keyValue.getBytes(), keyValue.length());
			return;
		}

		int type = mapEncodingType(encodingType);

		if (type == -1)
		{
			throw new CryptoException4(500, "Unsupported encoding format.");
		}

		CodecStream helper = new CodecStream(null, new Object()); 
		helper.setDecoded(keyValue.getBytes(), 0, keyValue.length());
		helper.setFormat(type);

		// write the encoding
		helper.encode();

		result.set(helper.getEncoded());
	}

	public static void transcodeDecode(ByteBuffer2 keyValue, int encodingType, ByteBuffer2 result)
	{
		if (encodingType == 0)
		{
			// Return the keyValue without decoding
			result.set(keyValue.getBytes(), keyValue.length());
			return;
		}

		int type = mapEncodingType(encodingType);

		if (type == -1)
		{
			throw new CryptoException4(500, "Unsupported encoding format.");
		}

		CodecStream helper = new CodecStream(null, new Object());
		helper.setEncoded(keyValue.getBytes(), 0, keyValue.length());
		helper.setFormat(type);

		// Read in the encoding
		helper.decode();

		result.set(helper.getDecoded());
	}

	public static long fileLength(String requestFilePath)
	{
		File file = new File(requestFilePath);
		return file.length();					
	}

	/**
	 * Appends length bytes of data as PEM text under the label ("-----BEGIN label-----", Base64
	 * lines, "-----END label-----").
	 */
	public static void encodePem(byte[] data, int length, String label, ByteBuffer2 result)
	{
		result.append(ByteUtil2.wrapPem(ByteUtil2.copyRange(data, 0, length), label));
	}

	/**
	 * Appends the bytes PEM text carries under the label; text without the label's BEGIN line is
	 * appended as it is.
	 */
	public static void decodePem(String pem, String label, ByteBuffer2 result)
	{
		result.append(ByteUtil2.unwrapPem(ByteUtil2.toBytes(pem), label));
	}
}
