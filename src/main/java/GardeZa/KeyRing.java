/*
 * Keeps an ordered list of PGP keys in memory and moves it to and from key files or byte data.
 * Loading reads either one combined keyring file or, when ArmorUtil.hasKeyFiles says so, separate
 * public and secret files. parseKeyData strips ASCII armor, decodes packets with
 * KeyRing2.readKeyRings, and combineKeys pairs public and secret packets into PgpKey entries by
 * public key id. Imports load keys into a temporary KeyRing or PgpKey and merge them in by
 * fingerprint, and saving writes the public and/or secret packets back out. Progress and key
 * changes go to an optional listener, and every load empties the list first.
 */
package GardeZa;

import java.util.Vector;

/**
 * Stores PGP keys loaded from a key file.
 */
class KeyRing extends MimeBodyBase{
    
    /**
     * Raw Vector holding PgpKey objects in load order; findKey and the '*' selector depend on that
     * order.
     */
    private Vector keys = new Vector();
    /**
     * When null, every log and key-update notification is skipped.
     */
    private AbstractRecordHandler listener = null;
    
    /**
     * Passed straight to KeyRing2.readKeyRings on every parse.
     */
    private boolean enabled = false;             
    
    
    /**
     * Scratch buffer reused by toString, which clears it on each call.
     */
    private ByteBuffer2 buffer = new ByteBuffer2();
    
    /**
     * Create a new KeyRing instance.
     */
    KeyRing()
    {
        clearKeys();
    }
   
    /**
     * Loads all keys from the key file. If there are separate secret and public keys files, load the public keys first.
     */
    public void loadKeyFiles(String keyringFile
    , String publicKeyFile
    , String secretKeyFile) {
        ByteBuffer2 buf = new ByteBuffer2();
        ByteBuffer2 keyBuffer = new ByteBuffer2();
        ByteBuffer2 strBuffer = new ByteBuffer2();
        strBuffer.setText("Starting to load keys from \"");
        strBuffer.append(keyringFile);
        strBuffer.append("\", secret key file name \"");
        strBuffer.append(secretKeyFile);
        strBuffer.append("\", public key file name \"");
        strBuffer.append(publicKeyFile);
        strBuffer.append("\""); 
        logMessage(strBuffer.toText());
        // Clearing first makes each call replace the ring rather than add to it.
        clearKeys();
        // With separate files, the public keys are parsed before the secret ones; a path that does
        // not exist or names a directory is only logged, never an error.
        if (ArmorUtil.hasKeyFiles(keyringFile,publicKeyFile,secretKeyFile)) {
            ArmorUtil.loadKeyFile(keyringFile, publicKeyFile, buf);
            
            if ((!ArmorUtil.exists(buf.toText())) || ArmorUtil.isDirectory(buf.toText())) {
                strBuffer.setText("Public keys file \"");
                strBuffer.append(buf.toText());
                strBuffer.append("\" not existed");
                logMessage(strBuffer.toText());
            }
            else {
                strBuffer.setText("Starting to load all public keys from \"");
                strBuffer.append(buf.toText());
                strBuffer.append("\"");
                logMessage(strBuffer.toText());
                ArmorUtil.readFile(buf.toText(), keyBuffer);
                parseKeyData(keyBuffer);
            }
            
            ArmorUtil.loadKeyFile(keyringFile, secretKeyFile, buf);
            
            if ((!ArmorUtil.exists(buf.toText())) || ArmorUtil.isDirectory(buf.toText())) {
                strBuffer.setText("Secret keys file \"");
                strBuffer.append(buf.toText());
                strBuffer.append("\" not existed");
                logMessage(strBuffer.toText());
            }
            else {
                strBuffer.setText("Starting to load all secret keys from \"");
                strBuffer.append(buf.toText());
                strBuffer.append("\"");
                logMessage(strBuffer.toText());
                ArmorUtil.readFile(buf.toText(), keyBuffer);
                parseKeyData(keyBuffer);           
            }
        }
        else {
            // Otherwise the single keyring file holds both kinds of keys and is parsed in one
            // pass.
            ArmorUtil.readFile(keyringFile, keyBuffer);
            parseKeyData(keyBuffer);           
        }
        // An empty result is reported to the listener but does not throw.
        if (keys.size() <= 0) {
            logStatus("No key found in keyring");
        }    
    }
    
    /**
     * Load all keys from the given key data.
     */
    public void loadKeyData(byte[] passport
    , int passportLength) {
        ByteBuffer2 buffer2 = new ByteBuffer2();
        
        logMessage("Starting to load keys from data");
        clearKeys();
        // Only the first passportLength bytes of the array are used.
        buffer2.setBytes(passport, passportLength);
        parseKeyData(buffer2);
    }
    
    /**
     * Returns the list itself, so changes made by the caller alter the ring.
     */
    public Vector getKeys() {
        return keys;    
    }
    
    public void setListener (AbstractRecordHandler listener) {
        this.listener = listener;
    }
    
    /**
     * Returns the flag passed to the key ring decoder.
     */
    public boolean getEnabled() {
        return this.enabled;
    }
    
    /**
     * Sets the flag passed to the key ring decoder.
     */
    public void setEnabled(boolean value) {
        this.enabled = value;
    }
    
    /**
     * Check whether there are enough key files.
     */ 
    public void checkKeyringFiles(String keyringFile 
        , String publicKeyFile
        , String secretKeyFile) throws CodedException2 {
        // buf receives each resolved key file path in turn, while buf2 builds the log text.
        ByteBuffer2 buf = new ByteBuffer2();
        ByteBuffer2 buf2 = new ByteBuffer2();
        boolean pubKeysNotExisted = false;
        boolean secKeysNotExisted = false;
                    
        buf2.setText("Starting to check keyring file \"");
        buf2.append(keyringFile);
        buf2.append("\", secret key file name \"");
        buf2.append(secretKeyFile);
        buf2.append("\", public key file name \"");
        buf2.append(publicKeyFile);
        buf2.append("\"");
        logMessage(buf2.toText());
        
        // With separate files each path must exist and not be a directory; in the single-file
        // branch only existence is checked.
        if (ArmorUtil.hasKeyFiles(keyringFile,publicKeyFile,secretKeyFile)) {
            ArmorUtil.loadKeyFile(keyringFile, publicKeyFile, buf);
            pubKeysNotExisted = (!ArmorUtil.exists(buf.toText())) 
                                || ArmorUtil.isDirectory(buf.toText());      
            buf2.setText("Public keys file \"");
            buf2.append(buf.toText());
            buf2.append("\" ");
            buf2.append(pubKeysNotExisted ? "not existed" : "OK");
            logStatus(buf2.toText());

            ArmorUtil.loadKeyFile(keyringFile, secretKeyFile, buf);
            buf2.setText("Secret keys file \"");
            buf2.append(buf.toText());
            secKeysNotExisted = (!ArmorUtil.exists(buf.toText())) 
                                || ArmorUtil.isDirectory(buf.toText());                
            buf2.setText("Secret keys file \"");
            buf2.append(buf.toText());
            buf2.append("\" ");
            buf2.append(secKeysNotExisted ? "not existed" : "OK");
            logStatus(buf2.toText());
        }
        else {         
            if (!ArmorUtil.exists(keyringFile)) {
                pubKeysNotExisted = true;
                secKeysNotExisted = true;
            }
        }
        // Error 115 is thrown only when neither kind of key file is usable; one missing file is
        // just reported.
        if (pubKeysNotExisted && secKeysNotExisted) {
            throw new CodedException2(115
                , "Invalid Keyring file path");
        }
    }
    
    /**
     * Save the keyring into a new key file as a keyring.
     */ 
    public void saveKeyring(String keyringFile
        , String publicKeyFile
        , String secretKeyFile) throws CodedException2 {
        ByteBuffer2 strBuffer = new ByteBuffer2();
                    
        strBuffer.setText("Starting to save current keyring to \"");
        strBuffer.append(keyringFile);
        strBuffer.append("\"");
        logMessage(strBuffer.toText());
        
        try {
            // Type codes 1, 2 and 3 are bit flags for public, secret and both, read by
            // collectKeyPackets.
            if (ArmorUtil.hasKeyFiles(keyringFile, publicKeyFile, secretKeyFile)) {
                ByteBuffer2 buffer2 = new ByteBuffer2();
                            
                ArmorUtil.loadKeyFile(keyringFile, publicKeyFile, buffer2);
                saveKeysToFile(buffer2.toText(), 1);   
                ArmorUtil.loadKeyFile(keyringFile, secretKeyFile, buffer2);
                saveKeysToFile(buffer2.toText(), 2);
            }
            else {
                saveKeysToFile(keyringFile, 3);       
            }
            logMessage("Finished saving current keyring");
        }
        catch (java.io.IOException ex) {
            // I/O failures are rewrapped as error 116 carrying the original message.
            throw new CodedException2(116, "Save keyring error: " + CodedException2.messageOf(ex));
        }
    }
    
    /**
     * Import PGP keys from a key file. 
     * If the flag is set and KeyId is empty or '*', the function imports all keys from the key file.
     */ 
    public void importKeyFile(String source
        , String publicKeyFile
        , String secretKeyFile
        , ByteBuffer2 keyId
        , boolean loadOnlyPublic) throws CodedException2 {
        ByteBuffer2 strBuffer = new ByteBuffer2();  
                    
        strBuffer.setText("Starting to import key \"");
        strBuffer.append(keyId.toText());
        strBuffer.append("\" from file \"");
        strBuffer.append(source);
        strBuffer.append("\", secret key file name \"");
        strBuffer.append(secretKeyFile);
        strBuffer.append("\", public key file name \"");
        strBuffer.append(publicKeyFile);
        strBuffer.append("\"");  
        logMessage(strBuffer.toText());
        // An empty or '*' key id with the flag set imports every key from the source through a
        // temporary KeyRing; any other id loads only the matching key through PgpKey.loadKeyRings.
        if (loadOnlyPublic && ((keyId.length() == 0) || keyId.matches("*"))) {
            KeyRing copyKeyRing = new KeyRing();
            Vector vector2 = null;
            PgpKey copyKey = null;
            
            // checkKeyringFiles throws before anything is loaded if neither key file is usable.
            copyKeyRing.checkKeyringFiles(source
                , publicKeyFile
                , secretKeyFile);
            copyKeyRing.loadKeyFiles(source
                , publicKeyFile
                , secretKeyFile);
            vector2 = copyKeyRing.getKeys();
            for (int i = 0; i< vector2.size(); i++) {
                copyKey = (PgpKey) vector2.get(i);
                // keyId also serves as output here: it is cleared and filled with the owner text
                // of the key being merged, and this test is made again against that rewritten
                // value.
                if (loadOnlyPublic && ((keyId.length() == 0) || (keyId.matches("*")))) {
                    keyId.clear();             
                    copyKey.writeOwner(keyId);
                }
                mergeKey(copyKey, keyId);
            }
        }
        else {
            PgpKey copyKey = new PgpKey();              
            
            copyKey.loadKeyRings(source
                , publicKeyFile
                , secretKeyFile
                , keyId.toText());
            mergeKey(copyKey, keyId);            
        }
        logMessage("Finished key importing");
    }
    
    /**
     * Import a PGP key from key data. 
     * If the flag is set and KeyId is empty or '*', the function imports all keys from the data.
     */ 
    public void importKeyBytes(byte[] obj
        , int objLength
        , ByteBuffer2 keyId
        , boolean selectAllKeys) throws CodedException2 {
        ByteBuffer2 strBuffer = new ByteBuffer2();  
                    
        strBuffer.setText("Starting to import key \"");
        strBuffer.append(keyId.toText());
        strBuffer.append("\" from data (length = ");
        strBuffer.appendInt(objLength);
        strBuffer.append(")");
        logMessage(strBuffer.toText());
        
        // Same selection as importKeyFile, but the keys come from the given bytes instead of
        // files.
        if (selectAllKeys && ((keyId.length() == 0) || keyId.matches("*"))) {
            KeyRing copyKeyRing = new KeyRing();
            Vector vector2 = null;
            PgpKey copyKey = null;
                                      
            copyKeyRing.loadKeyData(obj, objLength);
            vector2 = copyKeyRing.getKeys();
            for (int i = 0; i< vector2.size(); i++) {
                copyKey = (PgpKey) vector2.get(i);
                if (selectAllKeys && ((keyId.length() == 0) 
                    || (keyId.matches("*")))) {
                    keyId.clear();             
                    copyKey.writeOwner(keyId);
                }
                mergeKey(copyKey, keyId);
            }
        }
        else {
            PgpKey copyKey = new PgpKey();              
            copyKey.loadKeyRingBytes(obj, objLength, keyId.toText());
            mergeKey(copyKey, keyId);
        }
        logMessage("Finished key importing");
    }
    
    /**
     * Delete a key from the keyring.
     */ 
    public void deleteKey(String item) {
        ByteBuffer2 strBuffer = new ByteBuffer2();
                    
        strBuffer.setText("Starting to delete key \"");
        strBuffer.append(item);
        strBuffer.append("\"");
        logMessage(strBuffer.toText());       
        // findKey treats a blank item or '*' as the first key, so such a call deletes that key.
        PgpKey newKey = findKey(item);      
        
        // Error 114 signals that no key matched.
        if (newKey == null) { 
            throw new CodedException2(114, ArmorUtil.errorMessageOf(114));
        }
        // The listener sees the key, with both halves flagged, before it leaves the list.
        notifyKeyUpdate(newKey, true, true); 
        keys.remove(newKey);
        logMessage("The key is deleted");
    }
    
    /**
     * Create a new key pair.
     */ 
    public PgpKey createKey(String userId
        , String password
        , int bits
        , int subKeyBits
        , int keyFlag
        , String hashAlgorithm
        , String cipherAlgorithm
        , String keyAlgorithm
        , int expire) {
        boolean rsaLegacy = false;
        ByteBuffer2 strBuffer = new ByteBuffer2();        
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
        strBuffer.appendInt(bits);
        strBuffer.append(", Validity Time: ");
        strBuffer.appendInt(expire);
        strBuffer.append(" sec");
            
        logStatus(strBuffer.toText());           
        // Checks run in a fixed order and the first failure throws: user id (121), password (122),
        // signing flag (124), hash (126), symmetric algorithm (125), then public key algorithm
        // (109).
        if (!ArmorUtil.isValidUserId(userId)) {
            throw new CodedException2(121
            , ArmorUtil.errorMessageOf(121));
        }
        if (ArmorUtil.isBlank(password)) {
            throw new CodedException2(122
            , ArmorUtil.errorMessageOf(122));
        }
        // Bit 0x02 must be set, so a flag of 0x03 passes and 0x01 throws.
        if ((keyFlag & 2) == 0) {
            throw new CodedException2(124
                , "Key must support signing. KeyUsage flag must include 0x02.");
        }
        if (!ArmorUtil.containsId(SupportedAlgorithms.HASH_IDS, 7, ArmorUtil.hashIdOf(hashAlgorithm))) {
            strBuffer.setText("Unsupported hash: ");
            strBuffer.append(hashAlgorithm);
            strBuffer.append(".");
            throw new CodedException2(126
            , strBuffer.toText());
        }
        if (!ArmorUtil.containsId(SupportedAlgorithms.SYMMETRIC_IDS, 8, ArmorUtil.symmetricIdOf(cipherAlgorithm))) {
            strBuffer.setText("Unsupported symmetric algorithm: ");
            strBuffer.append(cipherAlgorithm);
            strBuffer.append(".");
            throw new CodedException2(125
            , strBuffer.toText());
        }
        // The name is upper-cased only in the buffer, so 'rsa-legacy' in any case becomes RSA with
        // the legacy flag, while other names go to the lookup as given.
        strBuffer.setText(keyAlgorithm);
        strBuffer.toUpperCase();
        
        if (strBuffer.matches("RSA-LEGACY")) {
            keyAlgorithm = "RSA";
            rsaLegacy = true;
        }
                
        if (!ArmorUtil.containsId(SupportedAlgorithms.PUBLIC_KEY_IDS, 3, ArmorUtil.publicKeyIdOf(keyAlgorithm))) {
            strBuffer.setText("Unsupported public key algorithm: ");
            strBuffer.append(keyAlgorithm);
            strBuffer.append(".");
            throw new CodedException2(109
            , strBuffer.toText());
        }
        
        try {
            PgpKey newKey = PgpKey.create(userId
                , password
                , keyFlag
                , ArmorUtil.hashIdOf(hashAlgorithm)
                , ArmorUtil.symmetricIdOf(cipherAlgorithm)
                , ArmorUtil.publicKeyIdOf(keyAlgorithm)
                , bits
                , subKeyBits
                , expire
                , rsaLegacy);
            
            logMessage("The key is created");
            // The listener is told before the key is added, and the new key goes to the end of the
            // list.
            notifyKeyUpdate(newKey, true, true); 
            keys.add(newKey);
            return newKey;
        }
        catch (CryptoException ex) {
            // Key generation failures are rethrown with code 124, and the original exception is
            // passed along.
            throw new CodedException2(ex, 124, "Cannot create key.");
        }
    }
    
    public void clearKeys() {
        keys.clear();    
    }
        
    private void saveKeysToFile(String keyringFile, int keyType) throws java.io.IOException {
        // Packets are collected before the file is opened; the file is then overwritten with the
        // encoded bytes, and an error while closing it is ignored.
        ByteBuffer2 buffer2 = new ByteBuffer2();
        ByteBuffer2 strBuffer = new ByteBuffer2();
        
        strBuffer.setText("Starting to save all ");
        strBuffer.append(keyType == 1 ? "public" : keyType == 2 ? "secret" : "public and secret");
        strBuffer.append(" keys to \"");
        strBuffer.append(keyringFile);
        strBuffer.append("\"");
        
        logMessage(strBuffer.toText());
        collectKeyPackets(keyType, buffer2);
        java.io.FileOutputStream fw = null;
        
        try {
            fw = new java.io.FileOutputStream(keyringFile);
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
    
    private void collectKeyPackets(int keyType, ByteBuffer2 buffer2) {        
        PgpKey newKey = null;
        Vector keyPackets = new Vector(); 
        ByteBuffer2 strBuffer = new ByteBuffer2();
        
        for (int i = 0; i < keys.size(); i++) {
            newKey = (PgpKey) keys.get(i);
            strBuffer.setText("Saving key: ");
            newKey.writeOwner(strBuffer);
            logMessage(strBuffer.toText());
            // With type 3 each key contributes its public packet and then its secret one. The
            // listener is notified for each requested half even when the key lacks it, but only
            // halves the key has are written.
            if ((keyType & 1) != 0) {
                notifyKeyUpdate(newKey, true, false);
                if (newKey.hasPublicKey()) {
                    keyPackets.add(newKey.getOrCreatePublicKey());
                }
            }
            if ((keyType & 2) != 0) {
                notifyKeyUpdate(newKey, false, true);
                if (newKey.hasSecretKey()) {
                    keyPackets.add(newKey.getSecretKeyRing());
                }
            }
        }
        // All collected packets are encoded together into buffer2 in one call.
        KeyRing2.encodeKeys(keyPackets, buffer2); 
    }
    
    private void parseKeyData(ByteBuffer2 synthesizedData) {
        // Null or empty input returns silently and leaves the list untouched.
        if ((synthesizedData == null) || (synthesizedData.length() <= 0)) {
            return;
        }
        
        // Armor is detected from the first byte only. The loop ends only once parseArmor has
        // consumed all input, and the payloads of successive armored blocks are concatenated and
        // replace the input before packet decoding.
        if (ArmorUtil.isArmored(synthesizedData.getBytes()[0])) {
            logStatus("Key file is ASCII armored, starting to decode");
            ArmorDecoder armor = new ArmorDecoder();
            ByteBuffer2 buffer2 = new ByteBuffer2();
            
            while (synthesizedData.length() > 0) {
                armor.parseArmor(synthesizedData, true);
                buffer2.appendBytes(armor.getPayload(), armor.getPayloadLength());                
            }
            synthesizedData.assignFrom(buffer2);
        }
        Vector keyPackets = new Vector();
        
        logStatus("Starting to decode PGP keys");
        StringList errors = new StringList();        
        KeyRing2.readKeyRings(synthesizedData.getBytes(), synthesizedData.length(), keyPackets, enabled, errors);                
        
        // Decode errors do not stop loading; each one goes to the listener as code 117, or is
        // dropped when there is no listener.
        if (listener != null && errors.size() > 0) {
            for (int i = 0; i < errors.size(); i++) {
                listener.reportCode(117, errors.get(i));
            }            
        }
        logStatus("Starting to combine public and secret keys");
        combineKeys(keyPackets);
    }
    
    private void combineKeys(Vector keyPackets) {
        if ((keyPackets == null) || (keyPackets.size() <= 0)) {
            return;    
        }        
        KeyRing2 keyPacket = null;
        PgpKey newKey = null;
        ByteBuffer2 buf = new ByteBuffer2();
        
        for (int i = 0; i < keyPackets.size(); i++) {
            keyPacket = (KeyRing2) keyPackets.get(i);
            newKey = null;
            // A revocation-only packet always becomes a new entry of its own, stored as its public
            // part.
            if (keyPacket.isRevocationOnly()) {
                logStatus("Found a revocation certification");
                newKey = new PgpKey();
                keys.add(newKey);
                newKey.setPublicKey(keyPacket);
            }
            else {
                // Other packets are matched by public key id, so the public and secret packets of
                // one key end up in the same PgpKey whatever their order. A blank id is turned
                // into '*' by findKey and joins the first key.
                buf.clear();
                keyPacket.writePublicKeyId(buf);
                newKey = findKey(buf.toText());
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
    
    private void mergeKey(PgpKey sourceKey, ByteBuffer2 fingerprint) {
        PgpKey builtKey = null;
        ByteBuffer2 buf2 = new ByteBuffer2();
        // Lookup is by the source key's own fingerprint.
        sourceKey.writeFingerprint(buf2);
        builtKey = findKey(buf2.toText());
        if (builtKey != null) {                
            // A revoked source on a known key calls removeRevocation; otherwise the halves it
            // carries replace the stored ones and linkKeys gets bit 1 for public and 2 for secret,
            // so 3 when both are present.
            if (sourceKey.isRevoked()) {
                builtKey.removeRevocation(sourceKey);
            }
            else {
                int keyType = 0;
                if (sourceKey.hasPublicKey()) {
                    keyType |= 1;
                    builtKey.setPublicKey(sourceKey.getOrCreatePublicKey());
                }
                if (sourceKey.hasSecretKey()) {
                    keyType |= 2;
                    builtKey.setSecretKey(sourceKey.getSecretKeyRing());
                }
                builtKey.linkKeys(keyType);
            }
        } 
        else {
            // A revoked key with no match throws 114; any other unknown key is added as the same
            // object, not a copy.
            if (sourceKey.isRevoked()) {
                throw new CodedException2(114, "Cannot find the key to revoke.");
            } 
            else {
                keys.add(sourceKey);            
            }
        }
    }
    
    /**
     * Detailed progress goes to onClose, milestones to onEnd and key changes to onResult; each
     * helper does nothing without a listener.
     */
    private void logMessage(String message) {
        if (listener != null) {
            listener.onClose(message);
        }
    }

    private void logStatus(String message) {
        if (listener != null) {
            listener.onEnd(message);
        }
    }
    
    private void notifyKeyUpdate(PgpKey key, boolean withPublicKey, boolean withSecretKey) {
        if (listener != null) {
            listener.onResult(key, withPublicKey, withSecretKey);
        }
    }
    
    PgpKey findKey(String item) {
        ByteBuffer2 strBuffer = new ByteBuffer2();

        strBuffer.setText("Trying find key \"");
        strBuffer.append(item);
        strBuffer.append("\"");
        logMessage(strBuffer.toText());

        // An empty ring yields null before the blank check, so even '*' finds nothing then.
        if ((this.keys == null) || (this.keys.size() <= 0)) {
            return null;
        }

        if (ArmorUtil.isBlank(item)) {
            item = "*";
        }

        ByteBuffer2 itemBuffer = new ByteBuffer2();
        itemBuffer.setText(item);

        if (itemBuffer.matches("*")) { // "*" selects the first key in the keyring.
            return (PgpKey) this.keys.get(0);
        }

        // Keys are tried in list order, first against their signing key id, then their key id; the
        // first match wins.
        for (int i = 0; i < this.keys.size(); i++) { 
            PgpKey key = (PgpKey) this.keys.get(i);
            if (key.hasSigningKeyId(item)) {
                logStatus("Key is found");
                return key;
            } 
            else if (key.hasKeyId(item)) {
                logStatus("Key is found");
                return key;
            }
        }
        logStatus("Cannot find specified key");

        return null;
    }
    
    @Override
    public String toString() {

        // Concatenates each key's text with no separator.
        buffer.clear();

        for (int i = 0; i < this.keys.size(); i++) {
            PgpKey key = (PgpKey) this.keys.get(i);
            buffer.append(key.toString());
        }
        return buffer.toText();
    }
}
