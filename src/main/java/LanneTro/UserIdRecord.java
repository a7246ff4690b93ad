/*
 * Holds a key packet, a signature packet kept in publicKey, and further signature packets in
 * userPackets. verifyBinding checks these signatures against a master key and records the outcome
 * in keyState, so later calls return at once. collectPackets appends the signatures to a caller's
 * vector. clone and copyTo build a new record with fresh signature packets, optionally reducing
 * the key packet to its public part.
 */
package LanneTro;

import java.util.Vector;

class UserIdRecord extends CertificateBase implements Cloneable {

	/**
	 * Null until setKeyPacket runs; getFingerprint, getKeyId, the key getters and copyTo's trim
	 * path dereference it, so setKeyPacket must come first.
	 */
	private PublicKeyPacket keyPacket;
	/**
	 * The signature that verifyBinding checks with the master key; isValid, getBitStrength and
	 * getPublicKeyBits read its flags and expiration.
	 */
	private SignaturePacket publicKey = new SignaturePacket();

	// additional signature packets
	private java.util.Vector userPackets = new java.util.Vector();

	/**
	 * Starts at 1; verifyBinding sets 2 after every check passes and 4 when the signature record
	 * is empty, and either value makes later verifyBinding calls return immediately.
	 */
	private int keyState;
	/**
	 * Reused output buffers: each getter clears and refills its buffer, so the text reflects only
	 * the latest call.
	 */
	private TextBuffer3 fingerprintHex = new TextBuffer3();
	private TextBuffer3 keyIdHex = new TextBuffer3();

	public UserIdRecord() {

		keyState = 1;

		publicKey.reset();
		keyPacket = null;
	}

	public void setKeyPacket(PublicKeyPacket keyPkt) {
		// Tag 7 builds a FixedTypeValue, any other tag a FixedTypeRecord; the given packet's bytes
		// are then appended into the new object.
		if (keyPkt.getTag() == 7) {
			keyPacket = new FixedTypeValue();
		} else {
			keyPacket = new FixedTypeRecord();
		}
		
		keyPacket.append(keyPkt.getBytes(),
				keyPkt.getLength());
	}

	public PublicKeyPacket getKeyPacket() {
		return keyPacket;
	}

	public void setPublicKey(SignaturePacket key) {
		publicKey.append(key.getBytes(),
				key.getLength());
	}

	public boolean isValid() {
		return publicKey.hasKeyFlags();
	}

	public int getBitStrength() {
		return publicKey.getKeyFlags();
	}

	public void addSubkey(SignaturePacket subkey) {
		userPackets.add(subkey);
	}

	public void collectPackets(Vector packets) {

		// An empty signature record is left out, but every entry of userPackets is added.
		if (!RecordIo.isEmptyRecord(publicKey))
			packets.add(publicKey);

		// add other packets
		for (int i = 0; i < userPackets.size(); i++) {
			packets.add((PgpPacket) userPackets.get(i));
		}
	}

	public void sign(SigningKey signingKey, String userId, int expiry) {

		// set expiration and sign
		publicKey.setExpiryDays(expiry);
		publicKey.sign(signingKey, userId, getKeyPacket());
	}

	public String getFingerprint() {

		fingerprintHex.clear();

		TextBuffer3 keyFp = new TextBuffer3();

		keyPacket.writeFingerprint(keyFp);

		PgpUtil.appendHex(keyFp.getBytes(),
				keyFp.length(), fingerprintHex);

		return fingerprintHex.getText();
	}

	public String getKeyId() {

		keyIdHex.clear();

		TextBuffer3 keyId = new TextBuffer3();

		keyPacket.writeKeyId(keyId);

		PgpUtil.appendHex(keyId.getBytes(), keyId.length(),
				keyIdHex);

		return keyIdHex.getText();
	}

	public int getKeyAlgorithm() {
		return keyPacket.getAlgorithm();
	}

	public int getKeyFlags() {
		return keyPacket.getBitLength();
	}

	public long getKeyIdValue() {
		return keyPacket.getCreationTime();
	}

	public int getPublicKeyBits() {
		return publicKey.getKeyExpiration();
	}

	public void verifyBinding(PublicKeyPacket masterKey) {
		if (keyState == 2 || keyState == 4)
			return;

		if(RecordIo.isEmptyRecord(publicKey))	// check for MISSING public key
		{
			keyState = 4;
			return;
		}

		TextBuffer3 masterKeyId = new TextBuffer3();

		masterKey.writeKeyId(masterKeyId);
		// The binding is always verified with the master key; a bad one throws.
		if (publicKey.verify(masterKey, keyPacket) == false)
		{
			throw new PgpException(119,
									 "Subkey signature is not valid!");
		}

		// check if there are signatures for this key
		for (int i = 0; i < userPackets.size(); i++) {
			SignaturePacket pkt = (SignaturePacket) userPackets.get(i);

			// Only signatures whose first 8 issuer key id bytes match the master key id are
			// verified; others are skipped.
			if (masterKeyId.equalsBytes(pkt.getIssuerKeyId(), 8) &&
					pkt.verify(masterKey, keyPacket) == false)
			{
				// signature is corrupted
				throw new PgpException(119,
										 "Subkey signature is not valid!");
			}
		}

		keyState = 2;
	}

	public boolean hasEncryptionSubkey() {

		// check if there are signatures for this key
		for (int i = 0; i < userPackets.size(); i++) {
			SignaturePacket pkt = (SignaturePacket) userPackets.get(i);

			int flags = pkt.getType();

			// Returns on the first signature whose getType is 40.
			if (flags == 40)
				return true;
		}

		return false;
	}

	public void copyUserIds(UserIdRecord target) {

		// data from this record is sent to the target record
		Vector destVec = target.userPackets;
		Vector srcVec = userPackets;

		// The target's list is cleared, then filled with the same packet objects, so both records
		// share them.
		destVec.clear();

		for (int i = 0; i < srcVec.size(); i++) {
			destVec.add((PgpPacket) srcVec.get(i));
		}
	}

	/**
	 * Returns a copy of this UserIdRecord
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		UserIdRecord rc = new UserIdRecord();

		copyTo(rc, false);

		return rc;
	}

	public void copyTo(UserIdRecord rc, boolean trim) {

		rc.keyState = keyState;

		if (keyPacket != null) {
			// With trim, or for any tag but 7, only the public part is rebuilt into a
			// FixedTypeRecord; an untrimmed tag-7 packet goes through setKeyPacket, which makes a
			// FixedTypeValue.
			if (trim || keyPacket.getTag() != 7) {
				// Only the public part of a secret subkey is copied.
				FixedTypeRecord pkr = new FixedTypeRecord();
				TextBuffer3 publicPart = new TextBuffer3();
				keyPacket.getVersion();
				keyPacket.writePublicKey(publicPart);
				pkr.append(publicPart.getBytes(), publicPart.length());
				rc.setKeyPacket(pkr);
			} else {
				rc.setKeyPacket(keyPacket);
			}
		}

		rc.setPublicKey(publicKey);

		// signature packet list
		for (int i = 0; i < userPackets.size(); i++) {

			// Unlike copyUserIds, each signature gets a new packet holding a copy of its bytes.
			SignaturePacket pkt = new SignaturePacket();
			SignaturePacket pktOrig = (SignaturePacket) userPackets.get(i);

			pkt.append(pktOrig.getBytes(), pktOrig
					.getLength());

			rc.userPackets.add(pkt);
		}
	}
}
