/*
 * Keeps a password, salt and derived key in separate buffers and fills the key buffer on
 * deriveKey, after validateSettings checks how kdfType, hash code and keyLength combine. kdfType 1
 * uses the Pbkdf2 class with an HMAC name, and any other value uses PbkdfGenerator with a plain
 * digest name. hashName turns integer hash codes into those names. The EncodeKey and
 * AllowEmptyPassword options can also be read or set through getConfigProperty. reset clears all
 * three buffers.
 */
package LanneTro;

/**
 * Derives a key from a password using PBKDF1 or PBKDF2.
 */
public class PasswordKeyedCipher extends MimeConstants {
	private TextBuffer3 passwordBuffer = new TextBuffer3();
	private TextBuffer3 saltBuffer = new TextBuffer3();
	private TextBuffer3 keyBuffer = new TextBuffer3();

	private int hashAlgorithm;
	private int iterations;
	private int keyLength;
	private int kdfType;
	protected MarkerInterface source = null;

	private boolean chained;
	private boolean allowEmptyPassword;

	public PasswordKeyedCipher(Object source, Object settings) {
		super(settings);

		if (source instanceof MarkerInterface) {
			this.source = (MarkerInterface) source;
		}

		this.hashAlgorithm = 0;
		// Defaults are hash code 0 (HMACSHA1), 10000 iterations, keyLength 1024 and kdfType 1.
		// Switching to kdfType 0 also needs a hash code of 7 to 9 and a keyLength within that
		// code's cap.
		this.iterations = 10000;
		this.keyLength = 1024;
		this.kdfType = 1;
		this.chained = false;

		this.allowEmptyPassword = false;
		this.clearBuffers();

	}

	public void setHashAlgorithm(int hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public int getHashAlgorithm() {
		return this.hashAlgorithm;
	}

	public void setKdfType(int kdfType) {
		this.kdfType = kdfType;
	}

	public int getKdfType() {
		return this.kdfType;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	public int getIterations() {
		return this.iterations;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public int getKeyLength() {
		return this.keyLength;
	}

	public byte[] getPassword() {
		return this.passwordBuffer.getBytes();
	}

	public void setPassword(byte[] password) {
		this.passwordBuffer.setBytes(password);
	}

	public void setSalt(byte[] salt) {
		this.saltBuffer.setBytes(salt);
	}

	public byte[] getSalt() {
		return this.saltBuffer.getBytes();
	}

	public byte[] getDerivedKey() {
		// In chained mode the hex form of the key is returned; the key itself stays as derived.
		if (this.chained) {
			TextBuffer3 copy = new TextBuffer3();
			CodecUtil.computeHash(this.keyBuffer.getBytes(), this.keyBuffer.length(), copy);
			return copy.getBytes();
		}

		return this.keyBuffer.getBytes();
	}

	public boolean isChained() {
		return this.chained;
	}

	public void setChained(boolean chained) {
		this.chained = chained;
	}

	public boolean isAllowEmptyPassword() {
		return this.allowEmptyPassword;
	}

	public void setAllowEmptyPassword(boolean allowEmptyPassword) {
		this.allowEmptyPassword = allowEmptyPassword;
	}

	public void reset() {
		this.clearBuffers();
	}

	public void deriveKey() {
		this.validateSettings();

		try {
			if (this.kdfType == 1) {
				Pbkdf2 kdf = new Pbkdf2();
				this.keyBuffer.setBytes(kdf.pbkdf2(CryptoUtils3.getSignatureHolder(
						this.hashName(this.hashAlgorithm)),
						this.passwordBuffer.getBytes(), this.saltBuffer.getBytes(),
						this.iterations, this.keyLength));
			} else {

				// This branch takes the password as text and the length in bytes, so keyLength 128
				// passes 16.
				this.keyBuffer.setBytes(PbkdfGenerator.derive(this.iterations,
						this.hashName(this.hashAlgorithm),
						this.passwordBuffer.getText(),
						this.saltBuffer.getBytes(), this.keyLength / 8, false));
			}

		} catch (CryptoException2 ex) {
			// Derivation errors surface as PgpException code 117.
			throw new PgpException(117, ex.getMessage());
		}
	}

	@Override
	protected String getConfigProperty(ConfigEntry4 entry)
			throws PgpException {
		// EncodeKey maps to chained. A valueless entry reads the current setting as true or false,
		// while an entry with a value sets it and returns an empty string. Other keys go to the
		// base class.
		if (entry.matchesKey("EncodeKey")) {
			if (entry.isValueless()) {
				return "" + this.isChained();
			}

			this.setChained(entry.asBoolean());
		} else {
			if (!entry.matchesKey("AllowEmptyPassword")) {
				return super.getConfigProperty(entry);
			}

			if (entry.isValueless()) {
				return "" + this.isAllowEmptyPassword();
			}

			this.setAllowEmptyPassword(entry.asBoolean());
		}

		return "";
	}

	protected void clearBuffers() throws PgpException {
		this.passwordBuffer.clear();
		this.saltBuffer.clear();
		this.keyBuffer.clear();
	}

	private void validateSettings() {
		// Checks run in order. The password must be non-empty unless allowEmptyPassword is set,
		// and keyLength must be positive and divisible by 8. kdfType 0 needs a plain digest (codes
		// 7 to 9), capped at 160 bits for code 7 and 128 for codes 8 and 9. kdfType 1 rejects
		// those codes, and other kdfType values get no hash check. For example, kdfType 0 with
		// code 8 and keyLength 160 throws code 108.
		if (!this.allowEmptyPassword && this.passwordBuffer.length() <= 0) {
			throw new PgpException(116, "No password specified.");
		} else if (this.keyLength % 8 == 0 && this.keyLength >= 1) {
			if (this.kdfType == 0) {

				if (this.hashAlgorithm != 7
						&& this.hashAlgorithm != 8
						&& this.hashAlgorithm != 9) {
					throw new PgpException(118,
							"Invalid hash algorithm for PBKDF1.");
				}

				if ((this.hashAlgorithm == 8 || this.hashAlgorithm == 9)
						&& this.keyLength > 128) {
					throw new PgpException(108,
							"Invalid key length, the maximum value is 128.");
				}

				if (this.hashAlgorithm == 7 && this.keyLength > 160) {
					throw new PgpException(108,
							"Invalid key length, the maximum value is 160.");
				}
			} else if (this.kdfType == 1) {
				if (this.hashAlgorithm == 7
						|| this.hashAlgorithm == 8
						|| this.hashAlgorithm == 9) {
					throw new PgpException(118,
							"Invalid hash algorithm for PBKDF2.");
				}
			}
		} else {
			throw new PgpException(108,
					"Invalid key length, the value must be divisible by 8.");
		}
	}

	private String hashName(int algorithm) {
		switch (algorithm) {
		case 0:
			return "HMACSHA1";
		case 1:
			return "HMACSHA224";
		case 2:
			return "HMACSHA256";
		case 3:
			return "HMACSHA384";
		case 4:
			return "HMACSHA512";
		case 5:
			return "HMACMD5";
		case 6:
			return "HMACRIPEMD160";
		case 7:
			return "SHA1";
		case 8:
			return "MD5";
		case 9:
			return "MD2";
		}

		// Codes outside 0 to 9 yield an empty name.
		return "";
	}
}
