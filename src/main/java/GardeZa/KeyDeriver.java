/*
 * Derives a key, an IV and a two-byte check value from a password and salt with Pbkdf2Generator3
 * at a count of 1000, sized by the given AesStrength. The last password, salt and key length are
 * remembered, and the caller's arrays are kept by reference.
 */
package GardeZa;

class KeyDeriver
	{
	byte[] key = null;
	byte[] iv = null;
	byte[] check = null;
	int keyLength = 0;
	byte[] salt = new byte[0];
	byte[] password = new byte[0];
	boolean cacheEnabled = false;

	public KeyDeriver()
		{ }

	public void setCacheEnabled(boolean value)
		{ this.cacheEnabled = value; }

	public byte[] getKey()
		{ return(this.key); }

	public byte[] getIv()
		{ return(this.iv); }

	public byte[] getCheck()
		{ return(this.check); }

	public byte[] getSalt()
		{ return(this.salt); }

	public void deriveKeys(byte[] password, byte[] salt, AesStrength strength)
			throws ValidationException
		{
		// Identical password, salt and key size leave the previous results in place without
		// deriving again.
		if(ByteUtil.areEqual(password, this.password) &&
			ByteUtil.areEqual(salt, this.salt) &&
			this.keyLength == strength.getKeySize())
			{ return; }

		final Pbkdf2Generator3 generator = new Pbkdf2Generator3(password,
				salt, 1000);
		final int keySize = strength.getKeySize();
		// For key size 32 this asks for 66 bytes: key from 0 to 31, IV from 32 to 63 and check
		// from 64 to 65.
		final byte[] keyMaterial = generator.derive(2 +
				2 * keySize);

		this.key = new byte[keySize];
		this.iv = new byte[keySize];
		this.check = new byte[2];
		System.arraycopy(keyMaterial, 0, this.key,
				0, keySize);
		System.arraycopy(keyMaterial, keySize, this.iv,
				0, keySize);
		System.arraycopy(keyMaterial, keySize * 2, this.check,
				0, 2);
		this.password = password;
		this.salt = salt;
		this.keyLength = strength.getKeySize();
		}

	public void deriveKeys(byte[] password, AesStrength strength)
			throws Exception
		{
		final byte[] salt;

		// The stored salt is reused only when caching is on and its length equals the mac size;
		// otherwise a random salt of that size is made.
		salt = (this.cacheEnabled && (this.salt.length ==
				strength.getMacSize()) ? this.salt :
				CipherUtil.randomBytes(strength.getMacSize()));
		deriveKeys(password, salt, strength);
		}
	}
