package LanneTro;

/**
 * Receives the events of a key and its key ring: key lookups and selection, passphrase requests,
 * the subkeys and signatures found while listing, and log messages (info at level 1, debug at
 * level 2).
 */
abstract class KeyRingMonitor extends AbstractCallback
{
    public KeyRingMonitor(Object owner)
    {
        super(owner);
    }

    public abstract PgpKey findKey(String userId);

    public abstract void selectKey(String userId);

    public abstract void onPassphraseRequest(String userId, String keyId, String[] passphrase);

    public abstract void onSubkeyFound(String keyId, String fingerprint, String algorithm, int keyLength, int keyFlags, String usage, String creationTime, String expirationTime, boolean revoked);

    public abstract void onSignatureFound(String userId, String issuerKeyId, String issuerUserId, String algorithm, String hashAlgorithm, String creationTime, int signatureClass, int validity);

    public abstract void logInfo(String text);

    public abstract void logDebug(String text);

    public abstract void logKey(PgpKey key, boolean includeUserIds, boolean includeSubkeys);

    public abstract void reportError(int code, String text);

    /** A key asks for its passphrase through this callback. */
    @Override
    public void execute(String userId, String keyId, String[] passphrase)
    {
        onPassphraseRequest(userId, keyId, passphrase);
    }
}
