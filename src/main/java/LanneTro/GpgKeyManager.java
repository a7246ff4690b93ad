/*
 * Manages a PGP key-ring and one "current" key that most operations act on. Public methods pack
 * their arguments into an array and pass a fixed command number to invokeCommand, which runs the
 * matching private worker and, on a PgpException, logs it, reports it to the listener and rethrows
 * it. Settings are read and written as name/value strings through getConfigProperty. The keyring
 * and every current or issuer key are given this object as monitor and passphrase callback, so
 * their found- and passphrase-events come back here. Those events become log lines, listener
 * events and tab-separated rows in outputBuffer, which the listing commands clear first and then
 * return.
 */
package LanneTro;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class GpgKeyManager extends KeyRingMonitor {

	/**
	 * Path given to the last loadKeyring call, stored even when nothing was loaded; reset clears
	 * it.
	 */
	private TextBuffer3 loadedPath = new TextBuffer3();
	private KeyRingLoader keyring = new KeyRingLoader();
	private PgpKey currentKey;
	/**
	 * Collects the rows appended by appendResultRow; the listing commands clear it before a walk
	 * and return its text afterwards.
	 */
	private TextBuffer3 outputBuffer = new TextBuffer3();
	/**
	 * Holds the ASCII-armored certificate from the last revokeKey call; it is cleared at the start
	 * of each revocation and on reset.
	 */
	private TextBuffer3 revocationBuffer = new TextBuffer3();
	private int publicKeyLength;
	/**
	 * A value of 0 or below makes generateKey use publicKeyLength for the subkey as well.
	 */
	private int dsaPublicSubKeyLength;
	private int keyUsage;
	private TextBuffer3 publicKeySignatureHashAlgorithm = new TextBuffer3();
	private TextBuffer3 keyEncryptionAlgorithm = new TextBuffer3();
	private TextBuffer3 publicKeyAlgorithm = new TextBuffer3();
	private int keyValidityTime;
	/**
	 * Threshold for the log helpers: at least 1 for info, at least 2 for debug and key dumps, and
	 * at least 3 for detailed key dumps.
	 */
	private int logLevel;
	private boolean importAllKeys;
	private TextBuffer3 publicKeyringFile = new TextBuffer3();
	private TextBuffer3 secretKeyringFile = new TextBuffer3();
	/**
	 * When true, the signature hash is re-chosen to fit the key before generating, adding user
	 * ids, signing, revoking or adding revokers. Either of two config names sets it.
	 */
	private boolean ensureValidDsaHash;
	/**
	 * revocationCode and revocationReason are only read by revokeKeyWithCurrent, which passes them
	 * into the revocation it creates.
	 */
	private int revocationCode;
	private TextBuffer3 revocationReason = new TextBuffer3();
	/**
	 * Stays null unless the constructor received a DnsEventListener; every notify method checks
	 * for null, so without one, events and log text go nowhere.
	 */
	private DnsEventListener listener;

	public GpgKeyManager(Object listenerObject, Object owner) {
		super(owner);
		// An object of any other type is ignored without error, and the manager then runs with no
		// listener.
		listener = null;
		if (listenerObject instanceof DnsEventListener) {
			listener = (DnsEventListener) listenerObject;
		}

		// Defaults are set before the keyring and the first key are wired to this object.
		initDefaults();
		// Routes the keyring's callbacks to this manager's overrides, such as findKey and the
		// found-events.
		keyring.setListener(this);
		currentKey = new PgpKey();
		// The initial empty key is wired the same way setCurrentKey wires any later key.
		currentKey.setMonitor(this);
		currentKey.setPassphraseCallback(this);
	}

	/**
	 * Specifies the key with which subsequently commands (e.g. {@link #exportSecretKey(String,boolean) exportSecretKey}) operate on.
	 * @return Get changed current key.
	 * */
	public PgpKey getCurrentKey() {
		// Returns the live object and not a copy, so changes made through it act on the key that
		// later commands use.
		return currentKey;
	}

	/**
	 * Specifies the key with which subsequently commands (e.g. {@link #exportSecretKey(String,boolean) exportSecretKey}) operate on.
	 * @param key Change this structure to the current key; {@code null} sets an empty key.
	 * */
	public void setCurrentKey(PgpKey key) {
		// A null argument becomes a fresh empty PgpKey, and each key that becomes current gets
		// this object as monitor and passphrase callback. Its passphrase prompts and listing
		// events therefore reach this manager.
		currentKey = key != null ? key : new PgpKey();
		currentKey.setMonitor(this);
		currentKey.setPassphraseCallback(this);
	}

	/**
	 * Get the path of the loaded key-ring.
	 * @return A path string
	 * */
	public String getKeyringPath() {
		// Returns the last path passed to loadKeyring even if loading found nothing, and an empty
		// path after reset.
		return loadedPath.getText();
	}

	/**
	 * Load the specified key-ring, after clearing all existing key data,
	 * <p>Files {@link #publicKeyringFile} and {@link #secretKeyringFile} will be loaded from the directory specified by {@code path}.</p>
	 * <p>{@link #getCurrentKey()} will be changed.</p>
	 * 
	 * @param path Key-ring path.
	 * */
	public void loadKeyring(String path) {
		// Clearing first means a reload replaces the keys and does not merge with them. A direct
		// call bypasses invokeCommand, so its failures are not logged or reported; openKeyring
		// does route them.
		keyring.clear();
		if (PgpUtil.isEmpty(path) && publicKeyringFile.equals("pubring.gpg")
				&& secretKeyringFile.equals("secring.gpg")) {
			setCurrentKey((PgpKey) null);
		} else {
			keyring.load(path, publicKeyringFile.getText(), secretKeyringFile.getText());
			// After loading, the key returned for the "*" selector becomes current.
			setCurrentKey(keyring.getKey("*"));
		}

		// The path is stored last, so a load that throws leaves the old path in place.
		loadedPath.setText(path);
	}

	/**
	 * Lists the keys of the current key-ring in their short-form representation.
	 * */
	public String listKeys() {
		// Returns one tab-separated row per key, each ending in CRLF, or an empty string for an
		// empty keyring.
		return invokeCommand(0, (Object[]) null);
	}

	/**
	 * Loads all the keys stored in the specified path.
	 * @param path A file or directory path.
	 * */
	public void readKeyrings(String path) {
		// Unlike loadKeyring, the keyring is not cleared here and the current key is not changed.
		invokeCommand(1, new Object[] { path });
	}

	/**
	 * Imports keys from a file.
	 * <p>{@link #getCurrentKey()} will be changed.</p>
	 * 
	 * @param path Key file path.
	 * @param userId A user id.
	 * */
	public void importKeyFile(String path, String userId) {
		invokeCommand(2, new Object[] { path, userId });
	}

	/**
	 * Imports keys from key data.
	 * <p>{@link #getCurrentKey()} will be changed.</p>
	 * 
	 * @param data Key data.
	 * @param userId A user id.
	 * @see GpgKeyManager#importKeyFile(String, String)
	 * */
	public void importKeyData(byte[] data, String userId) {
		// The length is taken before dispatch, so a null array fails here with a
		// NullPointerException that never reaches the listener.
		int length = data.length;
		invokeCommand(16, new Object[] { data, Integer.valueOf(length), userId });
	}

	/**
	 * Delete a key.
	 * <p>{@link #getCurrentKey()} may be changed if the current key matches {@code userId}.</p>
	 * */
	public void deleteKey(String userId) {
		// The current key is replaced only when the deleted user id matched it; see removeKey.
		invokeCommand(3, new Object[] { userId });
	}

	/**
	 * Generates a key.
	 * */
	public void createKey(String userId, String passphrase) {
		invokeCommand(4, new Object[] { userId, passphrase });
	}

	/**
	 * Loads the specified key-ring like {@link #loadKeyring(String)}, reporting failures to the listener.
	 * */
	public void openKeyring(String path) {
		invokeCommand(14, new Object[] { path });
	}

	/**
	 * Adds a user id to the current key.
	 * <p>The secret key must exist in the current key.</p>
	 * */
	public void addUser(String userId) {
		invokeCommand(5, new Object[] { userId });
	}

	/**
	 * Export the secret key of the current key.
	 * <p>The secret key must exist in the current key.</p>
	 * @param path A path to export
	 * @param armored Is ASCII armor or not. If {@code true}, the key data is ASCII-armored. 
	 * */
	public void exportSecretKey(String path, boolean armored) {
		invokeCommand(6, new Object[] { path, Boolean.valueOf(armored) });
	}

	/**
	 * Signs the specified user id of the current key with the issuer key.
	 * <p>The secret key must exist in the issuer key.</p>
	 * @param userId A target user id, or "*".
	 * @param issuer The issuer key.
	 * */
	public void signUserId(String userId, String issuer) {
		invokeCommand(7, new Object[] { userId, issuer });
	}

	/**
	 * Sets the validity time of the current key.
	 * <p>The secret key must exist in the current key.</p>
	 * */
	public void setKeyExpiration(int validityTime) {
		// The value passes through PgpUtil.toValidity in the same way as the KeyValidityTime
		// setting does at key creation.
		invokeCommand(8, new Object[] { Integer.valueOf(validityTime) });
	}

	/**
	 * Set the passphrase of the current key.
	 * <p>The secret key must exist in the current key.</p>
	 * */
	public void changePassphrase(String passphrase) {
		invokeCommand(9, new Object[] { passphrase });
	}

	/**
	 * Export the public key of the current key.
	 * <p>The public key or secret key must exist in the current key.</p>
	 * @param path A path to export
	 * @param armored Is ASCII armor or not. If {@code true}, the key data is ASCII-armored. 
	 * */
	public void exportPublicKey(String path, boolean armored) {
		invokeCommand(10, new Object[] { path, Boolean.valueOf(armored) });
	}

	/**
	 * Lists signatures stored in all user ids of the current key.
	 * <p>The public key or secret key must exist in the current key.</p>
	 * */
	public String listSignatures() {
		return invokeCommand(11, (Object[]) null);
	}

	/**
	 * Lists the subkeys of the current key.
	 * <p>The public key or secret key must exist in the current key.</p>
	 * */
	public String listSubkeys() {
		return invokeCommand(12, (Object[]) null);
	}

	/**
	 * Verifies a passphrase against the current key.
	 * */
	public boolean verifyPassphrase(String passphrase) {
		// checkPassphrase returns "TRUE" or an empty string, so a non-zero length means the
		// passphrase was accepted.
		return invokeCommand(15, new Object[] { passphrase }).length() > 0;
	}

	/**
	 * Revoke another key by the current key (the current key is the revoker).
	 * <p>The secret key must exist in the current key.</p>
	 * */
	public String revokeKey(String userId) {
		// The returned text is the armored revocation certificate, which stays in revocationBuffer
		// until the next revocation or reset.
		return invokeCommand(17, new Object[] { userId });
	}

	/**
	 * Adding a designated revoker to the current key.
	 * <p>The secret key must exist in the current key.</p>
	 * */
	public void addRevoker(String userId) {
		invokeCommand(18, new Object[] { userId });
	}

	/**
	 * Unloads keys and clears the current key, the loaded path and the output buffers.
	 * */
	public void reset() {
		// Only the keys, path and buffers are reset; settings from getConfigProperty keep their
		// values.
		invokeCommand(13, (Object[]) null);
	}

	@Override
	protected String getConfigProperty(ConfigEntry4 entry) throws PgpException {
		// Each name follows one pattern: an entry without a value returns the current setting as
		// text, and one with a value stores it and falls through to return an empty string. A name
		// that no branch matches goes to the superclass.
		if (entry.matchesKey("PublicKeyLength")) {
			if (entry.isValueless()) {
				return "" + publicKeyLength;
			}

			publicKeyLength = entry.asInt();
		} else if (entry.matchesKey("DSAPublicSubKeyLength")) {
			if (entry.isValueless()) {
				return "" + dsaPublicSubKeyLength;
			}

			dsaPublicSubKeyLength = entry.asInt();
		} else if (entry.matchesKey("KeyUsage")) {
			if (entry.isValueless()) {
				return "" + keyUsage;
			}

			keyUsage = entry.asInt();
		} else if (entry.matchesKey("PublicKeySignatureHashAlgorithm")) {
			if (entry.isValueless()) {
				return publicKeySignatureHashAlgorithm.getText();
			}

			publicKeySignatureHashAlgorithm.setText(entry.getValue());
		} else if (entry.matchesKey("KeyEncryptionAlgorithm")) {
			if (entry.isValueless()) {
				return keyEncryptionAlgorithm.getText();
			}

			keyEncryptionAlgorithm.setText(entry.getValue());
		} else if (entry.matchesKey("PublicKeyAlgorithm")) {
			if (entry.isValueless()) {
				return publicKeyAlgorithm.getText();
			}

			publicKeyAlgorithm.setText(entry.getValue());
		} else if (entry.matchesKey("KeyValidityTime")) {
			if (entry.isValueless()) {
				return "" + keyValidityTime;
			}

			keyValidityTime = entry.asInt();
		} else {
			// Read-only dump of the keyring and current key. With a value, "RawKeyData" matches
			// none of the later names and so reaches the superclass.
			if (entry.matchesKey("RawKeyData") && entry.isValueless()) {
				TextBuffer3 state = new TextBuffer3();
				appendKeyringState(state);
				return state.getText();
			}

			if (entry.matchesKey("ImportAllKeys")) {
				if (entry.isValueless()) {
					return "" + importAllKeys;
				}

				importAllKeys = entry.asBoolean();
			} else if (entry.matchesKey("PublicKeyringFile")) {
				if (entry.isValueless()) {
					return publicKeyringFile.getText();
				}

				publicKeyringFile.setText(entry.getValue());
			} else if (entry.matchesKey("SecretKeyringFile")) {
				if (entry.isValueless()) {
					return secretKeyringFile.getText();
				}

				secretKeyringFile.setText(entry.getValue());
			} else if (entry.matchesKey("VersionHeader")) {
				if (entry.isValueless()) {
					return PgpUtil.getVersionHeader();
				}

				PgpUtil.setVersionHeader(entry.getValue());
			} else if (entry.matchesKey("KeyIdLength")) {
				if (entry.isValueless()) {
					return "" + PgpUtil.keyIdLength;
				}

				// Any value other than 8 is stored as 4; for example, 16 becomes 4.
				PgpUtil.keyIdLength = entry.asInt() == 8 ? 8 : 4;
			} else {
				// These three names are read-only and come from the current key's data. With a
				// value, none of them matches a later branch, so they go to the superclass.
				if (entry.matchesKey("KeyPreferredSymmetricAlgorithms")
						&& entry.isValueless()) {
					TextBuffer3 data = new TextBuffer3();
					getCurrentKey().writeKeyUsageData(data);
					return PgpUtil.formatAlgorithms(11, data.getBytes());
				}

				if (entry.matchesKey("KeyPreferredHashAlgorithms")
						&& entry.isValueless()) {
					TextBuffer3 data = new TextBuffer3();
					getCurrentKey().writePrimaryUserData(data);
					return PgpUtil.formatAlgorithms(21, data.getBytes());
				}

				if (entry.matchesKey("KeyPreferredCompressionAlgorithms")
						&& entry.isValueless()) {
					TextBuffer3 data = new TextBuffer3();
					getCurrentKey().writeUserIdData(data);
					return PgpUtil.formatAlgorithms(22, data.getBytes());
				}

				if (entry.matchesKey("LogLevel")) {
					if (entry.isValueless()) {
						return "" + logLevel;
					}

					logLevel = entry.asInt();
				} else if (entry.matchesKey("PreferredSymmetricAlgorithms")) {
					byte[] algorithms;
					if (entry.isValueless()) {
						algorithms = PgpUtil.getPreferredSymmetricAlgorithms();
						// The getter unpacks the stored bytes with ByteUtils and formats them as
						// text. The setter parses the text and packs it the same way, and passes
						// the packed array and its length to PgpUtil.
						algorithms = ByteUtils.unpack(8, algorithms);
						return ByteUtils.format(algorithms);
					}

					algorithms = ByteUtils.parse(entry.getValue());
					algorithms = ByteUtils.pack(8, algorithms);
					PgpUtil.setPreferredSymmetricAlgorithms(algorithms, algorithms.length);
				} else if (entry.matchesKey("PreferredHashAlgorithms")) {
					byte[] algorithms;
					if (entry.isValueless()) {
						algorithms = PgpUtil.getPreferredHashAlgorithms();
						algorithms = ByteUtils.unpack(8, algorithms);
						return ByteUtils.format(algorithms);
					}

					algorithms = ByteUtils.parse(entry.getValue());
					algorithms = ByteUtils.pack(8, algorithms);
					PgpUtil.setPreferredHashAlgorithms(algorithms, algorithms.length);
				} else if (entry.matchesKey("PreferredCompressionAlgorithms")) {
					byte[] algorithms;
					if (entry.isValueless()) {
						algorithms = PgpUtil.getPreferredCompressionAlgorithms();
						algorithms = ByteUtils.unpack(8, algorithms);
						return ByteUtils.format(algorithms);
					}

					algorithms = ByteUtils.parse(entry.getValue());
					algorithms = ByteUtils.pack(8, algorithms);
					PgpUtil.setPreferredCompressionAlgorithms(algorithms, algorithms.length);
				} else {
					// Both names control one flag. This branch returns an empty string itself
					// instead of reaching the common return at the end.
					if (entry.matchesKey("AutoSelectDSASignatureHashAlgorithm")
							|| entry.matchesKey("EnsureValidDSASignatureHashAlgorithm")) {
						if (entry.isValueless()) {
							return "" + ensureValidDsaHash;
						}

						ensureValidDsaHash = entry.asBoolean();
						return "";
					}

					// Read-only like the other value-less lookups; with a value, "Revoker" reaches
					// the superclass.
					if (entry.matchesKey("Revoker") && entry.isValueless()) {
						return getCurrentKey().getRawKeyArmor();
					}

					if (entry.matchesKey("RevocationCode")) {
						if (entry.isValueless()) {
							return "" + getCurrentKey().getRawKeyCount();
						}

						revocationCode = entry.asInt();
					} else if (entry.matchesKey("RevocationReason")) {
						if (entry.isValueless()) {
							return getCurrentKey().getRawKeyBlock();
						}

						revocationReason.setText(entry.getValue());
					} else if (entry.matchesKey("UseFipsCompliantAlgorithms")) {
						if (entry.isValueless()) {
							return "" + PgpUtil.isFipsCompliant();
						}

						PgpUtil.setFipsCompliant(entry.asBoolean());
						// The check runs after storing the flag, so only enabling FIPS changes the
						// cipher, and only a CAST5 setting in any letter case becomes AES128.
						// Turning FIPS off later does not restore CAST5.
						if (PgpUtil.isFipsCompliant()
								&& keyEncryptionAlgorithm.equalsIgnoreCase("CAST5")) {
							keyEncryptionAlgorithm.setText("AES128");
						}
					} else {
						// This is the last known name; any other entry is handled by the
						// superclass.
						if (!entry.matchesKey("ContinueOnInvalidKey")) {
							return super.getConfigProperty(entry);
						}

						if (entry.isValueless()) {
							return "" + keyring.isContinueOnInvalidKey();
						}

						keyring.setContinueOnInvalidKey(entry.asBoolean());
					}
				}
			}
		}

		// Every setter branch without its own return ends here, so a successful write always
		// yields an empty string.
		return "";
	}

	// Runs a command by number; a failure is reported to the listener and rethrown.
	private String invokeCommand(int command, Object[] args) throws PgpException {
		// Each public method supplies its arguments in the order its case casts them. A wrong type
		// would throw ClassCastException, which is not caught and so is neither logged nor
		// reported, because only PgpException is caught.
		String result = "";
		PgpException failure = null;
		
		try {
			// There is no default case: an unknown number does nothing and returns an empty
			// string.
			switch (command) {
			case 0:
				result = listKeyDetails();
				break;
			case 1:
				loadKeyrings((String) args[0]);
				break;
			case 2:
				importKey((String) args[0], (String) args[1]);
				break;
			case 3:
				removeKey((String) args[0]);
				break;
			case 4:
				generateKey((String) args[0], (String) args[1]);
				break;
			case 5:
				addUserId((String) args[0]);
				break;
			case 6:
				exportSecretKeyToFile((String) args[0],
						((Boolean) args[1]).booleanValue());
				break;
			case 7:
				signUserIdWithKey((String) args[0], (String) args[1]);
				break;
			case 8:
				applyKeyExpiration(((Integer) args[0]).intValue());
				break;
			case 9:
				setPassphrase((String) args[0]);
				break;
			case 10:
				exportPublicKeyToFile((String) args[0],
						((Boolean) args[1]).booleanValue());
				break;
			case 11:
				result = listSignatureDetails();
				break;
			case 12:
				result = listSubkeyDetails();
				break;
			case 13:
				resetState();
				break;
			case 14:
				loadKeyring((String) args[0]);
				break;
			case 15:
				result = checkPassphrase((String) args[0]);
				break;
			case 16:
				importKeyBytes((byte[]) args[0], ((Integer) args[1]).intValue(), (String) args[2]);
				break;
			case 17:
				result = revokeKeyWithCurrent((String) args[0]);
				break;
			case 18:
				appointRevoker((String) args[0]);
			}
		} catch (PgpException e) {
			failure = e;
		} finally {
			// The failure is logged and reported to the listener before it is rethrown, so callers
			// still see the original exception.
			if (failure != null) {
				logError(failure.getCode(), failure.getMessage());
				throw failure;
			}

		}

		return result;
	}

	/**
	 * outputBuffer is cleared before the walk, so the result holds only this listing's rows, which
	 * reportKey adds once per key.
	 */
	private String listKeyDetails() {
		outputBuffer.clear();
		logInfo("Listing keys from current keyring");
		TextBuffer3 userId = new TextBuffer3();
		TextBuffer3 keyId = new TextBuffer3();
		TextBuffer3 fingerprint = new TextBuffer3();
		Vector keys = keyring.getKeys();

		for (int index = 0; index < keys.size(); ++index) {
			PgpKey key = (PgpKey) keys.get(index);
			userId.clear();
			keyId.clear();
			fingerprint.clear();
			// The three buffers are reused for each key, so they are cleared at the top of each
			// pass to avoid carrying text over from the previous key.
			key.writeSignatureData(userId);
			key.writeKeyId(keyId);
			key.writeFingerprint(fingerprint);
			reportKey(userId.getText(), keyId.getText(), fingerprint.getText(), key.hasSecretKey(),
					key.getAlgorithmName(), key.getKeyLength());
			logKey(key, true, true);
		}

		logInfo("Finished key listing");
		return outputBuffer.getText();
	}

	private void loadKeyrings(String path) {
		// Uses the configured public and secret keyring file names in the same way loadKeyring
		// does, but without clearing.
		keyring.load(path, publicKeyringFile.getText(), secretKeyringFile.getText());
	}

	private void importKey(String path, String userId) {
		// The selection buffer is handed to the importer, and its text afterwards picks the new
		// current key. Whatever the importer leaves in it therefore decides which key becomes
		// current.
		TextBuffer3 selection = new TextBuffer3();
		selection.setText(userId);
		keyring.importFile(path, publicKeyringFile.getText(), secretKeyringFile.getText(), selection,
				importAllKeys);
		setCurrentKey(keyring.getKey(selection.getText()));
		if (currentKey != null) {
			logDebug("Current key:");
			logKey(currentKey, true, true);
		}

	}

	private void importKeyBytes(byte[] data, int length, String userId) {
		TextBuffer3 selection = new TextBuffer3();
		selection.setText(userId);
		keyring.importData(data, length, selection, importAllKeys);
		setCurrentKey(keyring.getKey(selection.getText()));
		if (currentKey != null) {
			logDebug("Current key:");
			logKey(currentKey, true, true);
		}

	}

	private void removeKey(String userId) {
		// The match is tested before the delete, while the current key still holds the user id or
		// user attribute.
		boolean wasCurrent = false;
		if (currentKey != null) {
			wasCurrent = currentKey.containsUserId(userId)
					|| currentKey.containsUserAttribute(userId);
		}

		keyring.delete(userId);
		if (wasCurrent) {
			// The replacement is the key returned for "*" from the remaining keyring, as after a
			// load.
			setCurrentKey(keyring.getKey("*"));
		}

	}

	private void generateKey(String userId, String passphrase) {
		TextBuffer3 hashAlgorithm = new TextBuffer3();
		logInfo("Starting to create key");
		hashAlgorithm.copyFrom(publicKeySignatureHashAlgorithm);
		// Required hash size comes from the key length: below 2048 it is 160 bits, from 2048 it is
		// 224 and from 3072 it is 256. With the default 2048-bit RSA key, 224 bits and SHA256 go
		// to selectHash, and a different result is logged.
		if (ensureValidDsaHash) {
			int hashBits = 160;
			if (publicKeyLength >= 3072) {
				hashBits = 256;
			} else if (publicKeyLength >= 2048) {
				hashBits = 224;
			}

			byte hash = PgpUtil.selectHash(publicKeyAlgorithm.getText(), hashBits,
					PgpUtil.hashId(hashAlgorithm.getText()));
			hashAlgorithm.setText(PgpUtil.hashName(hash));
			if (!hashAlgorithm.equalsIgnoreCase(publicKeySignatureHashAlgorithm.getText())) {
				TextBuffer3 message = new TextBuffer3();
				message.setText("Auto change signature hash algorithm to \"");
				message.append(hashAlgorithm.getText());
				message.append("\"");
				logInfo(message.getText());
			}
		}

		// A subkey length of 0 (the default) reuses publicKeyLength, for example 2048 for both.
		// The validity in days passes through PgpUtil.toValidity.
		String hashName = hashAlgorithm.getText();
		// The new key, added to the keyring, becomes the current key.
		setCurrentKey(keyring.generate(userId, passphrase, publicKeyLength,
				dsaPublicSubKeyLength > 0 ? dsaPublicSubKeyLength : publicKeyLength,
						keyUsage, hashName, keyEncryptionAlgorithm.getText(),
						publicKeyAlgorithm.getText(), PgpUtil.toValidity(keyValidityTime)));
	}

	private void addUserId(String userId) {
		TextBuffer3 message = new TextBuffer3();
		message.setText("Adding user id \"");
		message.append(userId);
		message.append("\" to current key");
		logInfo(message.getText());
		if (currentKey == null) {
			throw new PgpException(114, "The key is empty.");
		} else if (!currentKey.hasSecretKey()) {
			throw new PgpException(114,
					"The secret key is not available in the current key.");
		} else {
			// The configured hash is the starting point. If auto-selection is on, it is swapped
			// for the one selectHash picks from the key's algorithm and flags.
			byte hash = PgpUtil.hashId(publicKeySignatureHashAlgorithm.getText());
			byte selectedHash;
			if (ensureValidDsaHash) {
				selectedHash = PgpUtil.selectHash(currentKey.getAlgorithmName(),
						currentKey.getKeyFlags(), hash);
				if (selectedHash != hash) {
					hash = selectedHash;
					message.setText("Auto change signature hash algorithm to \"");
					message.append(PgpUtil.hashName(selectedHash));
					message.append("\"");
					logInfo(message.getText());
				}
			}

			// The user id is validated only after hash selection, so an invalid id can still log
			// an "Auto change" line before it fails with code 121.
			if (!PgpUtil.isValidUserId(userId)) {
				throw new PgpException(121, PgpUtil.errorMessage(121));
			} else if (!PgpUtil.isSupported(CipherTables.TABLE_A, 7, hash)) {
				message.setText("Unsupported hash: ");
				message.append(PgpUtil.hashName(hash));
				message.append(".");
				throw new PgpException(126, message.getText());
			} else {
				currentKey.appendUserId(userId, hash);
				logDebug("Current key:");
				logKey(currentKey, true, true);
				logInfo("The user id is added to current key");
			}
		}
	}

	private void exportSecretKeyToFile(String path, boolean armored) {
		TextBuffer3 message = new TextBuffer3();
		message.setText("Exporting current secret key to \"");
		message.append(path);
		message.append("\" ");
		message.append(armored ? "with" : "without");
		message.append(" ASCII armor");
		logInfo(message.getText());
		if (currentKey == null) {
			throw new PgpException(114, "The key is empty.");
		} else if (!currentKey.hasSecretKey()) {
			throw new PgpException(114,
					"The secret key is not available in the current key.");
		} else {
			// The secret key is encoded into keyData and written as binary unless armor is
			// requested.
			TextBuffer3 keyData = new TextBuffer3();
			logDebug("Exporting current key");
			PgpKeyRing.encodeKeyRing(currentKey.getSecretKey(), keyData);
			logKey(currentKey, true, true);
			if (armored) {
				TextBuffer3 armoredData = new TextBuffer3();
				logDebug("Starting ASCII armor encoding");
				// Armored output replaces keyData, so writeKeyFile always writes a single buffer.
				// The secret export uses armor kind 2 and the public export kind 1.
				ArmorCodec.encode(armoredData, keyData.getBytes(), keyData.length(), 2);
				keyData.copyFrom(armoredData);
				logDebug("Finished ASCII armor encoding");
			}

			// The file is created or truncated at path; an IOException becomes a PgpException and
			// is reported through invokeCommand.
			writeKeyFile(path, keyData);
			logInfo("Finished exporting secret key");
		}
	}

	private void signUserIdWithKey(String userId, String issuer) {
		TextBuffer3 message = new TextBuffer3();
		message.setText("Signing user id \"");
		message.append(userId);
		message.append("\" of current key by key \"");
		message.append(issuer);
		message.append("\"");
		logInfo(message.getText());
		if (currentKey == null) {
			throw new PgpException(114, "The key is empty.");
		} else {
			byte hash = PgpUtil.hashId(publicKeySignatureHashAlgorithm.getText());
			byte selectedHash;
			if (ensureValidDsaHash) {
				selectedHash = PgpUtil.selectHash(currentKey.getAlgorithmName(),
						currentKey.getKeyFlags(), hash);
				if (selectedHash != hash) {
					hash = selectedHash;
					message.setText("Auto change signature hash algorithm to \"");
					message.append(PgpUtil.hashName(selectedHash));
					message.append("\"");
					logInfo(message.getText());
				}
			}

			if (!PgpUtil.isSupported(CipherTables.TABLE_A, 7, hash)) {
				message.setText("Unsupported hash: ");
				message.append(PgpUtil.hashName(hash));
				message.append(".");
				throw new PgpException(126, message.getText());
			} else {
				TextBuffer3 target = new TextBuffer3();
				target.setText(userId);
				// "*" skips the user id check, so it signs whatever certifyUserId selects for that
				// value.
				if (!target.contentEquals("*") && !currentKey.containsUserId(userId)) {
					throw new PgpException(114,
							"The UserId does not exist in the current key.");
				} else {
					PgpKey issuerKey = keyring.getKey(issuer);
					if (issuerKey != null && issuerKey.hasSecretKey()) {
						logDebug("Issuer key:");
						logKey(issuerKey, true, true);
						// The issuer's passphrase prompts must come back here too, because its
						// secret key signs.
						issuerKey.setMonitor(this);
						issuerKey.setPassphraseCallback(this);
						currentKey.certifyUserId(userId, issuerKey, hash);
						logDebug("Current key:");
						logKey(currentKey, true, true);
						logInfo("Finished signing user id");
					} else {
						throw new PgpException(114,
								"The secret key is not available in the issuer key.");
					}
				}
			}
		}
	}

	private void applyKeyExpiration(int validityTime) {
		if (currentKey == null) {
			throw new PgpException(114, "The key is empty.");
		} else if (!currentKey.hasSecretKey()) {
			throw new PgpException(114,
					"The secret key is not available in the current key.");
		} else {
			// Expiration is set only on a key whose secret part is present.
			currentKey.setValidity(PgpUtil.toValidity(validityTime));
			logDebug("Current key:");
			logKey(currentKey, true, true);
		}
	}

	private void setPassphrase(String passphrase) {
		// The empty-passphrase check runs before any key check, so it yields code 122 even when no
		// key is loaded.
		if (PgpUtil.isEmpty(passphrase)) {
			throw new PgpException(122, PgpUtil.errorMessage(122));
		} else if (currentKey == null) {
			throw new PgpException(114, "The key is empty.");
		} else if (!currentKey.hasSecretKey()) {
			throw new PgpException(114,
					"The secret key is not available in the current key.");
		} else {
			currentKey.updatePassphrase(passphrase);
		}
	}

	private void exportPublicKeyToFile(String path, boolean armored) {
		TextBuffer3 message = new TextBuffer3();
		message.setText("Exporting current public key to \"");
		message.append(path);
		message.append("\" ");
		message.append(armored ? "with" : "without");
		message.append(" ASCII armor");
		logInfo(message.getText());
		// A key with only a secret part is also accepted; ensurePublicKey supplies the public
		// packets to encode.
		if (currentKey != null && (currentKey.hasPublicKey() || currentKey.hasSecretKey())) {
			TextBuffer3 keyData = new TextBuffer3();
			logDebug("Exporting current key");
			PgpKeyRing.encodeKeyRing(currentKey.ensurePublicKey(), keyData);
			logKey(currentKey, true, true);
			if (armored) {
				TextBuffer3 armoredData = new TextBuffer3();
				logDebug("Starting ASCII armor encoding");
				ArmorCodec.encode(armoredData, keyData.getBytes(), keyData.length(), 1);
				keyData.copyFrom(armoredData);
				logDebug("Finished ASCII armor encoding");
			}

			writeKeyFile(path, keyData);
			logInfo("Finished exporting public key");
		} else {
			throw new PgpException(114, "The key is empty.");
		}
	}

	private String listSignatureDetails() {
		logInfo("Listing signatures of current key");
		if (currentKey != null && (currentKey.hasPublicKey() || currentKey.hasSecretKey())) {
			// The buffer is cleared only after the key check passes, so a failed call leaves the
			// previous listing in place.
			outputBuffer.clear();
			logDebug("Current key:");
			logKey(currentKey, true, true);
			currentKey.notifyAllKeys();
			logInfo("Finished signature listing");
			return outputBuffer.getText();
		} else {
			throw new PgpException(114, "The key is empty.");
		}
	}

	private String listSubkeyDetails() {
		logInfo("Listing subkeys of current key");
		if (currentKey != null && (currentKey.hasPublicKey() || currentKey.hasSecretKey())) {
			outputBuffer.clear();
			logDebug("Current key:");
			logKey(currentKey, true, true);
			currentKey.notifyUserIds();
			logInfo("Finished subkey listing");
			return outputBuffer.getText();
		} else {
			throw new PgpException(114, "The key is empty.");
		}
	}

	private String checkPassphrase(String passphrase) {
		if (currentKey == null) {
			throw new PgpException(114, "The key is empty.");
		} else {
			String result = "";
			logInfo("Starting verify passphrase of current key");
			logDebug("Current key:");
			logKey(currentKey, true, true);
			// A rejected passphrase is not an error; it returns an empty string, which
			// verifyPassphrase reads as false.
			if (currentKey.checkPassphrase(passphrase)) {
				result = "TRUE";
			}

			logInfo("Finished verify passphrase");
			return result;
		}
	}

	private String revokeKeyWithCurrent(String userId) {
		TextBuffer3 message = new TextBuffer3();
		message.setText("Revoking key \"");
		message.append(userId);
		message.append("\" by current key");
		logInfo(message.getText());
		// Cleared before any check, so after a failure the buffer holds no stale certificate.
		revocationBuffer.clear();
		if (currentKey == null) {
			throw new PgpException(114, "The key is empty.");
		} else if (!currentKey.hasSecretKey()) {
			throw new PgpException(114,
					"The secret key is not available in the current key.");
		} else {
			byte hash = PgpUtil.hashId(publicKeySignatureHashAlgorithm.getText());
			byte selectedHash;
			if (ensureValidDsaHash) {
				selectedHash = PgpUtil.selectHash(currentKey.getAlgorithmName(),
						currentKey.getKeyFlags(), hash);
				if (selectedHash != hash) {
					hash = selectedHash;
					message.setText("Auto change signature hash algorithm to \"");
					message.append(PgpUtil.hashName(selectedHash));
					message.append("\"");
					logInfo(message.getText());
				}
			}

			if (!PgpUtil.isSupported(CipherTables.TABLE_A, 7, hash)) {
				message.setText("Unsupported hash: ");
				message.append(PgpUtil.hashName(hash));
				message.append(".");
				throw new PgpException(126, message.getText());
			} else {
				TextBuffer3 target = new TextBuffer3();
				target.setText(userId);
				// An empty or "*" target means the current key itself
				if (target.length() <= 0 || target.contentEquals("*")) {
					currentKey.writeKeyId(target);
					message.setText("Use key id \"");
					message.append(target.getText());
					message.append("\"");
					logDebug(message.getText());
				}

				PgpKey targetKey = null;
				// A target that names one of the current key's own user attributes revokes the
				// current key. Any other target is looked up in the keyring through findKey.
				if (currentKey.containsUserAttribute(target.getText())) {
					targetKey = currentKey;
				} else {
					targetKey = findKey(target.getText());
				}

				if (targetKey == null) {
					throw new PgpException(114,
							"Target key is not found.");
				} else {
					logDebug("Current key:");
					logKey(currentKey, true, true);
					// The revoker is the current key, and the reason code and text come from the
					// RevocationCode and RevocationReason settings.
					targetKey.revoke(currentKey, target.getText(), hash,
							revocationCode, revocationReason.getText());
					logDebug("Revoked key:");
					logKey(targetKey, true, true);
					logInfo("The key is revoked");
					TextBuffer3 certificate = new TextBuffer3();
					targetKey.writeRevocationCert(target.getText(), certificate);
					// The armored certificate is appended to the freshly cleared buffer, so the
					// returned text is this revocation only.
					ArmorCodec.encode(revocationBuffer, certificate.getBytes(),
							certificate.length(), 1);
					return revocationBuffer.getText();
				}
			}
		}
	}

	private void appointRevoker(String userId) {
		TextBuffer3 message = new TextBuffer3();
		message.setText("Adding revoker \"");
		message.append(userId);
		message.append("\" to current key");
		logInfo(message.getText());
		// Checks run in order: key present, secret part present, then the id must not belong to
		// the current key itself (code 138), before any hash is chosen.
		if (currentKey == null) {
			throw new PgpException(114, "The key is empty.");
		} else if (!currentKey.hasSecretKey()) {
			throw new PgpException(114,
					"The secret key is not available in the current key.");
		} else if (currentKey.containsUserId(userId)) {
			throw new PgpException(138,
					"You cannot appoint a key as its own designated revoker.");
		} else {
			byte hash = PgpUtil.hashId(publicKeySignatureHashAlgorithm.getText());
			byte selectedHash;
			if (ensureValidDsaHash) {
				selectedHash = PgpUtil.selectHash(currentKey.getAlgorithmName(),
						currentKey.getKeyFlags(), hash);
				if (selectedHash != hash) {
					hash = selectedHash;
					message.setText("Auto change signature hash algorithm to \"");
					message.append(PgpUtil.hashName(selectedHash));
					message.append("\"");
					logInfo(message.getText());
				}
			}

			if (!PgpUtil.isSupported(CipherTables.TABLE_A, 7, hash)) {
				message.setText("Unsupported hash: ");
				message.append(PgpUtil.hashName(hash));
				message.append(".");
				throw new PgpException(126, message.getText());
			} else {
				// The revoker is found only by keyring lookup; it need not have a secret part.
				PgpKey revokerKey = findKey(userId);
				if (revokerKey == null) {
					throw new PgpException(114,
							"Revoker public key is not found.");
				} else {
					logDebug("Revoker key:");
					logKey(revokerKey, true, true);
					currentKey.addDesignatedRevoker(revokerKey, false, hash);
					logDebug("Current key:");
					logKey(currentKey, true, true);
					logInfo("The revoker is added to current key");
				}
			}
		}
	}

	private void resetState() {
		logInfo("Resetting");
		// The current key becomes a fresh empty key, not null, and the keyring and both output
		// buffers are emptied.
		setCurrentKey((PgpKey) null);
		loadedPath.clear();
		keyring.clear();
		outputBuffer.clear();
		revocationBuffer.clear();
		logInfo("Finished reset");
	}

	private void initDefaults() {
		// These are the values that loadKeyring compares with and that FIPS mode may later change.
		publicKeySignatureHashAlgorithm.setText("SHA256");
		keyEncryptionAlgorithm.setText("CAST5");
		publicKeyAlgorithm.setText("RSA");
		loadedPath.clear();
		outputBuffer.clear();
		revocationBuffer.clear();
		publicKeyringFile.setText("pubring.gpg");
		secretKeyringFile.setText("secring.gpg");
		// New keys default to 2048-bit RSA signed with SHA256, with CAST5 protecting the secret
		// key. They are valid for 365 days, and the usage value is 15.
		publicKeyLength = 2048;
		dsaPublicSubKeyLength = 0;
		keyUsage = 15;
		keyValidityTime = 365;
		// Level 1 gives info lines but no debug lines or key dumps; keys from all sources are
		// imported and hash auto-selection is on.
		logLevel = 1;
		importAllKeys = true;
		ensureValidDsaHash = true;
		revocationCode = 0;
		revocationReason.clear();
	}

	private void appendKeyringState(TextBuffer3 target) {
		// Sections are headed with "=Keyring" and "=Key" and end in CRLF; the key section is added
		// only when a current key exists.
		target.append("=Keyring====================\r\n");
		target.append(keyring.toString());
		if (currentKey != null) {
			target.append("=Key====================\r\n");
			target.append(currentKey.toString());
		}

	}

	private void appendResultRow(StringList2 row) {
		// An empty row adds nothing. Otherwise items are separated by tabs with none after the
		// last, and the row ends in CRLF; for example, three items give item, tab, item, tab,
		// item, CRLF.
		if (row.size() > 0) {
			for (int index = 0; index < row.size(); ++index) {
				outputBuffer.appendItem(row.getKind(index), row.getValue(index));
				if (index < row.size() - 1) {
					outputBuffer.appendChar('\t');
				}
			}

			outputBuffer.append("\r\n");
		}
	}

	private void writeKeyFile(String path, TextBuffer3 data) {
		FileOutputStream stream = null;

		try {
			// Opening the stream creates or truncates the file, so an existing file is
			// overwritten.
			stream = new FileOutputStream(path);
			stream.write(data.getBytes(), 0, data.length());
		} catch (IOException e) {
			throw new PgpException(e);
		} finally {
			if (stream != null) {
				try {
					// A failure to close is ignored, so only errors from opening or writing are
					// reported.
					stream.close();
				} catch (IOException ignored) {
				}
			}

		}

	}

	@Override
	public PgpKey findKey(String userId) {
		// Keyring lookup that other code reaches through the monitor; it returns null when nothing
		// matches.
		return keyring.getKey(userId);
	}

	@Override
	public void selectKey(String userId) {
		TextBuffer3 message = new TextBuffer3();
		message.setText("Changing current key to \"");
		message.append(userId);
		message.append("\"");
		logInfo(message.getText());
		// This path does not go through invokeCommand, so it logs and reports the error itself
		// before throwing code 114.
		PgpKey key = keyring.getKey(userId);
		if (key == null) {
			logError(114, PgpUtil.errorMessage(114));
			throw new PgpException(114, PgpUtil.errorMessage(114));
		} else {
			logInfo("Finished changing key");
			setCurrentKey(key);
		}
	}

	@Override
	public void onPassphraseRequest(String userId, String keyId, String[] passphrase) {
		// The prompt is logged at debug level, and the same array is passed on to the listener.
		logPassphraseTrial(userId, keyId, passphrase);
	}

	@Override
	public void onSubkeyFound(String keyId, String fingerprint, String algorithm, int keyLength, int keyFlags, String usage, String creationTime, String expirationTime, boolean revoked) {
		logSubkeyFound(keyId, fingerprint, algorithm, keyLength, keyFlags, usage, creationTime, expirationTime, revoked);
	}

	@Override
	public void onSignatureFound(String userId, String issuerKeyId, String issuerUserId, String algorithm, String hashAlgorithm, String creationTime, int signatureClass, int validity) {
		logSignatureInfo(userId, issuerKeyId, issuerUserId, algorithm, hashAlgorithm, creationTime, signatureClass, validity);
	}

	@Override
	public void logInfo(String text) {
		// At log level 0 this prints nothing, and logError goes through it; reportError still
		// reaches the listener.
		if (logLevel >= 1) {
			writeLog(text);
		}

	}

	@Override
	public void logDebug(String text) {
		if (logLevel >= 2) {
			writeLog(text);
		}

	}

	@Override
	public void logKey(PgpKey key, boolean includeUserIds, boolean includeSubkeys) {
		if (logLevel >= 2) {
			// Key dumps need level 2, and level 3 adds the detailed form.
			writeLog(key.describe(logLevel >= 3, includeUserIds, includeSubkeys));
		}

	}

	protected void logSignatureInfo(String userId, String issuerKeyId, String issuerUserId, String algorithm, String hashAlgorithm, String creationTime, int signatureClass, int validity) {
		TextBuffer3 keyId = new TextBuffer3();
		StringList2 row = new StringList2();
		TextBuffer3 message = new TextBuffer3();
		message.setText("Found signature info. User id is \"");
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
		// Classes 16 to 19 get names. Any other class and any validity outside 1 to 3 leave the
		// quotes in the log line empty.
		switch (signatureClass) {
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
		switch (validity) {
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
		logDebug(message.getText());
		// The debug line shows the raw issuer key id, while the listener and the row get the id
		// formatted by PgpUtil.formatKeyId.
		keyId.setText(issuerKeyId);
		PgpUtil.formatKeyId(keyId);
		notifySignatureInfo(userId, keyId.getText(), issuerUserId, algorithm, hashAlgorithm, creationTime, signatureClass, validity);
		// Row columns: user id, issuer key id, issuer user id, algorithm, hash, creation time,
		// class and validity.
		row.add(userId);
		row.add(keyId.getText());
		row.add(issuerUserId);
		row.add(algorithm);
		row.add(hashAlgorithm);
		row.add(creationTime);
		row.addInt(signatureClass);
		row.addInt(validity);
		appendResultRow(row);
	}

	public void reportKey(String userId, String keyIdText, String fingerprint, boolean hasSecretKey, String algorithm, int keyLength) {
		TextBuffer3 keyId = new TextBuffer3();
		StringList2 row = new StringList2();
		TextBuffer3 message = new TextBuffer3();
		// Called once per key by listKeyDetails. It logs the raw id, then sends the formatted id
		// to the listener and to a six-column row in which the secret key flag is "True" or
		// "False".
		message.setText("Found a key.  User id is \"");
		message.append(userId);
		message.append("\", key id is \"");
		message.append(keyIdText);
		message.append("\", fingerprint is \"");
		message.append(fingerprint);
		message.append("\", ");
		message.append(hasSecretKey ? "has" : "no");
		message.append(" secret key, public key algorithm is \"");
		message.append(algorithm);
		message.append("\", key length is \"");
		message.appendInt(keyLength);
		message.append("\"");
		logDebug(message.getText());
		keyId.setText(keyIdText);
		PgpUtil.formatKeyId(keyId);
		notifyKeyFound(userId, keyId.getText(), fingerprint, hasSecretKey, algorithm, keyLength);
		row.add(userId);
		row.add(keyId.getText());
		row.add(fingerprint);
		row.add(hasSecretKey ? "True" : "False");
		row.add(algorithm);
		row.addInt(keyLength);
		appendResultRow(row);
	}

	/**
	 * Only logs and forwards the prompt; no row is added to outputBuffer.
	 */
	public void logPassphraseTrial(String userId, String keyIdText, String[] passphrase) {
		TextBuffer3 keyId = new TextBuffer3();
		TextBuffer3 message = new TextBuffer3();
		message.setText("Trying passphrase for key(");
		message.append(userId);
		message.append(", id=");
		message.append(keyIdText);
		message.append(")");
		logDebug(message.getText());
		keyId.setText(keyIdText);
		PgpUtil.formatKeyId(keyId);
		notifyPassphraseTrial(userId, keyId.getText(), passphrase);
	}

	/**
	 * The row has eight columns and leaves out the usage text, which appears only in the log line
	 * and the listener call.
	 */
	public void logSubkeyFound(String keyIdText, String fingerprint, String algorithm, int keyLength, int keyFlags, String usage, String creationTime, String expirationTime, boolean revoked) {
		TextBuffer3 keyId = new TextBuffer3();
		StringList2 row = new StringList2();
		TextBuffer3 message = new TextBuffer3();
		message.setText("Found a subkey. Key id is \"");
		message.append(keyIdText);
		message.append("\", fingerprint is \"");
		message.append(fingerprint);
		message.append("\", public key algorithm is \"");
		message.append(algorithm);
		message.append("\", key length is \"");
		message.appendInt(keyLength);
		message.append("\", key flags is \"");
		message.appendInt(keyFlags);
		message.append("\", key usage is \"");
		message.append(usage);
		message.append("\", creation time is \"");
		message.append(creationTime);
		message.append("\", expiration time is \"");
		message.append(expirationTime);
		message.append("\", revoked is \"");
		message.append(revoked ? "True" : "False");
		message.append("\"");
		logDebug(message.getText());
		keyId.setText(keyIdText);
		PgpUtil.formatKeyId(keyId);
		notifySubkeyFound(keyId.getText(), fingerprint, algorithm, keyLength, keyFlags, usage, creationTime, expirationTime, revoked);
		row.add(keyId.getText());
		row.add(fingerprint);
		row.add(algorithm);
		row.addInt(keyLength);
		row.addInt(keyFlags);
		row.add(creationTime);
		row.add(expirationTime);
		row.add(revoked ? "True" : "False");
		appendResultRow(row);
	}

	/**
	 * The error is logged at info level and always reported to the listener, whatever the log
	 * level.
	 */
	public void logError(int code, String text) {
		TextBuffer3 message = new TextBuffer3();
		message.setText("Error[");
		message.appendInt(code);
		message.append("]: ");
		message.append(text);
		logInfo(message.getText());
		reportError(code, text);
	}

	@Override
	public void reportError(int code, String text) {
		// Error codes and texts go to onStatus only when a listener was given at construction.
		if (listener != null) {
			listener.onStatus(code, text);
		}

	}

	public void notifySignatureInfo(String userId, String issuerKeyId, String issuerUserId, String algorithm, String hashAlgorithm, String creationTime, int signatureClass, int validity) {
		if (listener != null) {
			listener.onRecord(userId, issuerKeyId, issuerUserId, algorithm, hashAlgorithm, creationTime, signatureClass, validity);
		}

	}

	public void notifyKeyFound(String userId, String keyId, String fingerprint, boolean hasSecretKey, String algorithm, int keyLength) {
		if (listener != null) {
			listener.onFileEvent(userId, keyId, fingerprint, hasSecretKey, algorithm, keyLength);
		}

	}

	public void notifyPassphraseTrial(String userId, String keyId, String[] passphrase) {
		if (listener != null) {
			listener.onBatch(userId, keyId, passphrase);
		}

	}

	public void notifySubkeyFound(String keyId, String fingerprint, String algorithm, int keyLength, int keyFlags, String usage, String creationTime, String expirationTime, boolean revoked) {
		if (listener != null) {
			listener.onColumn(keyId, fingerprint, algorithm, keyLength, keyFlags, usage, creationTime, expirationTime, revoked);
		}

	}

	/**
	 * All log text ends here; without a listener it is dropped.
	 */
	public void writeLog(String text) {
		if (listener != null) {
			listener.onError(text);
		}

	}
}
