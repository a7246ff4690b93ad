/*
 * Decrypts a stream by XORing each byte with the next ByteStreamGenerator byte and feeding the
 * decrypted byte back through update, so later output depends on earlier plaintext. The
 * constructor consumes a 12-byte header at once and rejects a wrong password before any data is
 * read. Both read methods advance the same generator, so they must see bytes in order.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class DecryptingInputStream2 extends InputStream {
	InputStream source;
	ByteStreamGenerator cipher;
	long passwordCheckA;
	long passwordCheckB;

	public DecryptingInputStream2(InputStream source, byte[] key, long passwordCheckA, long passwordCheckB) throws IOException {
		this.source = source;
		cipher = new ByteStreamGenerator(key);
		this.passwordCheckA = passwordCheckA;
		this.passwordCheckB = passwordCheckB;
		readHeader();
	}


	private void readHeader() throws IOException {
		int b;
		// Every header byte, the check byte included, passes through update, so the generator is
		// in step when data begins.
		for (int n = 0; n<12; n++) {
			b=source.read();
			if (n==11) {
				// Check that password was correct.
				byte pA = (byte)(cipher.nextByte() ^ b);
				byte pB1 = (byte)(passwordCheckA>>24);
				byte pB2 = (byte)(passwordCheckB>>8);
				// The decrypted check byte passes if it equals bits 24-31 of passwordCheckA or
				// bits 8-15 of passwordCheckB; otherwise error 105 is thrown.
				if (pA!=pB1 && pA!=pB2)
					throw new ErrorUtil(105,"The password supplied is incorrect.");
			}
			b = b ^ cipher.nextByte();
			cipher.update((byte)b);
		}
	}

	@Override
	public int read() throws IOException {
		int b = 0;
		int cipherValue = 0;
		b=source.read();
		// End of stream returns -1 without touching the generator.
		if (b==-1)
			return -1;
		cipherValue = b ^ 0xFF & cipher.nextByte();
		cipher.update((byte)cipherValue);
		return 0xFF & cipherValue;
	}

	@Override
	public int read(byte[] buffer, int offset, int len) throws IOException {
		// Only the bytes actually read are decrypted; a -1 return skips the loop and is passed
		// through.
		int read = source.read(buffer,offset,len);
		for (int n = 0; n<read; n++) {
			buffer[offset+n]=(byte)(0xFF & buffer[offset+n] ^ cipher.nextByte());
			cipher.update(buffer[offset+n]);
		}
		return read;
	}
}
