/*
 * Encodes and decodes a structure under tag 48: a version, then length, key, compress, encrypt and
 * trailer fields, where compress (160) and encrypt (161) are optional. Decoding reads the fields
 * in order and returns the current index as soon as a required field is incomplete, or when the
 * input ends before an optional tag can be peeked. The two seen flags make each presence decision
 * only once.
 */
package GardeZa;

class SignaturePacket extends ByteFilter2 {
    ValueDecoder versionField = new ValueDecoder();
    DigestAlgorithmSet2 lengthField = new DigestAlgorithmSet2();
    ValueParser keyField = new ValueParser();
    ExtendedCertificates compressField = new ExtendedCertificates();
    AsyncFlushTask encryptField = new AsyncFlushTask();
    SignerInfosSet trailerField = new SignerInfosSet();
	private boolean compressSeen = false;
    private boolean encryptSeen = false;

    public SignaturePacket() {
        this.tag = 48;
        this.compressField.tag = 160;
        // The encrypt field starts absent, so encode omits it until it is marked present.
        this.encryptField.setPresent(false);
    }

    public SignaturePacket(ByteSink3 certificate) {
        // Only the key field depends on the argument. Everything else matches the no-argument
        // constructor.
        this.keyField = new ValueParser(certificate);
        this.tag = 48;
        this.compressField.tag = 160;
        this.encryptField.setPresent(false);
    }

    @Override
    public void encode(ByteWriter3 ber) throws CodedException2 {
        ByteWriter3 ber2 = new ByteWriter3();
        // Version is forced to 1 on every encode, overwriting any decoded value.
        this.versionField.value = 1;
        this.versionField.encode(ber2);
        this.lengthField.encode(ber2);
        this.keyField.encode(ber2);

        if (this.compressField.isPresent()) {
            // Tags 160 and 161 are reapplied before writing, matching the values the read flags
            // peek for.
            this.compressField.setTag(160);
            this.compressField.encode(ber2);
        }

        if (this.encryptField.isPresent()) {
            this.encryptField.setTag(161);
            this.encryptField.encode(ber2);
        }

        this.trailerField.encode(ber2);
        ber2.setTagOverride(this.tag);
        ber.writeEncoded(ber2.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] bytes, int idx) {
        idx = this.versionField.decodeFrom(bytes, idx);
        if (!this.versionField.decoded) {
            return idx;
        }
        
        idx = this.lengthField.decodeFrom(bytes, idx);
        if (!this.lengthField.decoded) {
            return idx;
        }
        
        idx = this.keyField.decodeFrom(bytes, idx);
        if (!this.keyField.decoded) {
            return idx;
        }
        
        // If the key field ends exactly at the input end, decoding stops here without deciding
        // presence, so the flag stays unset for a later call.
        if (!this.compressSeen) {
        	if (idx < bytes.length) {
        		readCompressFlag(bytes, idx);
        	} else {
        		return idx;
        	}
        }
        
        if (this.compressField.isPresent()) {
            idx = this.compressField.decodeFrom(bytes, idx);
        }
        
        if (!this.encryptSeen) {
        	if (idx < bytes.length) {
        		readEncryptFlag(bytes, idx);
        	} else {
        		return idx;
        	}
        }
        
        if (this.encryptField.isPresent()) {
            idx = this.encryptField.decodeFrom(bytes, idx);
        }
        
        idx = this.trailerField.decodeFrom(bytes, idx);
        if (!this.trailerField.decoded) {
            return idx;
        }
        
       return finishDecode(bytes, idx);
    }

    private void readCompressFlag(byte[] bytes, int idx) {
        if (peekTag(bytes, idx) == 160) {
            this.compressField.setPresent(true);
        } else {
            this.compressField.setPresent(false);
        }

        this.compressSeen = true;
    }

    private void readEncryptFlag(byte[] bytes, int idx) {
        if (peekTag(bytes, idx) == 161) {
            this.encryptField.setPresent(true);
        } else {
            this.encryptField.setPresent(false);
        }

        this.encryptSeen = true;
    }
}
