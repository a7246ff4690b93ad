package GardeZa;

import java.io.ByteArrayOutputStream;

/**
 * Turns transfer-encoded (base64) content back into its bytes, one chunk at a time. Characters
 * outside the base64 alphabet, such as line breaks, are skipped; a group of four characters cut
 * short by the end of a chunk is kept and finished by the next call, so one instance serves one
 * content only.
 */
class StreamDecompressor
{
	/** Value of each base64 character; -1 for characters that are skipped, 99 for '='. */
	private static final byte[] DECODE_TABLE = {
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,62,-1,-1,-1,63,
		52,53,54,55,56,57,58,59,60,61,-1,-1,-1,99,-1,-1,
		-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,13,14,
		15,16,17,18,19,20,21,22,23,24,25,-1,-1,-1,-1,-1,
		-1,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,
		41,42,43,44,45,46,47,48,49,50,51,-1,-1,-1,-1,-1,
	};

	private byte[] quad = new byte[4];
	private int quadLength = 0;

	/**
	 * Decodes the len bytes at off and returns the bytes they complete.
	 */
	public byte[] decompress(byte[] b, int off, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = off; i < off + len; i++)
		{
			int c = b[i];
			if (c < 0 || c >= DECODE_TABLE.length || DECODE_TABLE[c] < 0)
				continue;
			quad[quadLength++] = DECODE_TABLE[c];
			if (quadLength < 4)
				continue;

			// "==" ends a group holding one byte, "=" a group holding two.
			int count = (quad[3] != 99) ? 3 : ((quad[2] != 99) ? 2 : 1);
			out.write((quad[0] << 2 | quad[1] >>> 4) & 255);
			if (count > 1)
				out.write((quad[1] << 4 | quad[2] >>> 2) & 255);
			if (count > 2)
				out.write((quad[2] << 6 | quad[3]) & 255);
			quadLength = 0;
		}
		return out.toByteArray();
	}
}
