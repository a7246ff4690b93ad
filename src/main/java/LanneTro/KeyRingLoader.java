package LanneTro;

import java.util.Vector;

/**
 * Stores PGP keys loaded from a key file.
 */
class KeyRingLoader extends CertificateBase {

    private Vector keys = new Vector();
    private KeyRingMonitor listener = null;

    private boolean continueOnInvalidKey = false;

    private TextBuffer3 buffer = new TextBuffer3();

    /**
     * Create a new KeyRingLoader instance.
     */
    KeyRingLoader()
    {
        clear();
    }

    /**
     * Loads all keys from the key file. If there are separate secret and public keys files, load the public keys first.
     */
    public void loadRings(String keyringFile
    , String publicKeyFile
    , String secretKeyFile) {
        TextBuffer3 buf = new TextBuffer3();
        TextBuffer3 keyBuffer = new TextBuffer3();
        TextBuffer3 strBuffer = new TextBuffer3();
        strBuffer.setText("Starting to load keys from \"");
        strBuffer.append(keyringFile);
        strBuffer.append("\", secret key file name \"");
        strBuffer.append(secretKeyFile);
        strBuffer.append("\", public key file name \"");
        strBuffer.append(publicKeyFile);
        strBuffer.append("\"");
        logMessage(strBuffer.getText());
        clear();
        if (PgpUtil.hasKeyFiles(keyringFile, publicKeyFile, secretKeyFile)) {
            PgpUtil.keyFilePath(keyringFile, publicKeyFile, buf);

            // When the resolved path is missing or is a directory, the public keys are skipped and
            // loading goes on with the secret keys file; nothing is thrown.
            if ((!PgpUtil.exists(buf.getText())) || PgpUtil.isDirectory(buf.getText())) {
                strBuffer.setText("Public keys file \"");
                strBuffer.append(buf.getText());
                strBuffer.append("\" not existed");
                logMessage(strBuffer.getText());
            }
            else {
                strBuffer.setText("Starting to load all public keys from \"");
                strBuffer.append(buf.getText());
                strBuffer.append("\"");
                logMessage(strBuffer.getText());
                PgpUtil.readFile(buf.getText(), keyBuffer);
                parseKeyData(keyBuffer);
            }

            // Public keys are parsed before secret keys so that combineKeys can attach each secret
            // key to the entry that its public key already created.
            PgpUtil.keyFilePath(keyringFile, secretKeyFile, buf);

            if ((!PgpUtil.exists(buf.getText())) || PgpUtil.isDirectory(buf.getText())) {
                strBuffer.setText("Secret keys file \"");
                strBuffer.append(buf.getText());
                strBuffer.append("\" not existed");
                logMessage(strBuffer.getText());
            }
            else {
                strBuffer.setText("Starting to load all secret keys from \"");
                strBuffer.append(buf.getText());
                strBuffer.append("\"");
                logMessage(strBuffer.getText());
                PgpUtil.readFile(buf.getText(), keyBuffer);
                parseKeyData(keyBuffer);
            }
        }
        else {
            PgpUtil.readFile(keyringFile, keyBuffer);
            parseKeyData(keyBuffer);
        }
        // An empty result is only reported through the listener; the method does not throw, so
        // callers must check getKeys() themselves.
        if (keys.size() <= 0) {
            logStatus("No key found in keyring");
        }
    }

    public void load(String keyringFile, String publicKeyFile, String secretKeyFile) { loadRings(keyringFile, publicKeyFile, secretKeyFile); }

    /**
     * Load all keys from the given key data.
     */
    public void loadBytes(byte[] data
    , int dataLength) {
        // Unlike loadRings, this discards the current keys and replaces them with only what the
        // given bytes hold.
        TextBuffer3 buffer2 = new TextBuffer3();

        logMessage("Starting to load keys from data");
        clear();
        buffer2.setBytes(data, dataLength);
        parseKeyData(buffer2);
    }

    public Vector getKeys() {
        return keys;
    }

    public void setListener(KeyRingMonitor listener) {
        this.listener = listener;
    }

    public void setMonitor(KeyRingMonitor monitor) { setListener(monitor); }

    /**
     * Returns the flag passed to the key ring decoder: broken keys are reported and skipped.
     */
    public boolean isContinueOnInvalidKey() {
        return this.continueOnInvalidKey;
    }

    /**
     * Sets the flag passed to the key ring decoder.
     */
    public void setContinueOnInvalidKey(boolean value) {
        this.continueOnInvalidKey = value;
    }

    /**
     * Check whether there are enough key files.
     */
    public void checkKeyFiles(String keyringFile
        , String publicKeyFile
        , String secretKeyFile) throws PgpException {
        TextBuffer3 buf = new TextBuffer3();
        TextBuffer3 buf2 = new TextBuffer3();
        boolean pubKeysNotExisted = false;
        boolean secKeysNotExisted = false;

        buf2.setText("Starting to check keyring file \"");
        buf2.append(keyringFile);
        buf2.append("\", secret key file name \"");
        buf2.append(secretKeyFile);
        buf2.append("\", public key file name \"");
        buf2.append(publicKeyFile);
        buf2.append("\"");
        logMessage(buf2.getText());

        if (PgpUtil.hasKeyFiles(keyringFile, publicKeyFile, secretKeyFile)) {
            PgpUtil.keyFilePath(keyringFile, publicKeyFile, buf);
            // A path counts as missing when it does not exist or when it names a directory.
            pubKeysNotExisted = (!PgpUtil.exists(buf.getText()))
                                || PgpUtil.isDirectory(buf.getText());
            buf2.setText("Public keys file \"");
            buf2.append(buf.getText());
            buf2.append("\" ");
            buf2.append(pubKeysNotExisted ? "not existed" : "OK");
            logStatus(buf2.getText());

            PgpUtil.keyFilePath(keyringFile, secretKeyFile, buf);
            secKeysNotExisted = (!PgpUtil.exists(buf.getText()))
                                || PgpUtil.isDirectory(buf.getText());
            buf2.setText("Secret keys file \"");
            buf2.append(buf.getText());
            buf2.append("\" ");
            buf2.append(secKeysNotExisted ? "not existed" : "OK");
            logStatus(buf2.getText());
        }
        else {
            // With a single keyring file both flags are set together, so a missing file always
            // fails the check below.
            if (!PgpUtil.exists(keyringFile)) {
                pubKeysNotExisted = true;
                secKeysNotExisted = true;
            }
        }
        // The check fails only when both files are missing; a keyring with just public or just
        // secret keys passes.
        if (pubKeysNotExisted && secKeysNotExisted) {
            throw new PgpException(115
                , "Invalid Keyring file path");
        }
    }

    /**
     * Save the keyring into a new key file as a keyring.
     */
    public void saveKeyring(String keyringFile
        , String publicKeyFile
        , String secretKeyFile) throws PgpException {
        TextBuffer3 strBuffer = new TextBuffer3();

        strBuffer.setText("Starting to save current keyring to \"");
        strBuffer.append(keyringFile);
        strBuffer.append("\"");
        logMessage(strBuffer.getText());

        try {
            if (PgpUtil.hasKeyFiles(keyringFile, publicKeyFile, secretKeyFile)) {
                TextBuffer3 buffer2 = new TextBuffer3();

                PgpUtil.keyFilePath(keyringFile, publicKeyFile, buffer2);
                // Key type 1 writes public packets, 2 writes secret packets and 3 writes both;
                // collectKeyPackets tests these as bit flags.
                saveKeysToFile(buffer2.getText(), 1);
                PgpUtil.keyFilePath(keyringFile, secretKeyFile, buffer2);
                saveKeysToFile(buffer2.getText(), 2);
            }
            else {
                saveKeysToFile(keyringFile, 3);
            }
            logMessage("Finished saving current keyring");
        }
        catch (java.io.IOException ex) {
            // Any I/O failure while writing is rethrown as code 116, and files written before the
            // failure stay on disk.
            throw new PgpException(116, "Save keyring error: " + ex.getMessage());
        }
    }

    /**
     * Import PGP keys from a key file.
     * If the flag is set and KeyId is empty or '*', the function imports all keys from the key file.
     */
    public void importFile(String source
        , String publicKeyFile
        , String secretKeyFile
        , TextBuffer3 keyId
        , boolean importAll) throws PgpException {
        TextBuffer3 strBuffer = new TextBuffer3();

        strBuffer.setText("Starting to import key \"");
        strBuffer.append(keyId.getText());
        strBuffer.append("\" from file \"");
        strBuffer.append(source);
        strBuffer.append("\", secret key file name \"");
        strBuffer.append(secretKeyFile);
        strBuffer.append("\", public key file name \"");
        strBuffer.append(publicKeyFile);
        strBuffer.append("\"");
        logMessage(strBuffer.getText());
        // Bulk import applies only when the flag is set and keyId is empty or "*"; otherwise a
        // single key is selected by keyId.
        if (importAll && ((keyId.length() == 0) || keyId.equalsText("*"))) {
            KeyRingLoader copyKeyRing = new KeyRingLoader();
            Vector vector2 = null;
            PgpKey copyKey = null;

            // Checking first makes the import throw code 115 when neither file exists, instead of
            // quietly importing nothing.
            copyKeyRing.checkKeyFiles(source
                , publicKeyFile
                , secretKeyFile);
            copyKeyRing.loadRings(source
                , publicKeyFile
                , secretKeyFile);
            vector2 = copyKeyRing.getKeys();
            for (int i = 0; i < vector2.size(); i++) {
                copyKey = (PgpKey) vector2.get(i);
                // keyId is cleared and overwritten with each key's user ids, so after the loop the
                // caller's buffer holds those of the last imported key.
                if (importAll && ((keyId.length() == 0) || (keyId.equalsText("*")))) {
                    keyId.clear();
                    copyKey.writeSignatureData(keyId);
                }
                mergeKey(copyKey, keyId);
            }
        }
        else {
            PgpKey copyKey = new PgpKey();

            copyKey.loadKeys(source
                , publicKeyFile
                , secretKeyFile
                , keyId.getText());
            mergeKey(copyKey, keyId);
        }
        logMessage("Finished key importing");
    }

    /**
     * Import a PGP key from key data.
     * If the flag is set and KeyId is empty or '*', the function imports all keys from the data.
     */
    public void importData(byte[] data
        , int dataLength
        , TextBuffer3 keyId
        , boolean importAll) throws PgpException {
        TextBuffer3 strBuffer = new TextBuffer3();

        strBuffer.setText("Starting to import key \"");
        strBuffer.append(keyId.getText());
        strBuffer.append("\" from data (length = ");
        strBuffer.appendInt(dataLength);
        strBuffer.append(")");
        logMessage(strBuffer.getText());

        if (importAll && ((keyId.length() == 0) || keyId.equalsText("*"))) {
            KeyRingLoader copyKeyRing = new KeyRingLoader();
            Vector vector2 = null;
            PgpKey copyKey = null;

            copyKeyRing.loadBytes(data, dataLength);
            vector2 = copyKeyRing.getKeys();
            for (int i = 0; i < vector2.size(); i++) {
                copyKey = (PgpKey) vector2.get(i);
                if (importAll && ((keyId.length() == 0)
                    || (keyId.equalsText("*")))) {
                    keyId.clear();
                    copyKey.writeSignatureData(keyId);
                }
                mergeKey(copyKey, keyId);
            }
        }
        else {
            PgpKey copyKey = new PgpKey();
            copyKey.loadKeysFromBytes(data, dataLength, keyId.getText());
            mergeKey(copyKey, keyId);
        }
        logMessage("Finished key importing");
    }

    /**
     * Delete a key from the keyring.
     */
    public void delete(String item) {
        TextBuffer3 strBuffer = new TextBuffer3();

        strBuffer.setText("Starting to delete key \"");
        strBuffer.append(item);
        strBuffer.append("\"");
        logMessage(strBuffer.getText());
        // A blank item becomes "*" inside findKey, so deleting with an empty id removes the first
        // key in the ring.
        PgpKey newKey = findKey(item);

        if (newKey == null) {
            throw new PgpException(114, PgpUtil.errorMessage(114));
        }
        // Listeners are told about the key before it is removed from the list.
        notifyKeyUpdate(newKey, true, true);
        keys.remove(newKey);
        logMessage("The key is deleted");
    }

    /**
     * Create a new key pair and add it to the keyring.
     */
    public PgpKey generate(String userId
        , String password
        , int bits
        , int subKeyBits
        , int keyFlag
        , String hashAlgorithm
        , String cipherAlgorithm
        , String keyAlgorithm
        , int expire) {
        boolean useVersion3 = false;
        TextBuffer3 strBuffer = new TextBuffer3();
        strBuffer.setText("UserId: ");
        strBuffer.append(userId);
        strBuffer.append(", KeyLength: ");
        strBuffer.appendInt(bits);
        strBuffer.append(", SubKeyLength: ");
        strBuffer.appendInt(subKeyBits);
        strBuffer.append(", KeyFlags: ");
        strBuffer.appendInt(keyFlag);
        strBuffer.append(", Signature algorithm: ");
        strBuffer.append(hashAlgorithm);
        strBuffer.append(", Symmetric algorithm: ");
        strBuffer.append(cipherAlgorithm);
        strBuffer.append(", Public Key algorithm: ");
        strBuffer.append(keyAlgorithm);
        strBuffer.append(", Validity Time: ");
        strBuffer.appendInt(expire);
        strBuffer.append(" sec");
        logStatus(strBuffer.getText());
        if (!PgpUtil.isValidUserId(userId)) {
            throw new PgpException(121, PgpUtil.errorMessage(121));
        }
        if (PgpUtil.isEmpty(password)) {
            throw new PgpException(122, PgpUtil.errorMessage(122));
        }
        // A key that cannot sign cannot certify its own User Id.
        if ((keyFlag & 2) == 0) {
            throw new PgpException(124, "Key must support signing. KeyUsage flag must include 0x02.");
        }
        byte hashId = PgpUtil.hashId(hashAlgorithm);
        if (!PgpUtil.isSupported(CipherTables.TABLE_A, 7, hashId)) {
            throw new PgpException(126, "Unsupported hash: " + hashAlgorithm + ".");
        }
        byte cipherId = PgpUtil.symmetricId(cipherAlgorithm);
        if (!PgpUtil.isSupported(CipherTables.TABLE_C, 8, cipherId)) {
            throw new PgpException(125, "Unsupported symmetric algorithm: " + cipherAlgorithm + ".");
        }
        // "RSA-LEGACY" is an RSA key of version 3.
        if ("RSA-LEGACY".equalsIgnoreCase(keyAlgorithm)) {
            keyAlgorithm = "RSA";
            useVersion3 = true;
        }
        byte keyId = PgpUtil.publicKeyId(keyAlgorithm);
        if (!PgpUtil.isSupported(CipherTables.TABLE_B, 3, keyId)) {
            throw new PgpException(109, "Unsupported public key algorithm: " + keyAlgorithm + ".");
        }
        try {
            PgpKey newKey = PgpKey.generate(userId, password, keyFlag, hashId, cipherId, keyId
                , bits, subKeyBits, expire, useVersion3);
            logMessage("The key is created");
            notifyKeyUpdate(newKey, true, true);
            keys.add(newKey);
            return newKey;
        }
        catch (CryptoException2 ex) {
            throw new PgpException(ex, 124, "Cannot create key.");
        }
    }

    public void clear() {
        keys.clear();
    }

    private void saveKeysToFile(String keyringFile, int keyType) throws java.io.IOException {
        TextBuffer3 buffer2 = new TextBuffer3();
        TextBuffer3 strBuffer = new TextBuffer3();

        strBuffer.setText("Starting to save all ");
        strBuffer.append(keyType == 1 ? "public" : keyType == 2 ? "secret" : "public and secret");
        strBuffer.append(" keys to \"");
        strBuffer.append(keyringFile);
        strBuffer.append("\"");

        logMessage(strBuffer.getText());
        collectKeyPackets(keyType, buffer2);
        java.io.FileOutputStream fw = null;

        try {
            fw = new java.io.FileOutputStream(keyringFile);
            // The whole encoded keyring is built in memory first and then written in one call,
            // replacing any existing file content.
            fw.write(buffer2.getBytes());
        }
        finally {
            if (fw != null) {
                try {
                    fw.close();
                }
                catch (java.io.IOException ex) {
                }
            }
        }
    }

    private void collectKeyPackets(int keyType, TextBuffer3 buffer2) {
        PgpKey newKey = null;
        Vector keyPackets = new Vector();
        TextBuffer3 strBuffer = new TextBuffer3();

        for (int i = 0; i < keys.size(); i++) {
            newKey = (PgpKey) keys.get(i);
            strBuffer.setText("Saving key: ");
            newKey.writeSignatureData(strBuffer);
            logMessage(strBuffer.getText());
            // With key type 3 both branches run, so each key adds its public packet and then its
            // secret packet, one after the other.
            if ((keyType & 1) != 0) {
                notifyKeyUpdate(newKey, true, false);
                if (newKey.hasPublicKey()) {
                    keyPackets.add(newKey.ensurePublicKey());
                }
            }
            if ((keyType & 2) != 0) {
                notifyKeyUpdate(newKey, false, true);
                if (newKey.hasSecretKey()) {
                    keyPackets.add(newKey.getSecretKey());
                }
            }
        }
        PgpKeyRing.encodeKeyRings(keyPackets, buffer2);
    }

    private void parseKeyData(TextBuffer3 keyData) {
        if ((keyData == null) || (keyData.length() <= 0)) {
            return;
        }

        // Only the first byte is used to decide if the data is armored; binary data skips this
        // step and is decoded as is.
        if (PgpUtil.isArmorStart(keyData.getBytes()[0])) {
            logStatus("Key file is ASCII armored, starting to decode");
            ArmorCodec armor = new ArmorCodec();
            TextBuffer3 buffer2 = new TextBuffer3();

            // Each decodeText call consumes one armored block from the front, so concatenated
            // blocks are all decoded and joined into one binary buffer.
            while (keyData.length() > 0) {
                armor.decodeText(keyData, true);
                buffer2.append(armor.getData(), armor.getDataLength());
            }
            keyData.copyFrom(buffer2);
        }
        Vector keyPackets = new Vector();

        logStatus("Starting to decode PGP keys");
        StringList2 errors = new StringList2();
        PgpKeyRing.parseKeyRing(keyData.getBytes(), keyData.length(), keyPackets, continueOnInvalidKey, errors);

        // Decode errors do not stop loading; each one is reported as code 117 and any keys that
        // were read are still combined.
        if (listener != null && errors.size() > 0) {
            for (int i = 0; i < errors.size(); i++) {
                listener.reportError(117, errors.get(i));
            }
        }
        logStatus("Starting to combine public and secret keys");
        combineKeys(keyPackets);
    }

    private void combineKeys(Vector keyPackets) {
        if ((keyPackets == null) || (keyPackets.size() <= 0)) {
            return;
        }
        PgpKeyRing keyPacket = null;
        PgpKey newKey = null;
        TextBuffer3 buf = new TextBuffer3();

        for (int i = 0; i < keyPackets.size(); i++) {
            keyPacket = (PgpKeyRing) keyPackets.get(i);
            newKey = null;
            // A revocation is always stored as its own new entry and is never merged with an
            // existing key.
            if (keyPacket.isRevocationOnly()) {
                logStatus("Found a revocation certification");
                newKey = new PgpKey();
                keys.add(newKey);
                newKey.setPublicKey(keyPacket);
            }
            else {
                buf.clear();
                keyPacket.writeFingerprint(buf);
                // Packets that share a fingerprint are joined into one PgpKey, so a public
                // packet and its secret packet end up in the same entry.
                newKey = findKey(buf.getText());
                if (newKey == null) {
                    newKey = new PgpKey();
                    keys.add(newKey);
                }
                if (keyPacket.isSecretKey()) {
                    newKey.setSecretKey(keyPacket);
                    notifyKeyUpdate(newKey, false, true);
                }
                else {
                    newKey.setPublicKey(keyPacket);
                    notifyKeyUpdate(newKey, true, false);
                }
            }
        }
    }

    private void mergeKey(PgpKey sourceKey, TextBuffer3 keyId) {
        PgpKey builtKey = null;
        TextBuffer3 buf2 = new TextBuffer3();
        sourceKey.writeFingerprint(buf2);
        builtKey = findKey(buf2.getText());
        // An imported key that matches an existing fingerprint updates that entry in place instead
        // of adding a duplicate.
        if (builtKey != null) {
            if (sourceKey.isRevocationKey()) {
                builtKey.addRevocationKey(sourceKey);
            }
            else {
                int keyType = 0;
                if (sourceKey.hasPublicKey()) {
                    keyType |= 1;
                    builtKey.setPublicKey(sourceKey.ensurePublicKey());
                }
                if (sourceKey.hasSecretKey()) {
                    keyType |= 2;
                    builtKey.setSecretKey(sourceKey.getSecretKey());
                }
                builtKey.linkKeys(keyType);
            }
        }
        else {
            // A revocation for a key that is not in the ring is rejected instead of being added.
            if (sourceKey.isRevocationKey()) {
                throw new PgpException(114, "Cannot find the key to revoke.");
            }
            else {
                keys.add(sourceKey);
            }
        }
    }

    private void logMessage(String message) {
        if (listener != null) {
            listener.logInfo(message);
        }
    }

    private void logStatus(String message) {
        if (listener != null) {
            listener.logDebug(message);
        }
    }

    private void notifyKeyUpdate(PgpKey key, boolean withPublicKey, boolean withSecretKey) {
        if (listener != null) {
            listener.logKey(key, withPublicKey, withSecretKey);
        }
    }

    PgpKey findKey(String item) {
        TextBuffer3 strBuffer = new TextBuffer3();

        strBuffer.setText("Trying find key \"");
        strBuffer.append(item);
        strBuffer.append("\"");
        logMessage(strBuffer.getText());

        // This is checked before blank handling, so an empty ring returns null even for "*".
        if ((this.keys == null) || (this.keys.size() <= 0)) {
            return null;
        }

        if (!PgpUtil.isValidName(item)) {
            item = "*";
        }

        TextBuffer3 itemBuffer = new TextBuffer3();
        itemBuffer.setText(item);

        if (itemBuffer.equalsText("*")) { // "*" selects the first key in the keyring.
            return (PgpKey) this.keys.get(0);
        }

        // For each key the key id is tested before the user ids, and the first key that
        // matches wins.
        for (int i = 0; i < this.keys.size(); i++) {
            PgpKey key = (PgpKey) this.keys.get(i);
            if (key.containsUserAttribute(item)) {
                logStatus("Key is found");
                return key;
            }
            else if (key.containsUserId(item)) {
                logStatus("Key is found");
                return key;
            }
        }
        logStatus("Cannot find specified key");

        return null;
    }

    PgpKey getKey(String item) { return findKey(item); }

    @Override
    public String toString() {

        // The shared buffer field is reused, so concurrent calls to toString overwrite each
        // other's output.
        buffer.clear();

        for (int i = 0; i < this.keys.size(); i++) {
            PgpKey key = (PgpKey) this.keys.get(i);
            buffer.append(key.toString());
        }
        return buffer.getText();
    }
}
