/*
 * Input stream wrapper that, when asked to, folds every byte read in bulk into a running CRC and
 * checks it against the expected value on close. Only the array form of `read` and `skip` are
 * passed through.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that tracks the crc of the bytes as they are read.
 */
class CrcCheckedInputStream extends java.io.InputStream {
	
	InputStream in ;
	CrcCalculator crc ;
	int expectedCrc ;
		
	public CrcCheckedInputStream (InputStream in, int expectedCrc, boolean truckCrc) {
		this.in = in;
		// Without tracking, `crc` stays null and `close` never checks the value.
		if (truckCrc) {
			this.crc = new CrcCalculator();			
			this.expectedCrc = expectedCrc ;
		}
	}
		
	@Override
	public int available() throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public int read() throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public long skip(long skip) throws IOException {
		// Skipped bytes are not fed into the CRC.
		return in.skip(skip);
	}

	@Override
	public int read(byte buffer[], int off, int len) throws IOException {
		int res = in.read(buffer, off, len);
		// End of stream (-1) and zero-length reads leave the CRC unchanged.
		if (crc != null && res > 0)
			crc.update(buffer, off, res);
		
		return res;
	}
		
	@Override
	public void close() throws IOException {
		in.close();
		// The check runs after the inner stream is closed, so a mismatch still leaves it closed.
		if (crc != null && expectedCrc != crc.getValue()) {
			throw new ErrorUtil(127, "The CRC checksum is incorrect.");
		}
	}
}
