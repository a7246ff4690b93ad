package GardeZa;

/**
 * Receives the events of a KeyEditor: errors, the keys, subkeys and signatures found, passphrase
 * requests (the listener fills the array) and log text.
 */
public interface KeyEditorListener {
  void onError(int code, String message);

  void onSignatureFound(String userId, String issuerKeyId, String issuerUserId, String algorithm, String hashAlgorithm, String creationTime, int signatureClass, int validity);

  void onKeyFound(String userId, String keyId, String fingerprint, boolean hasSecretKey, String algorithm, int keyLength);

  void onPassphraseRequest(String userId, String keyId, String[] passphrases);

  void onSubkeyFound(String keyId, String fingerprint, String algorithm, int keyLength, int keyFlags, String keyUsage, String creationTime, String expirationTime, boolean revoked);

  void onLog(String message);
}
