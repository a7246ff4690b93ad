/*
 * Encrypts and decrypts a symmetric data body whose plaintext starts with blockSize random bytes
 * and two bytes that repeat the last two of them, as a check on the session key. initEncrypt and
 * initDecrypt first run this prefix through a cipher with an all-zero IV. They then replace engine
 * with a cipher whose IV comes from the ciphertext at offset 2, and that cipher handles the rest
 * of the data. Whole-body work uses encrypt and decrypt. Streamed work runs processInput,
 * processBuffer and finish, which share block, blockLen and inputBuffer, and it needs an init call
 * first.
 */
package LanneTro;

// encrypts and decrypts symmetric data that starts with a random prefix and two check bytes
public class AeadCipherStream extends CipherStreamBase {

	public AeadCipherStream() {
		setTag(9);
	}

	@Override
	public int getVersion() {
		return 0;
	}

	/**
	 * Reads up to two cipher blocks, from the input stream or from getBytes, and decrypts them to
	 * check the prefix. It then leaves engine ready for the data that follows. It must run before
	 * decrypt or the stream methods, because they divide by blockSize.
	 */
	public void initDecrypt(byte[] sessionKey, int symATag, int originTag)
			throws PgpException {
		try {
			SymmetricAlgorithm algo = PgpUtil
					.getAlgorithm(originTag);
			PgpUtil.setPadding(
					algo,
					4);
			PgpUtil.setMode(
					algo, 1);
			// The block size in bytes, e.g. 64 bits gives 8.
			blockSize = PgpUtil.getBlockSize(algo) / 8;

			engine = algo.createDecryptor(sessionKey,
					new byte[blockSize]);

			byte[] inputData = new byte[blockSize * 2];
			// n is the prefix length: one block of random bytes plus the two repeated check bytes.
			int n = blockSize + 2;

			int dataLen = blockSize * 2;
			if (isInputStreamMode()) {

				int offset = 0;
				dataLen = PgpUtil.min(
						dataLen, readInput(inputData, dataLen));
			} else {

				dataLen = PgpUtil.min(dataLen,
						getLength());
				PgpUtil.arraycopy(getBytes(), 0, inputData,
						0, dataLen);
			}

			// With an 8-byte block at least 10 bytes must be present; with fewer, the call ends
			// here.
			if (dataLen < n) {
				throw new PgpException(130,
						"No enought data.");
			}

			TextBuffer3 tmpseStringBuffer3 = new TextBuffer3();

			byte[] outputData = new byte[dataLen];
			engine.transformInto(inputData, 0, dataLen, outputData, 0);
			tmpseStringBuffer3.setBytes(outputData);

			// For an 8-byte block n is 10, so plaintext byte 9 must equal byte 7 and byte 8 must
			// equal byte 6. These are the pairs initEncrypt copies, and a mismatch means a wrong
			// key.
			if (tmpseStringBuffer3.byteAt(n - 3) != tmpseStringBuffer3
					.byteAt(n - 1)
					|| tmpseStringBuffer3.byteAt(n - 4) != tmpseStringBuffer3
							.byteAt(n - 2)) {
				throw new PgpException(130,
						"The key is invalid.");
			}

			// build IV
			engine = algo.createDecryptor(sessionKey,
					ByteUtils.subArray(inputData, 2, blockSize));

			// Bytes read past the prefix are body ciphertext, up to 6 of 16 with an 8-byte block.
			// In stream mode they move into inputBuffer, so processInput transforms them before
			// any new input.
			headerBuffer.assign(inputData, dataLen);
			headerBuffer.discard(n);
			if (isInputStreamMode()) {
				this.inputBuffer.appendBuffer(headerBuffer);
				headerBuffer.clear();
			}
		} catch (Exception Xx) {
			throw new PgpException(
					Xx,
					130,
					PgpUtil.getErrorMessage(130));
		}
	}

	/**
	 * After initDecrypt, everything in getBytes after the blockSize + 2 prefix goes through the
	 * re-keyed engine in one call and replaces output.
	 */
	public void decrypt(byte[] sessionKey, int symATag, int originTag,
			TextBuffer3 output) throws PgpException {
		try {

			initDecrypt(sessionKey, symATag, originTag);
			byte[] decryptData = engine.transform(getBytes(), blockSize + 2,
					getLength() - blockSize - 2);

			output.setBytes(decryptData);

		} catch (Exception Xx) {
			throw new PgpException(
					Xx,
					130,
					PgpUtil.getErrorMessage(
							130));
		}
	}

	/**
	 * Puts the encrypted prefix in outputBuffer and leaves engine keyed for the body; encrypt or
	 * the stream methods then add ciphertext after it.
	 */
	public void initEncrypt(byte[] sessionKey, int symATag, int originTag) {
		try {
			SymmetricAlgorithm algo = PgpUtil
					.getAlgorithm(originTag);
			PgpUtil.setPadding(
					algo,
					4);
			PgpUtil.setMode(
					algo, 1);

			blockSize = PgpUtil.getBlockSize(algo) / 8;

			TextBuffer3 ivData = new TextBuffer3();
			PgpUtil.appendRandom(ivData, blockSize + 2);

			// In a 10-byte prefix, bytes 9 and 8 become copies of bytes 7 and 6, which is the pair
			// initDecrypt compares.
			ivData.setByteAt(ivData.size() - 1,
					ivData.byteAt(ivData.size() - 3));
			ivData.setByteAt(ivData.size() - 2,
					ivData.byteAt(ivData.size() - 4));
			headerBuffer.appendBuffer(ivData);

			engine = algo.createEncryptor(sessionKey,
					new byte[blockSize]);

			byte[] encryptData = engine.transform(headerBuffer.toBytes(), 0,
					headerBuffer.size());
			outputBuffer.setBytes(encryptData);

			// The body cipher takes its IV from the encrypted prefix at offset 2, mirroring what
			// initDecrypt reads from the ciphertext.
			engine = algo.createEncryptor(
					sessionKey, ByteUtils.subArray(outputBuffer.toBytes(), 2, blockSize));

		} catch (Exception Xx) {
			throw new PgpException(
					Xx,
					130,
					PgpUtil.getErrorMessage(130));
		}
	}

	/**
	 * Encrypts the first length bytes of input and appends them after the prefix that initEncrypt
	 * wrote.
	 */
	public void encrypt(byte[] sessionKey, int symATag, int originTag,
			byte[] input, int length) {
		try {

			initEncrypt(sessionKey, symATag, originTag);
			byte[] encryptData = engine.transform(input, 0, length);
			outputBuffer.append(encryptData);

		} catch (Exception Xx) {
			throw new PgpException(
					Xx,
					130,
					PgpUtil.getErrorMessage(130));
		}
	}

	/**
	 * Reads up to 131072 bytes of new input into inputBuffer, then transforms what it can into
	 * block at offset blockLen for processBuffer to drain.
	 */
	@Override
	protected void processInput() throws PgpException {

		this.blockPos = 0;
		this.blockLen = 0;

		byte[] data = new byte[131072];
		// decryptMode holds when not streaming, or when the stream length is 0; in that mode a
		// trailing partial block may be transformed now.
		boolean decryptMode = !isStreaming();
		int len = 0;
		len = readInput(data, data.length);
		if (!decryptMode && getStreamLength() == 0) {
			decryptMode = true;
		}

		if (len > 0) {
			this.inputBuffer.appendBytes(data, len);
		}

		if (this.inputBuffer.size() > 0) {
			try {

				// Whole blocks only, e.g. 96 of 100 buffered bytes with a 16-byte block.
				int tmplen = (this.inputBuffer.size() / blockSize) * blockSize;

				TextBuffer3 currentBuffer = new TextBuffer3();
				if (decryptMode && tmplen + this.blockLen < 131072) {

					// Transforms the whole buffer, partial block included, while the aligned
					// length plus blockLen stays below 131072.
					byte[] outputData = engine.transform(
							this.inputBuffer.toBytes(), 0,
							this.inputBuffer.size());

					this.inputBuffer.clear();
					currentBuffer.setBytes(outputData);

					PgpUtil.arraycopy(currentBuffer.toBytes(), 0,
							this.block, this.blockLen,
							currentBuffer.size());
					this.blockLen += currentBuffer.size();

				} else {

					// Otherwise only the aligned part is transformed, and the 4 leftover bytes of
					// the example stay in inputBuffer for the next call.
					engine.transformInto(this.inputBuffer.toBytes(), 0,
							tmplen, this.block, this.blockLen);

					this.inputBuffer.discard(tmplen);
					this.blockLen += tmplen;
				}
			} catch (Exception Xx) {
				throw new PgpException(
						Xx,
						130,
						PgpUtil.getErrorMessage(130));
			}
		}
	}

	/**
	 * Transforms and writes each whole block held in block, then shifts the partial remainder to
	 * the front, so blockLen counts only that remainder.
	 */
	@Override
	protected void processBuffer() throws PgpException {

		if (headerBuffer.size() > 0) {
			headerBuffer.clear();
		}
		// E.g. blockLen 20 with an 8-byte block writes 16 bytes and keeps 4.
		int dataLen = (this.blockLen / blockSize) * blockSize;
		if (dataLen > 0) {

			byte[] outputData = new byte[dataLen];
			try {
				engine.transformInto(this.block, 0,
						dataLen, outputData, 0);

			} catch (Exception Xx) {
				throw new PgpException(
						Xx,
						123,
						PgpUtil.getErrorMessage(123));
			}

			writeOutput(outputData, dataLen);
		}

		this.blockLen -= dataLen;
		PgpUtil.arraycopy(this.block, dataLen, this.block, 0, this.blockLen);
	}

	/**
	 * Transforms the leftover partial block, possibly empty, in one last call and writes the
	 * result.
	 */
	@Override
	protected void finish() throws PgpException {

		TextBuffer3 encodeData = new TextBuffer3();
		try {

			TextBuffer3 tmpseStringBuffer3 = new TextBuffer3();
			if (blockLen > 0) {
				tmpseStringBuffer3.appendBytes(this.block, blockLen);
			}

			encodeData.setBytes(engine.transform(tmpseStringBuffer3.toBytes(), 0,
					tmpseStringBuffer3.size()));

		} catch (Exception Xx) {
			throw new PgpException(
					Xx,
					123,
					PgpUtil.getErrorMessage(123));
		}

		writeOutput(encodeData.toBytes(), encodeData.size());
	}

	/**
	 * Outside output-stream mode, an empty outputBuffer fails with code 113.
	 */
	@Override
	protected void encodeBody(TextBuffer3 output) throws PgpException {

		if (!this.isOutputStreamMode() && outputBuffer.size() <= 0) {
			throw new PgpException(
					113,
					PgpUtil.getErrorMessage(113));
		}

		output.appendBytes(outputBuffer.toBytes(), outputBuffer.size());
	}

	@Override
	protected void parseBody()
			throws PgpException {

		outputBuffer.clear();
		copyBytes(this.outputBuffer, -1);
	}

	@Override
	public String toString() {
		// The base result is discarded; the returned text is what textBuffer holds after the
		// appends below.
		super.toString();

		textBuffer.append("\r\n\tEncrypted Data: ");
		if (this.isInputStreamMode() || this.isOutputStreamMode()) {
			textBuffer
					.append("[Dynamic Data]");
			if (this.isInputStreamMode()) {
				textBuffer.append(", len = ");
				textBuffer.appendInt(this.getStreamLength());
			}
		} else {
			PgpUtil
					.appendHex(this.getBytes(),
							this.getLength(), this.textBuffer);
		}

		return textBuffer.getText();
	}

	/**
	 * Cipher block size in bytes, 0 until an init method sets it.
	 */
	private int blockSize;
	/**
	 * Replaced during init: first the prefix cipher, then the body cipher.
	 */
	private Transformer engine;
	private TextBuffer3 headerBuffer = new TextBuffer3();
	/**
	 * Input not yet transformed; between calls in the aligned branch it holds less than one block.
	 */
	private TextBuffer3 inputBuffer = new TextBuffer3();
	private TextBuffer3 outputBuffer = new TextBuffer3();
}
