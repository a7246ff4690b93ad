/*
 * Manages a keyring and one current key, exposing list, import, create, sign, export and revoke
 * operations plus named configuration properties. Each public operation packs its arguments into
 * an Object array with a numeric command code and goes through dispatch, which switches to a
 * private worker. On a CodedException2, dispatch logs the error and reports it to the listener
 * before rethrowing. Workers act on currentKey, which setCurrentKey, loadKeyringFile, onStart and
 * the import and create paths replace, and the listing workers fill the shared listOutput buffer
 * through appendRecordColumns. Progress goes through onClose, onEnd and onResult, which are
 * filtered by logLevel and forwarded to the optional KeyEditorListener.
 */
package GardeZa;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class KeyEditor extends AbstractRecordHandler{
	/**
	 * Holds the path last given to loadKeyringFile; getKeyringName reads it back and resetState
	 * clears it.
	 */
	private ByteBuffer2 keyringName;
	private KeyRing keyring;
	/**
	 * Target of every key operation; setCurrentKey replaces null with a fresh PgpKey, so once set
	 * through it this is never null.
	 */
	private PgpKey currentKey;
	/**
	 * Tab-separated rows written by appendRecordColumns; cleared at the start of each listing and
	 * returned at its end.
	 */
	private ByteBuffer2 listOutput;
	/**
	 * Armored revocation certificate from the last revokeKey call; cleared before each revocation.
	 */
	private ByteBuffer2 revokeOutput;
	private int publicKeyLength;
	private int dsaPublicSubKeyLength;
	/**
	 * Passed unchanged to keyring.createKey as the usage argument; defaults to 15.
	 */
	private int keyUsage;
	private ByteBuffer2 publicKeySignatureHashAlgorithm;
	private ByteBuffer2 keyEncryptionAlgorithm;
	private ByteBuffer2 publicKeyAlgorithm;
	private int keyValidityTime;
	/**
	 * Filters log output: at 1 or above only onClose messages are forwarded, at 2 or above onEnd
	 * messages and key dumps are also forwarded, and 3 asks for a more detailed dump.
	 */
	private int logLevel;
	private boolean importAllKeys;
	private ByteBuffer2 publicKeyringFile;
	private ByteBuffer2 secretKeyringFile;
	/**
	 * When true, the sign, revoke, add-user-id, add-revoker and create paths may replace the
	 * configured hash through ArmorUtil.selectHashAlgorithm and log the replacement.
	 */
	private boolean ensureValidSignatureHash;
	private int revocationCode;
	private ByteBuffer2 revocationReason;
	/**
	 * Stays null unless the constructor's listener object implements KeyEditorListener; every
	 * forward method checks for null, so events are then dropped.
	 */
	private KeyEditorListener listener;

	/**
	 * Buffers are allocated before initDefaults, because initDefaults writes into them. The
	 * keyring and the first current key both get this editor as listener or monitor, so their
	 * callbacks reach the overrides below.
	 */
	public KeyEditor(Object listenerObject, Object owner) {
		super(owner);
		this.keyringName = new ByteBuffer2();
		this.keyring = new KeyRing();
		this.listOutput = new ByteBuffer2();
		this.revokeOutput = new ByteBuffer2();
		this.publicKeySignatureHashAlgorithm = new ByteBuffer2();
		this.keyEncryptionAlgorithm = new ByteBuffer2();
		this.publicKeyAlgorithm = new ByteBuffer2();
		this.publicKeyringFile = new ByteBuffer2();
		this.secretKeyringFile = new ByteBuffer2();
		this.revocationReason = new ByteBuffer2();
		listener = null;
		if (listenerObject instanceof KeyEditorListener) {
			this.listener = (KeyEditorListener)listenerObject;
		}
		this.initDefaults();
		this.keyring.setListener(this);
		this.currentKey = new PgpKey();
		this.currentKey.setMonitor(this);
		this.currentKey.setPassphraseCallback((ScriptCommandBase)this);
	}

	public PgpKey getCurrentKey() {
		return this.currentKey;
	}

	/**
	 * Each new current key gets this editor as monitor and passphrase callback, so keys installed
	 * by load, import, create or onStart report in the same way as the initial one.
	 */
	public void setCurrentKey(PgpKey key) {
		this.currentKey = key != null?key:new PgpKey();
		this.currentKey.setMonitor(this);
		this.currentKey.setPassphraseCallback((ScriptCommandBase)this);
	}

	public String getKeyringName() {
		return this.keyringName.asString();
	}

	/**
	 * Clears the keyring first, so the load replaces its keys instead of adding to them. The load
	 * is skipped only when the path is empty and both equals checks against the default file names
	 * succeed. In every other case the configured file names are read under the path and
	 * findKey("*") picks the new current key. The name is stored even if the load is skipped.
	 */
	public void loadKeyringFile(String path) {
		this.keyring.clearKeys();
		if (ArmorUtil.isEmpty(path) && this.publicKeyringFile.equals("pubring.gpg") && this.secretKeyringFile.equals("secring.gpg")) {
			this.setCurrentKey((PgpKey)null);
		} else {
			this.keyring.loadKeyFiles(path, this.publicKeyringFile.asString(), this.secretKeyringFile.asString());
			this.setCurrentKey(this.keyring.findKey("*"));
		}

		this.keyringName.set(path);
	}

	/**
	 * Each wrapper's code must match the case in dispatch; the codes don't follow method order, so
	 * loadKeyring is 14 and importKeyBytes is 16.
	 */
	public String listKeys() {
		return this.dispatch(0, (Object[])null);
	}

	public void importKeyring(String path) {
		this.dispatch(1, new Object[]{path});
	}

	/**
	 * Despite its name, command 2 runs generateKeyWithPassphrase, which imports a key file and
	 * selects a key by filter; it creates no key.
	 */
	public void generateKey(String path, String keyFilter) {
		this.dispatch(2, new Object[]{path, keyFilter});
	}

	public void importKeyBytes(byte[] data, String keyFilter) {
		// The whole array is passed, so the length is data.length; a null array fails here before
		// dispatch can log it.
		int length = data.length;
		this.dispatch(16, new Object[]{data, Integer.valueOf(length), keyFilter});
	}

	public void deleteKey(String keyId) {
		this.dispatch(3, new Object[]{keyId});
	}

	public void createKey(String userId, String passphrase) {
		this.dispatch(4, new Object[]{userId, passphrase});
	}

	public void loadKeyring(String path) {
		this.dispatch(14, new Object[]{path});
	}

	public void addUserId(String userId) {
		this.dispatch(5, new Object[]{userId});
	}

	public void exportSecretKey(String path, boolean armored) {
		this.dispatch(6, new Object[]{path, Boolean.valueOf(armored)});
	}

	public void signUserId(String userId, String issuerKeyId) {
		this.dispatch(7, new Object[]{userId, issuerKeyId});
	}

	/**
	 * Command 8 reaches applyKeyFlags, which passes the value to ArmorUtil.validityPeriod and
	 * changes the current key's expiration, not its flags.
	 */
	public void setKeyFlags(int value) {
		this.dispatch(8, new Object[]{Integer.valueOf(value)});
	}

	public void setPrimaryUserId(String value) {
		this.dispatch(9, new Object[]{value});
	}

	public void exportPublicKey(String path, boolean armored) {
		this.dispatch(10, new Object[]{path, Boolean.valueOf(armored)});
	}

	public String listSignatures() {
		return this.dispatch(11, (Object[])null);
	}

	public String listSubkeys() {
		return this.dispatch(12, (Object[])null);
	}

	/**
	 * checkPassphrase returns "TRUE" on success and "" otherwise, so any non-empty result means
	 * the passphrase matched.
	 */
	public boolean isPassphraseValid(String passphrase) {
		return this.dispatch(15, new Object[]{passphrase}).length() > 0;
	}

	public String revokeKey(String keyId) {
		return this.dispatch(17, new Object[]{keyId});
	}

	public void addRevoker(String revokerKeyId) {
		this.dispatch(18, new Object[]{revokerKeyId});
	}

	public void resetKeyring() {
		this.dispatch(13, (Object[])null);
	}

	/**
	 * Every branch either returns the current value on a get or stores the new value and falls
	 * through to return "". Names that are matched only together with isGet, such as RawKeyData,
	 * Revoker and the KeyPreferred* names, fall through on a set to the last else and go to
	 * super.handleConfigProperty, along with any unknown name.
	 */
	@Override
	protected String handleConfigProperty(KeyValueOption option) throws CodedException2 {
		if (option.hasName("PublicKeyLength")) {
			if (option.isGet()) {
				return "" + this.publicKeyLength;
			}

			this.publicKeyLength = option.getInt();
		} else if (option.hasName("DSAPublicSubKeyLength")) {
			if (option.isGet()) {
				return "" + this.dsaPublicSubKeyLength;
			}

			this.dsaPublicSubKeyLength = option.getInt();
		} else if (option.hasName("KeyUsage")) {
			if (option.isGet()) {
				return "" + this.keyUsage;
			}

			this.keyUsage = option.getInt();
		} else if (option.hasName("PublicKeySignatureHashAlgorithm")) {
			if (option.isGet()) {
				return this.publicKeySignatureHashAlgorithm.asString();
			}

			this.publicKeySignatureHashAlgorithm.set(option.getString());
		} else if (option.hasName("KeyEncryptionAlgorithm")) {
			if (option.isGet()) {
				return this.keyEncryptionAlgorithm.asString();
			}

			this.keyEncryptionAlgorithm.set(option.getString());
		} else if (option.hasName("PublicKeyAlgorithm")) {
			if (option.isGet()) {
				return this.publicKeyAlgorithm.asString();
			}

			this.publicKeyAlgorithm.set(option.getString());
		} else if (option.hasName("KeyValidityTime")) {
			if (option.isGet()) {
				return "" + this.keyValidityTime;
			}

			this.keyValidityTime = option.getInt();
		} else if (option.hasName("RawKeyData") && option.isGet()) {
			ByteBuffer2 state = new ByteBuffer2();
			this.appendKeyringState(state);
			return state.asString();
		} else if (option.hasName("ImportAllKeys")) {
			if (option.isGet()) {
				return "" + this.importAllKeys;
			}

			this.importAllKeys = option.getBoolean();
		} else if (option.hasName("PublicKeyringFile")) {
			if (option.isGet()) {
				return this.publicKeyringFile.asString();
			}

			this.publicKeyringFile.set(option.getString());
		} else if (option.hasName("SecretKeyringFile")) {
			if (option.isGet()) {
				return this.secretKeyringFile.asString();
			}

			this.secretKeyringFile.set(option.getString());
		} else if (option.hasName("VersionHeader")) {
			if (option.isGet()) {
				return ArmorUtil.getVersionHeader();
			}

			ArmorUtil.setVersionHeader(option.getString());
		} else if (option.hasName("KeyIdLength")) {
			if (option.isGet()) {
				return "" + ArmorUtil.keyIdLength;
			}

			// Any value other than 8 becomes 4, so setting 16 stores 4.
			ArmorUtil.keyIdLength = option.getInt() == 8?8:4;
		} else if (option.hasName("KeyPreferredSymmetricAlgorithms") && option.isGet()) {
			// The bytes written by the current key are formatted by ArmorUtil.formatAlgorithmList,
			// each of the three KeyPreferred* names with its own tag.
			ByteBuffer2 algorithms = new ByteBuffer2();
			this.getCurrentKey().writeSubkeyInfo(algorithms);
			return ArmorUtil.formatAlgorithmList(11, algorithms.getBytes());
		} else if (option.hasName("KeyPreferredHashAlgorithms") && option.isGet()) {
			ByteBuffer2 algorithms = new ByteBuffer2();
			this.getCurrentKey().writeSubkeyTrust(algorithms);
			return ArmorUtil.formatAlgorithmList(21, algorithms.getBytes());
		} else if (option.hasName("KeyPreferredCompressionAlgorithms") && option.isGet()) {
			ByteBuffer2 algorithms = new ByteBuffer2();
			this.getCurrentKey().writeSubkeyFlags(algorithms);
			return ArmorUtil.formatAlgorithmList(22, algorithms.getBytes());
		} else if (option.hasName("LogLevel")) {
			if (option.isGet()) {
				return "" + this.logLevel;
			}

			this.logLevel = option.getInt();
		} else if (option.hasName("PreferredSymmetricAlgorithms")) {
			if (option.isGet()) {
				// Read and write use the same ByteArrays3 conversion with width 8, so text read
				// here can be set back unchanged; the setter receives the parsed bytes and their
				// count.
				return ByteArrays3.toText(ByteArrays3.fromBytes(8, ArmorUtil.getPreferredSymmetricAlgorithms()));
			}

			byte[] values = ByteArrays3.toBytes(8, ByteArrays3.parse(option.getString()));
			ArmorUtil.setPreferredSymmetricAlgorithms(values, values.length);
		} else if (option.hasName("PreferredHashAlgorithms")) {
			if (option.isGet()) {
				return ByteArrays3.toText(ByteArrays3.fromBytes(8, ArmorUtil.getPreferredHashAlgorithms()));
			}

			byte[] values = ByteArrays3.toBytes(8, ByteArrays3.parse(option.getString()));
			ArmorUtil.setPreferredHashAlgorithms(values, values.length);
		} else if (option.hasName("PreferredCompressionAlgorithms")) {
			if (option.isGet()) {
				return ByteArrays3.toText(ByteArrays3.fromBytes(8, ArmorUtil.getPreferredCompressionAlgorithms()));
			}

			byte[] values = ByteArrays3.toBytes(8, ByteArrays3.parse(option.getString()));
			ArmorUtil.setPreferredCompressionAlgorithms(values, values.length);
		} else if (!option.hasName("AutoSelectDSASignatureHashAlgorithm") && !option.hasName("EnsureValidDSASignatureHashAlgorithm")) {
			if (option.hasName("Revoker") && option.isGet()) {
				return this.getCurrentKey().getRevocationText();
			}

			if (option.hasName("RevocationCode")) {
				if (option.isGet()) {
					// The get reads the current key's getSignatureCount, not the stored
					// revocationCode, which is used only when revokeKeyById builds a certificate.
					return "" + this.getCurrentKey().getSignatureCount();
				}

				this.revocationCode = option.getInt();
			} else if (option.hasName("RevocationReason")) {
				if (option.isGet()) {
					return this.getCurrentKey().getPreferencesText();
				}

				this.revocationReason.set(option.getString());
			} else if (option.hasName("UseFipsCompliantAlgorithms")) {
				if (option.isGet()) {
					return "" + ArmorUtil.isFipsMode();
				}

				// The CAST5 swap below runs only when FIPS mode is being switched on; switching it
				// off leaves the algorithm as it is.
				ArmorUtil.setFipsMode(option.getBoolean());
				// CAST5 is not FIPS-approved, so it is replaced by AES128
				if (ArmorUtil.isFipsMode() && this.keyEncryptionAlgorithm.textEqualsIgnoreCase("CAST5")) {
					this.keyEncryptionAlgorithm.set("AES128");
				}
			} else {
				if (!option.hasName("ContinueOnInvalidKey")) {
					return super.handleConfigProperty(option);
				}

				// ContinueOnInvalidKey is stored on the keyring's enabled flag, not in a field
				// here.
				if (option.isGet()) {
					return "" + this.keyring.getEnabled();
				}

				this.keyring.setEnabled(option.getBoolean());
			}
		} else {
			if (option.isGet()) {
				return "" + this.ensureValidSignatureHash;
			}

			this.ensureValidSignatureHash = option.getBoolean();
		}

		return "";
	}

	/**
	 * Void commands return "". Only CodedException2 is caught; the finally block logs it through
	 * logError, which also reports it to the listener, and then rethrows it. Any other exception
	 * passes through without being logged.
	 */
	private String dispatch(int command, Object[] args) throws CodedException2 {
		String result = "";
		CodedException2 error = null;

		try {
			switch (command) {
			case 0:
				result = this.listCurrentKeyring();
				break;
			case 1:
				this.readKeyring((String)args[0]);
				break;
			case 2:
				this.generateKeyWithPassphrase((String)args[0], (String)args[1]);
				break;
			case 3:
				this.deleteKeyById((String)args[0]);
				break;
			case 4:
				this.createKeyWithParams((String)args[0], (String)args[1]);
				break;
			case 5:
				this.addUserIdToCurrentKey((String)args[0]);
				break;
			case 6:
				this.writeSecretKey((String)args[0], ((Boolean)args[1]).booleanValue());
				break;
			case 7:
				this.signUserIdWithIssuer((String)args[0], (String)args[1]);
				break;
			case 8:
				this.applyKeyFlags(((Integer)args[0]).intValue());
				break;
			case 9:
				this.applyPrimaryUserId((String)args[0]);
				break;
			case 10:
				this.writePublicKey((String)args[0], ((Boolean)args[1]).booleanValue());
				break;
			case 11:
				result = this.listSignaturesOfKey();
				break;
			case 12:
				result = this.listSubkeysOfKey();
				break;
			case 13:
				this.resetState();
				break;
			case 14:
				this.loadKeyringFile((String)args[0]);
				break;
			case 15:
				result = this.checkPassphrase((String)args[0]);
				break;
			case 16:
				this.importKeyData((byte[])args[0], ((Integer)args[1]).intValue(), (String)args[2]);
				break;
			case 17:
				result = this.revokeKeyById((String)args[0]);
				break;
			case 18:
				this.addRevokerToKey((String)args[0]);
			}
		} catch (CodedException2 e) {
			error = e;
		} finally {
			// errors are logged and reported to the listener before being rethrown
			if (error != null) {
				logError(error.getErrorCode(), error.getMessage());
				throw error;
			}
		}

		return result;
	}

	/**
	 * Reuses three buffers, clearing them for each key, and each notifyKeyFound call appends one
	 * row to listOutput. The key-id column takes its text from writeCreationTime. With an empty
	 * keyring only the two log messages are sent and "" is returned.
	 */
	private String listCurrentKeyring() {
		this.listOutput.clear();
		this.onClose("Listing keys from current keyring");
		ByteBuffer2 userIdText = new ByteBuffer2();
		ByteBuffer2 keyIdText = new ByteBuffer2();
		ByteBuffer2 fingerprintText = new ByteBuffer2();
		Vector keys = this.keyring.getKeys();

		for(int i = 0; i < keys.size(); ++i) {
			PgpKey key = (PgpKey)keys.get(i);
			userIdText.clear();
			keyIdText.clear();
			fingerprintText.clear();
			key.writeOwner(userIdText);
			key.writeCreationTime(keyIdText);
			key.writeFingerprint(fingerprintText);
			this.notifyKeyFound(userIdText.asString(), keyIdText.asString(), fingerprintText.asString(), key.hasSecretKey(), key.getAlgorithmName(), key.getKeyLength());
			this.onResult(key, true, true);
		}

		this.onClose("Finished key listing");
		return this.listOutput.asString();
	}

	/**
	 * Unlike loadKeyringFile, this neither clears the keyring first nor changes currentKey.
	 */
	private void readKeyring(String path) {
		this.keyring.loadKeyFiles(path, this.publicKeyringFile.asString(), this.secretKeyringFile.asString());
	}

	/**
	 * Passes importAllKeys along with the filter, then selects the current key with findKey on the
	 * filter buffer's text after the import.
	 */
	private void generateKeyWithPassphrase(String path, String keyFilter) {
		ByteBuffer2 filter = new ByteBuffer2();
		filter.set(keyFilter);
		this.keyring.importKeyFile(path, this.publicKeyringFile.asString(), this.secretKeyringFile.asString(), filter, this.importAllKeys);
		this.setCurrentKey(this.keyring.findKey(filter.asString()));
		if (this.currentKey != null) {
			this.onEnd("Current key:");
			this.onResult(this.currentKey, true, true);
		}

	}

	/**
	 * Mirrors generateKeyWithPassphrase, but reads key data from memory; the length is the full
	 * array length supplied by importKeyBytes.
	 */
	private void importKeyData(byte[] data, int length, String keyFilter) {
		ByteBuffer2 filter = new ByteBuffer2();
		filter.set(keyFilter);
		this.keyring.importKeyBytes(data, length, filter, this.importAllKeys);
		this.setCurrentKey(this.keyring.findKey(filter.asString()));
		if (this.currentKey != null) {
			this.onEnd("Current key:");
			this.onResult(this.currentKey, true, true);
		}

	}

	/**
	 * Whether the deleted id belongs to the current key is checked before deletion, since the key
	 * can't be examined afterwards; only in that case is a new current key chosen with
	 * findKey("*").
	 */
	private void deleteKeyById(String keyId) {
		boolean wasCurrent = false;
		if (this.currentKey != null) {
			wasCurrent = this.currentKey.hasKeyId(keyId) || this.currentKey.hasSigningKeyId(keyId);
		}

		this.keyring.deleteKey(keyId);
		if (wasCurrent) {
			this.setCurrentKey(this.keyring.findKey("*"));
		}

	}

	/**
	 * With the check on, the minimum hash size follows the key length: 1024 gives 160 bits, 2048
	 * gives 224 and 3072 or more gives 256. selectHashAlgorithm receives that size and the
	 * configured hash id, and the name it returns replaces the hash for this key only; the
	 * configured property stays unchanged.
	 */
	private void createKeyWithParams(String userId, String passphrase) {
		ByteBuffer2 hashAlgorithm = new ByteBuffer2();
		this.onClose("Starting to create key");
		hashAlgorithm.copyFrom(this.publicKeySignatureHashAlgorithm);
		if (this.ensureValidSignatureHash) {
			int hashBits = 160;
			if (this.publicKeyLength >= 3072) {
				hashBits = 256;
			} else if (this.publicKeyLength >= 2048) {
				hashBits = 224;
			}

			hashAlgorithm.set(ArmorUtil.hashAlgorithmName(ArmorUtil.selectHashAlgorithm(this.publicKeyAlgorithm.asString(), hashBits, ArmorUtil.hashIdOf(hashAlgorithm.asString()))));
			if (!hashAlgorithm.textEqualsIgnoreCase(this.publicKeySignatureHashAlgorithm.asString())) {
				ByteBuffer2 message = new ByteBuffer2();
				message.set("Auto change signature hash algorithm to \"");
				message.append(hashAlgorithm.asString());
				message.append("\"");
				this.onClose(message.asString());
			}
		}

		// A dsaPublicSubKeyLength of 0 or less falls back to publicKeyLength, so the defaults give
		// 2048 for both. keyValidityTime is converted through ArmorUtil.validityPeriod.
		this.setCurrentKey(this.keyring.createKey(userId, passphrase, this.publicKeyLength, this.dsaPublicSubKeyLength > 0?this.dsaPublicSubKeyLength:this.publicKeyLength, this.keyUsage, hashAlgorithm.asString(), this.keyEncryptionAlgorithm.asString(), this.publicKeyAlgorithm.asString(), ArmorUtil.validityPeriod(this.keyValidityTime)));
	}

	/**
	 * Checks run in order: key present, secret key present, hash selection, user id validity
	 * (121), then supported hash (126). So an invalid user id is reported before an unsupported
	 * hash.
	 */
	private void addUserIdToCurrentKey(String userId) {
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Adding user id \"");
		message.append(userId);
		message.append("\" to current key");
		this.onClose(message.asString());
		if (this.currentKey == null) {
			throw new CodedException2(114, "The key is empty.");
		} else if (!this.currentKey.hasSecretKey()) {
			throw new CodedException2(114, "The secret key is not available in the current key.");
		} else {
			// Starts from the configured hash; selectHashAlgorithm may change it using the key's
			// algorithm name and key flags, and the same block appears in the signing, revoking
			// and revoker paths.
			byte hash = ArmorUtil.hashIdOf(this.publicKeySignatureHashAlgorithm.asString());
			if (this.ensureValidSignatureHash) {
				byte selected = ArmorUtil.selectHashAlgorithm(this.currentKey.getAlgorithmName(), this.currentKey.getKeyFlags(), hash);
				if (selected != hash) {
					hash = selected;
					message.set("Auto change signature hash algorithm to \"");
					message.append(ArmorUtil.hashAlgorithmName(hash));
					message.append("\"");
					this.onClose(message.asString());
				}
			}

			if (!ArmorUtil.isValidUserId(userId)) {
				throw new CodedException2(121, ArmorUtil.errorMessage(121));
			} else if (!ArmorUtil.containsId(SupportedAlgorithms.HASH_IDS, 7, hash)) {
				message.set("Unsupported hash: ");
				message.append(ArmorUtil.hashAlgorithmName(hash));
				message.append(".");
				throw new CodedException2(126, message.asString());
			} else {
				// The user id and the chosen hash are passed to changePassphraseWithMode on the
				// current key.
				this.currentKey.changePassphraseWithMode(userId, hash);
				this.onEnd("Current key:");
				this.onResult(this.currentKey, true, true);
				this.onClose("The user id is added to current key");
			}
		}
	}

	/**
	 * The secret key ring is encoded first and, if asked, armored into a second buffer that is
	 * copied back into data, so one buffer reaches writeKeyFile. The armor type argument differs
	 * from writePublicKey's.
	 */
	private void writeSecretKey(String path, boolean armored) {
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Exporting current secret key to \"");
		message.append(path);
		message.append("\" ");
		message.append(armored?"with":"without");
		message.append(" ASCII armor");
		this.onClose(message.asString());
		if (this.currentKey == null) {
			throw new CodedException2(114, "The key is empty.");
		} else if (!this.currentKey.hasSecretKey()) {
			throw new CodedException2(114, "The secret key is not available in the current key.");
		} else {
			ByteBuffer2 data = new ByteBuffer2();
			this.onEnd("Exporting current key");
			KeyRing2.encodeKeyRing(this.currentKey.getSecretKeyRing(), data);
			this.onResult(this.currentKey, true, true);
			if (armored) {
				ByteBuffer2 armoredData = new ByteBuffer2();
				this.onEnd("Starting ASCII armor encoding");
				ArmorDecoder.armorEncode(armoredData, data.getBytes(), data.length(), 2);
				data.copyFrom(armoredData);
				this.onEnd("Finished ASCII armor encoding");
			}

			this.writeKeyFile(path, data);
			this.onClose("Finished exporting secret key");
		}
	}

	/**
	 * Unlike the other signing paths, the current key needs no secret key here; the issuer key
	 * found in the keyring must have one. A user id of "*" skips the check that the key holds that
	 * id.
	 */
	private void signUserIdWithIssuer(String userId, String issuerKeyId) {
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Signing user id \"");
		message.append(userId);
		message.append("\" of current key by key \"");
		message.append(issuerKeyId);
		message.append("\"");
		this.onClose(message.asString());
		if (this.currentKey == null) {
			throw new CodedException2(114, "The key is empty.");
		} else {
			byte hash = ArmorUtil.hashIdOf(this.publicKeySignatureHashAlgorithm.asString());
			if (this.ensureValidSignatureHash) {
				byte selected = ArmorUtil.selectHashAlgorithm(this.currentKey.getAlgorithmName(), this.currentKey.getKeyFlags(), hash);
				if (selected != hash) {
					hash = selected;
					message.set("Auto change signature hash algorithm to \"");
					message.append(ArmorUtil.hashAlgorithmName(hash));
					message.append("\"");
					this.onClose(message.asString());
				}
			}

			if (!ArmorUtil.containsId(SupportedAlgorithms.HASH_IDS, 7, hash)) {
				message.set("Unsupported hash: ");
				message.append(ArmorUtil.hashAlgorithmName(hash));
				message.append(".");
				throw new CodedException2(126, message.asString());
			} else {
				ByteBuffer2 userIdText = new ByteBuffer2();
				userIdText.set(userId);
				if (!userIdText.textEquals("*") && !this.currentKey.hasKeyId(userId)) {
					throw new CodedException2(114, "The UserId does not exist in the current key.");
				} else {
					PgpKey issuer = this.keyring.findKey(issuerKeyId);
					if (issuer != null && issuer.hasSecretKey()) {
						this.onEnd("Issuer key:");
						this.onResult(issuer, true, true);
						// The issuer gets this editor as monitor and passphrase callback before it
						// signs, as the current key does.
						issuer.setMonitor(this);
						issuer.setPassphraseCallback((ScriptCommandBase)this);
						this.currentKey.certifyUserId(userId, issuer, hash);
						this.onEnd("Current key:");
						this.onResult(this.currentKey, true, true);
						this.onClose("Finished signing user id");
					} else {
						throw new CodedException2(114, "The secret key is not available in the issuer key.");
					}
				}
			}
		}
	}

	/**
	 * Only the expiration is changed, to ArmorUtil.validityPeriod(value); no flags are written.
	 */
	private void applyKeyFlags(int value) {
		if (this.currentKey == null) {
			throw new CodedException2(114, "The key is empty.");
		} else if (!this.currentKey.hasSecretKey()) {
			throw new CodedException2(114, "The secret key is not available in the current key.");
		} else {
			this.currentKey.changeExpiration(ArmorUtil.validityPeriod(value));
			this.onEnd("Current key:");
			this.onResult(this.currentKey, true, true);
		}
	}

	/**
	 * An empty value is rejected with code 122 before the key checks; the value is passed to the
	 * current key's changePassphrase.
	 */
	private void applyPrimaryUserId(String value) {
		if (ArmorUtil.isEmpty(value)) {
			throw new CodedException2(122, ArmorUtil.errorMessage(122));
		} else if (this.currentKey == null) {
			throw new CodedException2(114, "The key is empty.");
		} else if (!this.currentKey.hasSecretKey()) {
			throw new CodedException2(114, "The secret key is not available in the current key.");
		} else {
			this.currentKey.changePassphrase(value);
		}
	}

	private void writePublicKey(String path, boolean armored) {
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Exporting current public key to \"");
		message.append(path);
		message.append("\" ");
		message.append(armored?"with":"without");
		message.append(" ASCII armor");
		this.onClose(message.asString());
		// Accepts a key that has either a public or a secret part; getOrCreatePublicKey supplies
		// the public ring in both cases.
		if (this.currentKey != null && (this.currentKey.hasPublicKey() || this.currentKey.hasSecretKey())) {
			ByteBuffer2 data = new ByteBuffer2();
			this.onEnd("Exporting current key");
			KeyRing2.encodeKeyRing(this.currentKey.getOrCreatePublicKey(), data);
			this.onResult(this.currentKey, true, true);
			if (armored) {
				ByteBuffer2 armoredData = new ByteBuffer2();
				this.onEnd("Starting ASCII armor encoding");
				ArmorDecoder.armorEncode(armoredData, data.getBytes(), data.length(), 1);
				data.copyFrom(armoredData);
				this.onEnd("Finished ASCII armor encoding");
			}

			this.writeKeyFile(path, data);
			this.onClose("Finished exporting public key");
		} else {
			throw new CodedException2(114, "The key is empty.");
		}
	}

	/**
	 * listOutput is cleared before the key's statuses are reported, so the returned text holds
	 * only rows appended between that clear and the return.
	 */
	private String listSignaturesOfKey() {
		this.onClose("Listing signatures of current key");
		if (this.currentKey != null && (this.currentKey.hasPublicKey() || this.currentKey.hasSecretKey())) {
			this.listOutput.clear();
			this.onEnd("Current key:");
			this.onResult(this.currentKey, true, true);
			this.currentKey.reportKeyStatuses();
			this.onClose("Finished signature listing");
			return this.listOutput.asString();
		} else {
			throw new CodedException2(114, "The key is empty.");
		}
	}

	/**
	 * Works like listSignaturesOfKey, but reports the key's user ids through reportUserIds.
	 */
	private String listSubkeysOfKey() {
		this.onClose("Listing subkeys of current key");
		if (this.currentKey != null && (this.currentKey.hasPublicKey() || this.currentKey.hasSecretKey())) {
			this.listOutput.clear();
			this.onEnd("Current key:");
			this.onResult(this.currentKey, true, true);
			this.currentKey.reportUserIds();
			this.onClose("Finished subkey listing");
			return this.listOutput.asString();
		} else {
			throw new CodedException2(114, "The key is empty.");
		}
	}

	/**
	 * Logs the key before the check, and a failed passphrase returns "" without throwing.
	 */
	private String checkPassphrase(String passphrase) {
		if (this.currentKey == null) {
			throw new CodedException2(114, "The key is empty.");
		} else {
			String result = "";
			this.onClose("Starting verify passphrase of current key");
			this.onEnd("Current key:");
			this.onResult(this.currentKey, true, true);
			if (this.currentKey.checkPassphrase(passphrase)) {
				result = "TRUE";
			}

			this.onClose("Finished verify passphrase");
			return result;
		}
	}

	/**
	 * revokeOutput is cleared before validation, so a failed call leaves it empty. The target is
	 * the current key when it holds the id as a signing key id, or else a key found in the
	 * keyring. The stored revocation code and reason go into the certificate, which is armored
	 * into revokeOutput and returned.
	 */
	private String revokeKeyById(String keyId) {
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Revoking key \"");
		message.append(keyId);
		message.append("\" by current key");
		this.onClose(message.asString());
		this.revokeOutput.clear();
		if (this.currentKey == null) {
			throw new CodedException2(114, "The key is empty.");
		} else if (!this.currentKey.hasSecretKey()) {
			throw new CodedException2(114, "The secret key is not available in the current key.");
		} else {
			byte hash = ArmorUtil.hashIdOf(this.publicKeySignatureHashAlgorithm.asString());
			if (this.ensureValidSignatureHash) {
				byte selected = ArmorUtil.selectHashAlgorithm(this.currentKey.getAlgorithmName(), this.currentKey.getKeyFlags(), hash);
				if (selected != hash) {
					hash = selected;
					message.set("Auto change signature hash algorithm to \"");
					message.append(ArmorUtil.hashAlgorithmName(hash));
					message.append("\"");
					this.onClose(message.asString());
				}
			}

			if (!ArmorUtil.containsId(SupportedAlgorithms.HASH_IDS, 7, hash)) {
				message.set("Unsupported hash: ");
				message.append(ArmorUtil.hashAlgorithmName(hash));
				message.append(".");
				throw new CodedException2(126, message.asString());
			} else {
				ByteBuffer2 targetId = new ByteBuffer2();
				targetId.set(keyId);
				// an empty id or "*" means the current key itself
				if (targetId.length() <= 0 || targetId.textEquals("*")) {
					// The id is taken from writeCreationTime, the same text listKeys shows in its
					// key-id column.
					this.currentKey.writeCreationTime(targetId);
					message.set("Use key id \"");
					message.append(targetId.asString());
					message.append("\"");
					this.onEnd(message.asString());
				}

				Object placeholder = null;
				PgpKey target;
				if (this.currentKey.hasSigningKeyId(targetId.asString())) {
					target = this.currentKey;
				} else {
					target = this.openEntry(targetId.asString());
				}

				if (target == null) {
					throw new CodedException2(114, "Target key is not found.");
				} else {
					this.onEnd("Current key:");
					this.onResult(this.currentKey, true, true);
					target.addRevocationCert(this.currentKey, targetId.asString(), hash, this.revocationCode, this.revocationReason.asString());
					this.onEnd("Revoked key:");
					this.onResult(target, true, true);
					this.onClose("The key is revoked");
					ByteBuffer2 certificate = new ByteBuffer2();
					target.generateRevocationCert(targetId.asString(), certificate);
					ArmorDecoder.armorEncode(this.revokeOutput, certificate.getBytes(), certificate.length(), 1);
					return this.revokeOutput.asString();
				}
			}
		}
	}

	/**
	 * A key can't be its own revoker (138); this is checked before the hash, and the revoker is
	 * looked up in the keyring through openEntry.
	 */
	private void addRevokerToKey(String revokerKeyId) {
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Adding revoker \"");
		message.append(revokerKeyId);
		message.append("\" to current key");
		this.onClose(message.asString());
		if (this.currentKey == null) {
			throw new CodedException2(114, "The key is empty.");
		} else if (!this.currentKey.hasSecretKey()) {
			throw new CodedException2(114, "The secret key is not available in the current key.");
		} else if (this.currentKey.hasKeyId(revokerKeyId)) {
			throw new CodedException2(138, "You cannot appoint a key as its own designated revoker.");
		} else {
			byte hash = ArmorUtil.hashIdOf(this.publicKeySignatureHashAlgorithm.asString());
			if (this.ensureValidSignatureHash) {
				byte selected = ArmorUtil.selectHashAlgorithm(this.currentKey.getAlgorithmName(), this.currentKey.getKeyFlags(), hash);
				if (selected != hash) {
					hash = selected;
					message.set("Auto change signature hash algorithm to \"");
					message.append(ArmorUtil.hashAlgorithmName(hash));
					message.append("\"");
					this.onClose(message.asString());
				}
			}

			if (!ArmorUtil.containsId(SupportedAlgorithms.HASH_IDS, 7, hash)) {
				message.set("Unsupported hash: ");
				message.append(ArmorUtil.hashAlgorithmName(hash));
				message.append(".");
				throw new CodedException2(126, message.asString());
			} else {
				PgpKey revoker = this.openEntry(revokerKeyId);
				if (revoker == null) {
					throw new CodedException2(114, "Revoker public key is not found.");
				} else {
					this.onEnd("Revoker key:");
					this.onResult(revoker, true, true);
					this.currentKey.addRevoker(revoker, false, hash);
					this.onEnd("Current key:");
					this.onResult(this.currentKey, true, true);
					this.onClose("The revoker is added to current key");
				}
			}
		}
	}

	/**
	 * Clears keys, outputs and the keyring name but keeps every configuration property, since
	 * initDefaults isn't called.
	 */
	private void resetState() {
		this.onClose("Resetting");
		this.setCurrentKey((PgpKey)null);
		this.keyringName.clear();
		this.keyring.clearKeys();
		this.listOutput.clear();
		this.revokeOutput.clear();
		this.onClose("Finished reset");
	}

	/**
	 * Sets every configurable field; the constructor calls it before any key exists.
	 */
	private void initDefaults() {
		this.publicKeySignatureHashAlgorithm.set("SHA256");
		this.keyEncryptionAlgorithm.set("CAST5");
		this.publicKeyAlgorithm.set("RSA");
		this.keyringName.clear();
		this.listOutput.clear();
		this.revokeOutput.clear();
		this.publicKeyringFile.set("pubring.gpg");
		this.secretKeyringFile.set("secring.gpg");
		// These defaults feed createKeyWithParams: a 2048-bit key with hash check on gives a
		// 224-bit minimum hash.
		this.publicKeyLength = 2048;
		this.dsaPublicSubKeyLength = 0;
		this.keyUsage = 15;
		this.keyValidityTime = 365;
		this.logLevel = 1;
		this.importAllKeys = true;
		this.ensureValidSignatureHash = true;
		this.revocationCode = 0;
		this.revocationReason.clear();
	}

	/**
	 * Builds the text returned by the RawKeyData property: the keyring's toString under one
	 * header, then the current key's toString under another.
	 */
	private void appendKeyringState(ByteBuffer2 output) {
		output.append("=Keyring====================\r\n");
		output.append(this.keyring.toString());
		if (this.currentKey != null) {
			output.append("=Key====================\r\n");
			output.append(this.currentKey.toString());
		}

	}

	/**
	 * Joins columns with tabs and ends the row with CRLF, so three columns a, b, c give
	 * "a\tb\tc\r\n"; an empty list writes nothing, not even a line break.
	 */
	private void appendRecordColumns(StringList columns) {
		if (columns.size() <= 0) {
			;
		} else {
			for(int i = 0; i < columns.size(); ++i) {
				this.listOutput.appendItem(columns.get(i), columns.flagAt(i));
				if (i < columns.size() - 1) {
					this.listOutput.append('\t');
				}
			}

			this.listOutput.append("\r\n");
		}
	}

	/**
	 * FileOutputStream creates or truncates the file. A write failure is wrapped in
	 * CodedException2, so dispatch logs it, while a failure to close is ignored.
	 */
	private void writeKeyFile(String path, ByteBuffer2 data) {
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(path);
			stream.write(data.getBytes(), 0, data.length());
		} catch (IOException e) {
			throw new CodedException2(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					;
				}
			}

		}

	}

	@Override
	public PgpKey openEntry(String keyId) {
		return this.keyring.findKey(keyId);
	}

	@Override
	public void onStart(String keyId) {
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Changing current key to \"");
		message.append(keyId);
		message.append("\"");
		this.onClose(message.asString());
		PgpKey key = this.keyring.findKey(keyId);
		if (key == null) {
			this.logError(114, ArmorUtil.errorMessage(114));
			throw new CodedException2(114, ArmorUtil.errorMessage(114));
		} else {
			this.onClose("Finished changing key");
			this.setCurrentKey(key);
		}
	}

	@Override
	public void execute(String userId, String keyId, String[] passphrases) {
		this.reportPassphraseTry(userId, keyId, passphrases);
	}

	@Override
	public void onColumns(String userId, String issuerKeyId, String issuerUserId, String algorithm, String hashAlgorithm, String creationTime, int signatureClass, int validity) {
		this.reportSignatureFound(userId, issuerKeyId, issuerUserId, algorithm, hashAlgorithm, creationTime, signatureClass, validity);
	}

	@Override
	public void onRecord(String keyId, String fingerprint, String algorithm, int keyLength, int keyFlags, String keyUsage, String creationTime, String expirationTime, boolean revoked) {
		this.reportSubkeyFound(keyId, fingerprint, algorithm, keyLength, keyFlags, keyUsage, creationTime, expirationTime, revoked);
	}

	@Override
	public void onResult(PgpKey key, boolean withUserIds, boolean withSubkeys) {
		if (this.logLevel >= 2) {
			this.forwardMessage(key.dump(this.logLevel >= 3, withUserIds, withSubkeys));
		}

	}

	@Override
	public void onClose(String message) {
		if (this.logLevel >= 1) {
			this.forwardMessage(message);
		}

	}

	@Override
	public void onEnd(String message) {
		if (this.logLevel >= 2) {
			this.forwardMessage(message);
		}

	}

	/**
	 * Class codes 16 to 19 and validity codes 1 to 3 are turned into text; any other value leaves
	 * the quoted field empty. The listener and the row get the issuer id after
	 * ArmorUtil.formatKeyId, while the log message shows it raw.
	 */
	protected void reportSignatureFound(String userId, String issuerKeyId, String issuerUserId, String algorithm, String hashAlgorithm, String creationTime, int signatureClass, int validity) {
		ByteBuffer2 issuerIdText = new ByteBuffer2();
		StringList columns = new StringList();
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Found signature info. User id is \"");
		message.append(userId);
		message.append("\", issuer key id is \"");
		message.append(issuerKeyId);
		message.append("\", issuer user id is \"");
		message.append(issuerUserId);
		message.append("\", public key algorithm is \"");
		message.append(algorithm);
		message.append("\", hash algorithm is \"");
		message.append(hashAlgorithm);
		message.append("\", creation time is \"");
		message.append(creationTime);
		message.append("\", signature class is \"");
		switch(signatureClass) {
		case 16:
			message.append("Generic Signature");
			break;
		case 17:
			message.append("Personal Signature");
			break;
		case 18:
			message.append("Casual Signature");
			break;
		case 19:
			message.append("Positive Signature (self-signed)");
		}

		message.append("\", validity status is \"");
		switch(validity) {
		case 1:
			message.append("Invalid");
			break;
		case 2:
			message.append("Valid");
			break;
		case 3:
			message.append("Unknown (the issuer\'s public key could not be found)");
		}

		message.append("\"");
		this.onEnd(message.asString());
		issuerIdText.set(issuerKeyId);
		ArmorUtil.formatKeyId(issuerIdText);
		this.forwardSignatureFound(userId, issuerIdText.asString(), issuerUserId, algorithm, hashAlgorithm, creationTime, signatureClass, validity);
		columns.add(userId);
		columns.add(issuerIdText.asString());
		columns.add(issuerUserId);
		columns.add(algorithm);
		columns.add(hashAlgorithm);
		columns.add(creationTime);
		columns.addInt(signatureClass);
		columns.addInt(validity);
		this.appendRecordColumns(columns);
	}

	/**
	 * Called once for each key from listCurrentKeyring; the row's secret-key column is the text
	 * "True" or "False".
	 */
	public void notifyKeyFound(String userId, String keyId, String fingerprint, boolean hasSecretKey, String algorithm, int keyLength) {
		ByteBuffer2 keyIdText = new ByteBuffer2();
		StringList columns = new StringList();
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Found a key.  User id is \"");
		message.append(userId);
		message.append("\", key id is \"");
		message.append(keyId);
		message.append("\", fingerprint is \"");
		message.append(fingerprint);
		message.append("\", ");
		message.append(hasSecretKey?"has":"no");
		message.append(" secret key, public key algorithm is \"");
		message.append(algorithm);
		message.append("\", key length is \"");
		message.append(keyLength);
		message.append("\"");
		this.onEnd(message.asString());
		keyIdText.set(keyId);
		ArmorUtil.formatKeyId(keyIdText);
		this.forwardKeyFound(userId, keyIdText.asString(), fingerprint, hasSecretKey, algorithm, keyLength);
		columns.add(userId);
		columns.add(keyIdText.asString());
		columns.add(fingerprint);
		columns.add(hasSecretKey?"True":"False");
		columns.add(algorithm);
		columns.addInt(keyLength);
		this.appendRecordColumns(columns);
	}

	/**
	 * Only logs and forwards the request; whatever the listener does with the passphrases array
	 * happens in its own code.
	 */
	public void reportPassphraseTry(String userId, String keyId, String[] passphrases) {
		ByteBuffer2 keyIdText = new ByteBuffer2();
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Trying passphrase for key(");
		message.append(userId);
		message.append(", id=");
		message.append(keyId);
		message.append(")");
		this.onEnd(message.asString());
		keyIdText.set(keyId);
		ArmorUtil.formatKeyId(keyIdText);
		this.forwardPassphraseTry(userId, keyIdText.asString(), passphrases);
	}

	/**
	 * The row leaves out keyUsage, which appears only in the log message and the listener call.
	 */
	public void reportSubkeyFound(String keyId, String fingerprint, String algorithm, int keyLength, int keyFlags, String keyUsage, String creationTime, String expirationTime, boolean revoked) {
		ByteBuffer2 keyIdText = new ByteBuffer2();
		StringList columns = new StringList();
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Found a subkey. Key id is \"");
		message.append(keyId);
		message.append("\", fingerprint is \"");
		message.append(fingerprint);
		message.append("\", public key algorithm is \"");
		message.append(algorithm);
		message.append("\", key length is \"");
		message.append(keyLength);
		message.append("\", key flags is \"");
		message.append(keyFlags);
		message.append("\", key usage is \"");
		message.append(keyUsage);
		message.append("\", creation time is \"");
		message.append(creationTime);
		message.append("\", expiration time is \"");
		message.append(expirationTime);
		message.append("\", revoked is \"");
		message.append(revoked?"True":"False");
		message.append("\"");
		this.onEnd(message.asString());
		keyIdText.set(keyId);
		ArmorUtil.formatKeyId(keyIdText);
		this.forwardSubkeyFound(keyIdText.asString(), fingerprint, algorithm, keyLength, keyFlags, keyUsage, creationTime, expirationTime, revoked);
		columns.add(keyIdText.asString());
		columns.add(fingerprint);
		columns.add(algorithm);
		columns.addInt(keyLength);
		columns.addInt(keyFlags);
		columns.add(creationTime);
		columns.add(expirationTime);
		columns.add(revoked?"True":"False");
		this.appendRecordColumns(columns);
	}

	/**
	 * The message goes through onClose, so it is dropped at log level 0, but reportCode still
	 * reaches the listener at any level.
	 */
	public void logError(int code,String text) {
		ByteBuffer2 message = new ByteBuffer2();
		message.set("Error[");
		message.append(code);
		message.append("]: ");
		message.append(text);
		this.onClose(message.asString());
		reportCode(code, text);
	}

	@Override
	public void reportCode(int code, String msg) {
		if (listener != null) {
			listener.onError(code, msg);
		}
	}

	public void forwardSignatureFound(String userId, String issuerKeyId, String issuerUserId, String algorithm, String hashAlgorithm, String creationTime, int signatureClass, int validity) {
		if(listener != null) listener.onSignatureFound(userId, issuerKeyId, issuerUserId, algorithm, hashAlgorithm, creationTime, signatureClass, validity);
	}

	public void forwardKeyFound(String userId, String keyId, String fingerprint, boolean hasSecretKey, String algorithm, int keyLength) {
		if(listener != null) listener.onKeyFound(userId, keyId, fingerprint, hasSecretKey, algorithm, keyLength);
	}

	public void forwardPassphraseTry(String userId, String keyId, String[] passphrases) {
		if(listener != null) listener.onPassphraseRequest(userId, keyId, passphrases);
	}

	public void forwardSubkeyFound(String keyId, String fingerprint, String algorithm, int keyLength, int keyFlags, String keyUsage, String creationTime, String expirationTime, boolean revoked) {
		if(listener != null) listener.onSubkeyFound(keyId, fingerprint, algorithm, keyLength, keyFlags, keyUsage, creationTime, expirationTime, revoked);
	}

	/**
	 * Final sink for all log output; onClose, onEnd and onResult apply the logLevel checks before
	 * calling this.
	 */
	public void forwardMessage(String message) {
		if(listener != null) listener.onLog(message);
	}

}
