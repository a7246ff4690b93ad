package LanneTro;

/**
 * AES as a raw block cipher spec whose mode and padding are given in the codes of the cipher
 * components (modes CBC 0, ECB 1, OFB 2, CFB 3, CTS 4, 8-bit OFB 5, 8-bit CFB 7; paddings PKCS7 0,
 * zeros 1, none 2, ANSI X.923 3, ISO 10126 4), mapped to the engine codes as CipherStream2 maps
 * them. The AES key wrap takes ECB without padding.
 */
class AesKeyEngine extends AesSettings {

	public void setMode(int mode) {
		switch (mode) {
		case 0:
			setRounds(1);
			break;
		case 1:
			setRounds(2);
			break;
		case 2:
		case 5:
			setRounds(3);
			break;
		case 3:
		case 7:
			setRounds(4);
			break;
		case 4:
			setRounds(5);
			break;
		default:
			throw new ConfigException(101, "Invalid CipherMode.");
		}
	}

	public void setPadding(int padding) {
		switch (padding) {
		case 0:
			setIterations(2);
			break;
		case 1:
			setIterations(3);
			break;
		case 2:
			setIterations(1);
			break;
		case 3:
			setIterations(4);
			break;
		case 4:
			setIterations(5);
			break;
		default:
			throw new ConfigException(101, "Invalid PaddingMode.");
		}
	}

	/**
	 * Takes the key as KeyWrap gives it. The engine specs hold the key material in the iv slot
	 * (setIv checks its length against the key sizes, and createEncryptor hands that slot on as
	 * the key) and the IV in the key slot, so the key goes through setIv.
	 */
	@Override
	public void setKey(byte[] value) {
		try {
			setIv(value);
		} catch (ProcessingException ex) {
			throw new ConfigException(101, ex.getMessage());
		}
	}

	/**
	 * Fills the key slot, which holds the IV (one block), so that a generated value does not
	 * replace the key given through setKey.
	 */
	@Override
	public void generateKey() throws ProcessingException {
		super.setKey(CryptoUtils.generateRandomBytes(blockSize / 8));
	}
}
