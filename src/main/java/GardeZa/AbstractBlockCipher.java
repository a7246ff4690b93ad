/*
 * Base for block ciphers that keeps the mode, the IV and the buffers, and leaves the actual block
 * transforms to subclasses. Callers go through process, which checks the output and input ranges.
 * When streaming is set, process sends everything to ofbCrypt. Otherwise it trims the length and
 * hands off to processMode, which picks a primitive from the mode number and the encrypting flag.
 * Mode 5 also keeps state between calls in pending/pendingLength, so its calls must arrive in
 * stream order.
 */
package GardeZa;

abstract class AbstractBlockCipher implements CipherInstance {
	protected boolean padded = false;
	protected boolean finished = false;
	protected int blockSize = 0;
	protected int keySize = 0;
	protected byte[] workBuffer = null;
	protected byte[] iv = null;
	/**
	 * Mode numbers as processMode reads them: 2 and 1 are ECB encrypt and decrypt, 3 is CBC, 4 is
	 * CFB and 5 is buffered ECB decryption.
	 */
	protected int mode = 2;
	protected int variant = 1;
	protected boolean streaming = false;

	protected byte[] pending = null;
	protected int pendingLength = 0;
	protected boolean encrypting = true;

	protected AbstractBlockCipher(byte[] iv, int blockSize, int keySize, int mode, int variant) {
		this.blockSize = blockSize;
		this.keySize = keySize;
		this.mode = mode;
		this.variant = variant;
		// The IV is cloned so later changes to the caller's array don't reach this cipher. pending
		// holds up to two blocks, which is the most processBuffered ever leaves in it.
		this.iv = iv != null ? iv.clone() : null;
		workBuffer = new byte[this.blockSize];
		pending = new byte[this.blockSize * 2];
		pendingLength = 0;
		encrypting = true;
	}
	
	public int getBlockSize() {
		return blockSize;
	}
	
	public int getKeySize() {
		return keySize;
	}
	
	public void setEncrypting(boolean encrypting) {
		this.encrypting = encrypting;
	}
	
	/**
	 * Returns the number of output bytes written. For modes other than 5 that is the (possibly
	 * trimmed) length; for mode 5 it is what processBuffered decrypted.
	 */
	public int process(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception {
		if (inOff + len > input.length) {
			throw new Exception("Input offset and length combination goes beyond bounds of array.");
		}
		if (outOff + len > output.length) {
			throw new Exception("Output offset and length combination goes beyond bounds of array.");
		}
		if (this.streaming) {
			this.ofbCrypt(input, inOff, len, output, outOff);
			return len;
		}
		// modes other than 3, 4 and 5 work on whole blocks only
		len = mode == 4 || mode == 3 || mode == 5 ? len : len / blockSize * blockSize;
		return processMode(input,inOff,len,output,outOff);
	}
	
	public int processMode(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception {
		if (mode == 2) {
			this.ecbEncrypt(input, inOff, len, output, outOff);
		} else if (mode == 1) {
			this.ecbDecrypt(input, inOff, len, output, outOff);
		} else if (mode == 3) {
			if (encrypting) {
				this.cbcEncrypt(input, inOff, len, output, outOff);
			} else {
				this.cbcDecrypt(input, inOff, len, output, outOff);
			}
		} else if (mode == 4) {
			if (encrypting) {
				this.cfbEncrypt(input, inOff, len, output, outOff);
			} else {
				this.cfbDecrypt(input, inOff, len, output, outOff);
			}
		} else if (mode == 5) {
			return processBuffered(input, inOff, len, output, outOff);
		}
		// Any mode number outside 1 to 5 reaches here untouched, and len is still returned.
		return len;
	}
	
	/**
	 * Joins pending and the new input and decrypts the leading whole blocks. It always keeps back
	 * more than one block, up to two. Example: blockSize 16, pendingLength 10, len 40 gives 50
	 * bytes; the loop stops at consumed 32, and 18 bytes stay pending.
	 */
	protected int processBuffered(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception {
		// process whole blocks while more than two blocks would stay buffered
		int consumed = 0;
		while (pendingLength + len - consumed > 2 * blockSize) {
			consumed += blockSize;
		}
		if (consumed > 0) {
			byte[] curr = new byte[pendingLength + len];
			System.arraycopy(pending, 0, curr, 0, pendingLength);
			System.arraycopy(input, inOff, curr, pendingLength, len);
			this.ecbDecrypt(curr, 0, consumed, output, outOff);
			// copy remainder
			pendingLength = curr.length - consumed;
			System.arraycopy(curr, consumed, pending, 0, pendingLength);
		} else {
			// buffer all we got
			System.arraycopy(input, inOff, pending, pendingLength, len);
			pendingLength += len;
		}
		return consumed;
	}
	
	protected abstract void ecbEncrypt(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;
	protected abstract void ecbDecrypt(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;
	protected abstract void cbcEncrypt(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;
	protected abstract void cbcDecrypt(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;
	protected abstract void cfbEncrypt(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;
	protected abstract void cfbDecrypt(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;
	protected abstract void ofbCrypt(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

}
