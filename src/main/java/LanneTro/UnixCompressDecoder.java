/*
 * Decodes LZW data: it checks a two-byte magic value and a flags byte, then reads codes whose
 * width grows from 9 bits up to the header's maximum, turns each into bytes through a dictionary,
 * writes them to out and reports each piece with a progress percentage.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unix compress algorithm
 */

class UnixCompressDecoder {

    static private int[] prefixes = new int[69019];
    static private int[] suffixes = new int[69019];

    /** 
     * Decompresses a stream in unix compress (LZW) format.
     */
    public static void decompress(InputStream compressedIS, OutputStream out, 
				LicenseCallback listener, long totalBytes) throws IOException {

	long incount = 0;

	int magicHigh = compressedIS.read();
	if (magicHigh < 0)
	    throw new PgpException(102, "Unable to read magic number");
	incount++;
	int magicLow = compressedIS.read();
	if (magicLow < 0)
	    throw new PgpException(102, "Unable to read magic number");
	incount++;
	int mymagic = (magicHigh & 0xFF) << 8 | (magicLow & 0xFF);
	if (mymagic != 0x1F9D) 
	    throw new PgpException(102, "Invalid input magic number.");

	int flags = compressedIS.read();
	if (flags < 0) {
	    throw new PgpException(102, "Unable to read header");
	}
	incount++;

	// The low five bits give the largest code width; bit 0x80 enables block mode, where code 256
	// clears the dictionary.
	int maxBitsToUse = flags & 31;
	boolean withBlockMode = (flags & 0x80) > 0;
	if (maxBitsToUse > 16) {
	    throw new PgpException(102, "Data compressed with " + maxBitsToUse + " but can only handle 16.");
	}
	if ((flags & 0x20) > 0) {
	    throw new PgpException(102, "Header extension bit set");
	}
	if ((flags & 0x40) > 0) {
	    throw new PgpException(102, "Header bit 6 set");
	}

	int maxCode = (1 << 9) - 1;
	int bitsPerCode = 9;
	int maxMaxCode = 1 << maxBitsToUse;
	boolean keepReading = true;
	// Block mode reserves 256 for that clear code, so new entries start at 257.
	int nextFreeCode = withBlockMode ? 256 + 1 : 256;
	byte[] values = null;
	byte[][] codes = new byte[maxMaxCode][];
	CBitInputStream in = new CBitInputStream();

	while (keepReading || in.getBitCount() >= bitsPerCode) {
	    // When the next free code no longer fits, the width grows by one bit; from 9 to 10 bits,
	    // maxCode goes from 511 to 1023.
	    if (nextFreeCode > maxCode && bitsPerCode < maxBitsToUse) {
		in.skipToBoundary(bitsPerCode);
		in.compact();
		bitsPerCode += 1;
		maxCode = (maxCode + 1) * 2 - 1;
	    }
	    if (keepReading) {
		if (in.needsFillUp(bitsPerCode)) {
		    int c = in.fillUp(compressedIS);
		    if (c > 0)
			incount += c;
		    else
			incount += 0;
		    keepReading = c > 0;
		}
	    }
	    if (!keepReading && in.getBitCount() < bitsPerCode)
		break; // not enough bits left and nothing more to read

	    int code = in.getBits(bitsPerCode);
	    if (withBlockMode && code == 256) {
		in.skipToBoundary(bitsPerCode);
		in.compact();
		codes = new byte[maxMaxCode][];
		bitsPerCode = 9;
		maxCode = (1 << bitsPerCode) - 1;
		nextFreeCode = 256 + 1;
		values = null;
		continue;
	    }

	    byte[] newValues = null;
	    // A stored code reuses its string; an unstored code above 255 is the entry about to be
	    // made, so it is the previous string plus that string's first byte; anything else is a
	    // single literal byte.
	    if (code > 255 && codes[code] != null && codes[code].length > 0)
		newValues = codes[code];
	    else if (values != null && code > 255 && (codes[code] == null || codes[code].length == 0))
		newValues = extend(values, values[0]);
	    else {
		newValues = new byte[1];
		newValues[0] = (byte) code;
	    }

	    if (listener != null) {
		int per = 0;
		// A zero totalBytes leaves the percentage at 0 rather than dividing by zero.
		if (totalBytes != 0)
		    per = (int) ((incount * 100) / totalBytes);

		listener.onKeyData(newValues, "", incount, per); //$NON-NLS-1$
	    }

	    if (out != null)
		out.write(newValues);

	    // Each new entry is the previous string extended by the first byte of the current one,
	    // until the table is full.
	    if (values != null && nextFreeCode < codes.length)
		codes[nextFreeCode++] = extend(values, newValues[0]);

	    values = newValues;
	}

    }

    private static byte[] extend(byte[] v, byte suffix) {
	byte[] newValues = new byte[v.length + 1];
	for (int i = 0; i < v.length; i++)
	    newValues[i] = v[i];
	newValues[v.length] = suffix;
	return newValues;
    }

}
