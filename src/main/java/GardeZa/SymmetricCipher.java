package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Encapsulates a number of symmetric encryption algorithms and supported
 * operational modes.
 * </p>
 */
public class SymmetricCipher implements EncodingMarker {
	// CBC encryption mode <code>(0)</code>.
	public static final int MODE_CBC = 0;
	// ECB encryption mode <code>(1)</code>.
	public static final int MODE_ECB = 1;
	// OFB encryption mode <code>(2)</code>.
	public static final int MODE_OFB = 2;
	// CFB encryption mode <code>(3)</code>.
	public static final int MODE_CFB = 3;
	// CTS encryption mode <code>(4)</code>.
	public static final int MODE_CTS = 4;
	// 8OFB encryption mode <code>(5)</code>.
	public static final int MODE_8OFB = 5;
	// 8CFB encryption mode <code>(7)</code>.
	public static final int MODE_8CFB = 7;
	// PKCS7 padding <code>(0)</code>.
	public static final int PADDING_PKCS7 = 0;
	// Zero padding <code>(1)</code>.
	public static final int PADDING_ZEROS = 1;
	// No padding <code>(2)</code>.
	public static final int PADDING_NONE = 2;
	// ANSI X.923 padding <code>(3)</code>.
	public static final int PADDING_ANSIX923 = 3;
	// ISO 10126 padding <code>(4)</code>.
	public static final int PADDING_ISO10126 = 4;
	/**
	 * Every property is delegated to this engine, and its CodedException2 is rethrown unchecked as
	 * CmsRuntimeException.
	 */
	private FixedSizeBuffer engine = null;
	private CodeMessageListener listener = null;

	/**
	 * <p>
	 * Initializes a new instance of the <code>SymmetricCipher</code> class.
	 * </p>
	 */
	public SymmetricCipher() {
		this(null);
	}

	/**
	 * <p>
	 * Initializes a new instance of the <code>SymmetricCipher</code> class.
	 * </p>
	 *
	 * @param listener
	 *            the listener receiving the relayed events
	 */
	public SymmetricCipher(CodeMessageListener listener) {
		this.listener = listener;

		try {
			// This object is passed to the engine twice, presumably as both encoding marker and
			// event sink; the shown code only proves it is passed.
			engine = new FixedSizeBuffer(this, this);

			// Flag the engine while the defaults are applied
			engine.enabled = true;

			// Default values
			engine.setForceSecurityApi(false);
			engine.setMode(0);
			engine.setInputFile("");
			engine.setInputData(new byte[0]);
			engine.setIv(new byte[0]);
			engine.setKey(new byte[0]);
			engine.setDigestPassword("");
			engine.setOutputFile("");
			engine.setOverwrite(false);
			// Default padding 0 is PKCS7, and default mode 0 is CBC.
			engine.setPadding(0);
			engine.setUseHex(false);
		} catch (CodedException2 ex) {
		}

		// Errors from the defaults are swallowed. If the FixedSizeBuffer constructor itself threw,
		// engine is null here and this line throws NullPointerException.
		engine.enabled = false;
	}

	/**
	 * <p>
	 * Sets the listener receiving the relayed events.
	 * </p>
	 *
	 * @param listener
	 *            the listener receiving the relayed events
	 */
	public void setListener(CodeMessageListener listener) {
		this.listener = listener;
	}

	/**
	 * <p>
	 * Gets the encryption mode.
	 * </p>
	 *
	 * @return the encryption mode
	 */
	public int getMode() {
		return engine.getMode();
	}

	/**
	 * <p>
	 * Gets the encryption mode name.
	 * </p>
	 *
	 * @return the encryption mode name
	 */
	public String getModeName() {
		try {
			int value = getMode();

			// Derive name from value
			switch (value) {
			// CBC = 0
			case 0:
				// Code 6 has no name, so getModeName throws for it.
				return "CBC";
			// ECB = 1
			case 1:
				return "ECB";
			// OFB = 2
			case 2:
				return "OFB";
			// CFB = 3
			case 3:
				return "CFB";
			// CTS = 4
			case 4:
				return "CTS";
			// 8OFB = 5
			case 5:
				return "8OFB";
			// 8CFB = 7
			case 7:
				return "8CFB";
			}

			// A mode outside the named codes surfaces as CmsRuntimeException.
			throw new CodedException2("The Enum value '" + value + "' is invalid.");
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the encryption mode.
	 * </p>
	 *
	 * @param mode
	 *            the encryption mode
	 */
	public void setMode(int mode) {
		try {
			engine.setMode(mode);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the encryption mode by name.
	 * </p>
	 *
	 * @param name
	 *            the encryption mode name
	 */
	public void setModeName(String name) {
		try {
			// We must have a reference here
			if (name == null)
				throw new CodedException2("The Enum string value can't be null.");

			// CBC
			if (name.equalsIgnoreCase("CBC"))
				setMode(0);
			// ECB
			else if (name.equalsIgnoreCase("ECB"))
				setMode(1);
			// OFB
			else if (name.equalsIgnoreCase("OFB"))
				setMode(2);
			// CFB
			else if (name.equalsIgnoreCase("CFB"))
				setMode(3);
			// CTS
			else if (name.equalsIgnoreCase("CTS"))
				setMode(4);
			// 8OFB
			else if (name.equalsIgnoreCase("8OFB"))
				setMode(5);
			// 8CFB
			else if (name.equalsIgnoreCase("8CFB"))
				setMode(7);
			else
				throw new CodedException2("The Enum string value '" + name + "' is invalid.");
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Gets the encoding name.
	 * </p>
	 *
	 * @return the encoding name
	 */
	public String getEncodingName() {
		return engine.getInputFile();
	}

	/**
	 * <p>
	 * Sets the encoding name.
	 * </p>
	 *
	 * @param value
	 *            the encoding name
	 */
	public void setEncodingName(String value) {
		try {
			engine.setInputFile(value);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Gets the secret key for the encryption algorithm.
	 * </p>
	 *
	 * @return the secret key for the encryption algorithm.
	 */
	public byte[] getKey() {
		return engine.getInputData();
	}

	/**
	 * <p>
	 * Sets the secret key for the encryption algorithm.
	 * </p>
	 *
	 * @param value
	 *            the secret key for the encryption algorithm.
	 */
	public void setKey(byte[] value) {
		try {
			// The key is cloned so later changes to the caller's array do not reach the engine.
			engine.setInputData(value != null ? value.clone() : null);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the secret key for the encryption algorithm.
	 * </p>
	 *
	 * @param value
	 *            the secret key for the encryption algorithm.
	 * @param offset
	 *            the offset to the beginning of the copied slice
	 * @param length
	 *            the length of the slice to be copied
	 */
	public void setKeySlice(byte[] value, int offset, int length) {
		try {
			// The slice copies only the selected range, and that copy is what the engine receives.
			engine.setInputData(ByteUtil2.slice(value, offset, length));
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the secret key for the encryption algorithm.
	 * </p>
	 *
	 * @param value
	 *            the secret key for the encryption algorithm.
	 */
	public void setKeyText(String value) {
		try {
			// Text is converted with the engine's current text encoding, so change the encoding
			// first if it matters.
			engine.setInputData(ByteUtil2.getBytes(value, engine.getEncoding()));
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Gets the IV for the encryption algorithm.
	 * </p>
	 *
	 * @return the IV for the encryption algorithm.
	 */
	public byte[] getIv() {
		return engine.getIv();
	}

	/**
	 * <p>
	 * Sets the IV for the encryption algorithm.
	 * </p>
	 *
	 * @param value
	 *            the IV for the encryption algorithm.
	 */
	public void setIv(byte[] value) {
		try {
			// IVs are cloned for the same reason as keys.
			engine.setIv(value != null ? value.clone() : null);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the IV for the encryption algorithm.
	 * </p>
	 *
	 * @param value
	 *            the IV for the encryption algorithm.
	 * @param offset
	 *            the offset to the beginning of the copied slice
	 * @param length
	 *            the length of the slice to be copied
	 */
	public void setIvSlice(byte[] value, int offset, int length) {
		try {
			engine.setIv(ByteUtil2.slice(value, offset, length));
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the IV for the encryption algorithm.
	 * </p>
	 *
	 * @param value
	 *            the IV for the encryption algorithm.
	 */
	public void setIvText(String value) {
		try {
			engine.setIv(ByteUtil2.getBytes(value, engine.getEncoding()));
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Gets the SALT for the encryption algorithm.
	 * </p>
	 *
	 * @return the SALT for the encryption algorithm.
	 */
	public byte[] getSalt() {
		return engine.getKey();
	}

	/**
	 * <p>
	 * Sets the SALT for the encryption algorithm.
	 * </p>
	 *
	 * @param value
	 *            the SALT for the encryption algorithm.
	 */
	public void setSalt(byte[] value) {
		try {
			// Salt is cloned for the same reason as keys.
			engine.setKey(value != null ? value.clone() : null);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the SALT for the encryption algorithm.
	 * </p>
	 *
	 * @param value
	 *            the SALT for the encryption algorithm.
	 * @param offset
	 *            the offset to the beginning of the copied slice
	 * @param length
	 *            the length of the slice to be copied
	 */
	public void setSaltSlice(byte[] value, int offset, int length) {
		try {
			engine.setKey(ByteUtil2.slice(value, offset, length));
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the SALT for the encryption algorithm.
	 * </p>
	 *
	 * @param value
	 *            the SALT for the encryption algorithm.
	 */
	public void setSaltText(String value) {
		try {
			engine.setKey(ByteUtil2.getBytes(value, engine.getEncoding()));
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Gets the tag name.
	 * </p>
	 *
	 * @return the tag name.
	 */
	public String getTagName() {
		return engine.getDigestPassword();
	}

	/**
	 * <p>
	 * Sets the tag name.
	 * </p>
	 *
	 * @param value
	 *            the tag name.
	 */
	public void setTagName(String value) {
		try {
			engine.setDigestPassword(value);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Gets the engine algorithm.
	 * </p>
	 *
	 * @return the engine algorithm
	 */
	public String getAlgorithmName() {
		return engine.getOutputFile();
	}

	/**
	 * <p>
	 * Sets the engine algorithm.
	 * </p>
	 *
	 * @param value
	 *            the engine algorithm
	 */
	public void setAlgorithmName(String value) {
		try {
			engine.setOutputFile(value);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Gets the engine block bytes.
	 * </p>
	 *
	 * @return the engine block bytes
	 */
	public byte[] getBlockBytes() {
		return engine.getOutputData();
	}

	/**
	 * <p>
	 * Gets a value indicating whether encryption is enabled.
	 * </p>
	 *
	 * @return a value indicating whether encryption is enabled
	 */
	public boolean isEnabled() {
		return engine.getOverwrite();
	}

	/**
	 * <p>
	 * Sets a value indicating whether encryption is enabled.
	 * </p>
	 *
	 * @param value
	 *            a value indicating whether encryption is enabled
	 */
	public void setEnabled(boolean value) {
		try {
			engine.setOverwrite(value);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Gets the padding mode.
	 * </p>
	 *
	 * @return the padding mode
	 */
	public int getPadding() {
		return engine.getPadding();
	}

	/**
	 * <p>
	 * Gets the padding mode name.
	 * </p>
	 *
	 * @return the padding mode name
	 */
	public String getPaddingName() {
		// Getting a padding name throws for codes without a name, just as getModeName does.
		try {
			int value = getPadding();

			// Derive name from value
			switch (value) {
			// PKCS7 = 0
			case 0:
				return "PKCS7";
			// ZEROS = 1
			case 1:
				return "ZEROS";
			// NONE = 2
			case 2:
				return "NONE";
			// ANSIX923 = 3
			case 3:
				return "ANSIX923";
			// ISO10126 = 4
			case 4:
				return "ISO10126";
			}

			throw new CodedException2("The Enum value '" + value + "' is invalid.");
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the padding mode.
	 * </p>
	 *
	 * @param value
	 *            the padding mode
	 */
	public void setPadding(int value) {
		try {
			engine.setPadding(value);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the padding mode name.
	 * </p>
	 *
	 * @param name
	 *            the padding mode name
	 */
	public void setPaddingName(String name) {
		try {
			// We must have a reference here
			if (name == null)
				throw new CodedException2("The Enum string value can't be null.");

			// PKCS7
			if (name.equalsIgnoreCase("PKCS7"))
				setPadding(0);
			// ZEROS
			else if (name.equalsIgnoreCase("ZEROS"))
				setPadding(1);
			// NONE
			else if (name.equalsIgnoreCase("NONE"))
				setPadding(2);
			// ANSIX923
			else if (name.equalsIgnoreCase("ANSIX923"))
				setPadding(3);
			// ISO10126
			else if (name.equalsIgnoreCase("ISO10126"))
				setPadding(4);
			else
				throw new CodedException2("The Enum string value '" + name + "' is invalid.");
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Gets the auto generate flag.
	 * </p>
	 *
	 * @return the auto generate flag
	 */
	public boolean isAutoGenerate() {
		return engine.getUseHex();
	}

	/**
	 * <p>
	 * Sets the auto generate flag.
	 * </p>
	 *
	 * @param value
	 *            the auto generate flag
	 */
	public void setAutoGenerate(boolean value) {
		try {
			engine.setUseHex(value);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Runs a single encryption/decryption operation on the specified data.
	 * </p>
	 *
	 * @param data
	 *            the data to encrypt or decrypt
	 * @return the encrypted or decrypted data
	 */
	public String transform(String data) {
		try {
			// One-shot operation; the streaming calls begin, block and complete go through the
			// same engine state.
			return engine.getConfigProperty(data);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Starts an encryption/decryption operation.
	 * </p>
	 */
	public void begin() {
		try {
			engine.encryptStream();
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Appends additional data to the ongoing operation.
	 * </p>
	 *
	 * @param data
	 *            the data to encrypt
	 * @param complete
	 *            a value indicating whether the end of the data stream has been
	 *            reached
	 * @return the encrypted data
	 */
	public byte[] encryptBlock(byte[] data, boolean complete) {
		try {
			// Pass complete=true with the last chunk so the engine can finish the final block.
			return engine.encryptBlock(data, complete);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Completes a current encryption/decryption operation.
	 * </p>
	 */
	public void complete() {
		try {
			engine.decryptStream();
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Appends additional data to the ongoing operation.
	 * </p>
	 *
	 * @param data
	 *            the data to decrypt
	 * @param complete
	 *            a value indicating whether the end of the data stream has been
	 *            reached
	 * @return the decrypted data
	 */
	public byte[] decryptBlock(byte[] data, boolean complete) {
		try {
			return engine.decryptBlock(data, complete);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Resets the engine.
	 * </p>
	 */
	public void reset() {
		try {
			engine.reset();
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the input stream from which the source data is read.
	 * </p>
	 *
	 * @param stream
	 *            the input stream from which the source data is read
	 */
	public void setInputStream(InputStream stream) {
		try {
			engine.setInputStream(stream);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Sets the output stream to which the destination data is written.
	 * </p>
	 *
	 * @param stream
	 *            the output stream to which the destination data is written
	 */
	public void setOutputStream(OutputStream stream) {
		try {
			engine.setOutputStream(stream);
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Closes the engine.
	 * </p>
	 */
	public void close() {
		try {
			// A null check, so close still works when engine is null.
			if (engine != null)
				engine.close();
		}
		// Decorate exception
		catch (CodedException2 ex) {
			throw new CmsRuntimeException(ex);
		}
	}

	/**
	 * <p>
	 * Relays the event to the listener, if any.
	 * </p>
	 *
	 * @param code
	 *            the small integer code
	 * @param message
	 *            the optional message
	 */
	public void handleCodeMessage(int code, String message) {
		// With no listener set, events are dropped.
		if (listener != null)
			listener.handleCodeMessage(code, message);
	}

	/**
	 * <p>
	 * Relays the event to the listener, if any.
	 * </p>
	 *
	 * @param code
	 *            the large integer code
	 * @param position
	 *            the position
	 */
	public void handleLongCode(long code, int position) {
		if (listener != null)
			listener.handleLongCode(code, position);
	}
}
