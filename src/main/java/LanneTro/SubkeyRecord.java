package LanneTro;

/**
 * A signature directly on the primary key of a key ring: a key revocation (type 32) or a
 * signature on the key itself (type 31, such as the one designating a revoker), with the key it
 * belongs to and its verification state: 1 not checked, 2 verified, 3 signer not found, 4 nothing
 * to verify.
 */
class SubkeyRecord extends CertificateBase implements Cloneable
{
	private PublicKeyPacket keyPacket;
	private SignaturePacket signature;
	private int status;

	public SubkeyRecord()
	{
		keyPacket = null;
		signature = new SignaturePacket();
		status = 1;
	}

	/** Sets the key the signature belongs to and the signature. */
	public void init(PublicKeyPacket key, SignaturePacket sig)
	{
		keyPacket = key;
		signature = sig;
		status = 1;
	}

	public SignaturePacket getSignature()
	{
		return signature;
	}

	public PublicKeyPacket getPublicKeyPacket()
	{
		return keyPacket;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int value)
	{
		status = value;
	}

	public void setState(int value) { setStatus(value); }

	/** True for a key revocation signature (type 32). */
	public boolean isRevocation()
	{
		return signature.getType() == 32;
	}

	/** The issuer key id of the signature in hex. */
	public String getKeyIdString()
	{
		TextBuffer3 text = new TextBuffer3();
		PgpUtil.toHex(signature.getIssuerKeyId(), 8, text);
		return text.getText();
	}

	/** The key information of a revocation: the issuer key id in hex. */
	public String getKeyInfo() { return getKeyIdString(); }

	/** The fingerprint of the designated revoker in hex; empty when the signature names none. */
	public String getRevokerFingerprint()
	{
		TextBuffer3 text = new TextBuffer3();
		byte[] fingerprint = signature.getRevokerFingerprint();
		if (fingerprint != null)
			PgpUtil.toHex(fingerprint, fingerprint.length, text);
		return text.getText();
	}

	/** The reason code of the revocation; 0 when there is none. */
	public int getRevocationClass()
	{
		return signature.getReasonCode();
	}

	/** Appends the text of the revocation reason. */
	public void writeReason(TextBuffer3 reason)
	{
		signature.writeReasonText(reason);
	}

	/** True when the signature was made after the time. */
	public boolean isAfter(long time)
	{
		return signature.getCreationTime() > time;
	}

	public long getCreationTime()
	{
		return signature.getCreationTime();
	}

	public int getKeyAlgorithm()
	{
		return signature.getKeyAlgorithm();
	}

	/** The hash algorithm of the signature, shown in the hash algorithm column of a listing. */
	public int getKeyFlags()
	{
		return signature.getHashAlgorithm();
	}

	/** The signature class (type) of the signature, shown in the class column of a listing. */
	public int getKeySize()
	{
		return signature.getType();
	}

	/**
	 * Verifies a signature made by the primary key over itself; a signature by another key (a
	 * designated revoker) is left to be checked with that key. A bad signature throws.
	 */
	public void verify(PublicKeyPacket primaryKey)
	{
		// States 2 and 4 are final.
		if (status == 2 || status == 4)
			return;

		if (RecordIo.isEmptyRecord(signature))
		{
			status = 4;
			return;
		}

		TextBuffer3 keyId = new TextBuffer3();
		primaryKey.writeKeyId(keyId);
		if (keyId.equalsBytes(signature.getIssuerKeyId(), 8))
		{
			if (!signature.verify(primaryKey, primaryKey, keyPacket != null ? keyPacket : primaryKey))
				throw new PgpException(119, "Key signature is not valid!");
			status = 2;
		}
	}

	/** A copy with its own copies of the key and the signature. */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		SubkeyRecord copy = new SubkeyRecord();
		if (keyPacket != null)
		{
			copy.keyPacket = keyPacket.getTag() == 5 ? new SigningKey() : new PublicKeyPacket();
			copy.keyPacket.append(keyPacket.getBytes(), keyPacket.getLength());
		}
		copy.signature.append(signature.getBytes(), signature.getLength());
		copy.status = status;
		return copy;
	}
}
