package LanneTro;

/**
 * Decoding state lives in quad and quadLength between calls, so one instance must not be shared
 * across threads.
 */
class Base64Encoder
{
	private static final byte [] DECODE_TABLE = {
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,62,-1,-1,-1,63,
		52,53,54,55,56,57,58,59,60,61,-1,-1,-1,99,-1,-1,    // "=" is mapped to 99 so that padding can be detected in the quad.
		-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,13,14,
		15,16,17,18,19,20,21,22,23,24,25,-1,-1,-1,-1,-1,
		-1,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,
		41,42,43,44,45,46,47,48,49,50,51, 0, 0, 0, 0, 0,
	};

	private static final int decodeTableSize = DECODE_TABLE.length;

	private byte [] quad; // The buffer of the 4 valid input bytes Base64 uses.
	private int quadLength; // The number of valid input bytes in "quad".


	public Base64Encoder()
	{
		super();

		quad = new byte[4];
		quadLength = 0;
	}


	/***************************************************************************
	*
	*  This routine handles the case where the 4th byte may be missing.  When missing,
	*  there will be 1 or 2 "=" characters at the end of the string.
	*
	***************************************************************************/

	public byte[] decode(byte [] input_bytes, int input_start, int input_end)
	{
		// Only bytes from input_start up to, but not including, input_end are read.
		int input_ii = input_start ;
		ByteArrayBuilder output_buffer = new ByteArrayBuilder();

		while (input_ii < input_end)
		{
			// Fill the "quad" array by taking it byte-by-byte from the input.

			while (quadLength < 4)
			{
				// A group cut short by input_end stays in quad and is finished by the next decode
				// call.
				if (input_ii >= input_end) return output_buffer.toByteArray();

				// Bytes with the high bit set are negative in Java, so they are skipped here
				// instead of indexing out of range.
				if (input_bytes[input_ii] >= 0 && input_bytes[input_ii] < decodeTableSize && DECODE_TABLE[input_bytes[input_ii]] >= 0)  // Characters outside the alphabet are skipped.
				{ quad[quadLength++] = DECODE_TABLE[input_bytes[input_ii]]; }

				input_ii++;
			}

			if (quadLength < 4) return output_buffer.toByteArray();

			int len_out;

			// A quad of 16,16,99,99 gives one byte: (16<<2)|(16>>>4) = 65.
			if (quad[3] == 99)
			{
				if (quad[2] == 99) len_out = 1; else len_out = 2;   // Is the string using string encoded with "==" or "="?
			}
			else len_out = 3;

			switch (len_out)
			{
				case 3:
					// Each output byte joins two 6-bit values, and & 255 drops the bits shifted
					// past the low byte.
					output_buffer.appendByte((byte)  ((quad[0] << 2 | (quad[1] >>> 4)) & 255));
					output_buffer.appendByte((byte) (((quad[1] << 4) | (quad[2] >>> 2)) & 255));
					output_buffer.appendByte((byte) (((quad[2] << 6) | (quad[3]) & 255)));
					break;

				case 2:
					output_buffer.appendByte((byte)  ((quad[0] << 2 | (quad[1] >>> 4)) & 255));
					output_buffer.appendByte((byte) (((quad[1] << 4) | (quad[2] >>> 2)) & 255));
					break;

				case 1:
					output_buffer.appendByte((byte) ((quad[0] << 2 | (quad[1] >>> 4)) & 255));
					break;
			}

			// Reset so the next group fills quad from index 0.
			quadLength = 0 ;
		}

		return output_buffer.toByteArray() ;
	}
}
