/*
 * Describes a GCM cipher with 128-bit block and key defaults and a 96-bit tag length set at
 * construction. Random keys of keySize / 8 bytes and 12-byte nonces come from CryptoUtils2. Each
 * inner transform expands its key seed through AesCipherCore once, at construction. On each
 * transform it prepares GcmEngine with the IV and associated data whenever the engine stage is not
 * 2, then runs the data through it. The encryptor computes a tag after the data and exposes it
 * through getBytes. The decryptor recomputes the tag and compares it with the expected one before
 * it returns any plaintext.
 */
package LanneTro;

public class GcmCipher extends AeadCipherBase {
    public GcmCipher() {
        this.blockSizes = new KeyPairSizeSpec[]{new KeyPairSizeSpec(128, 128, 0)};
        this.keySizes = new KeyPairSizeSpec[]{new KeyPairSizeSpec(128, 256, 8)};
        this.tagSizes = new KeyPairSizeSpec[]{new KeyPairSizeSpec(96, 128, 8)};
        this.keySize = 128;
        this.blockSize = 128;
        this.segmentSize = 128;
        try {
            setTagLength(96);
        } catch (QueryException e) {
        }
    }

    @Override
    public void generateKey() throws QueryException {
        // keySize is in bits, so the default of 128 draws 16 random bytes.
        setKey(CryptoUtils2.randomBytes(this.keySize / 8));
    }

    @Override
    public void generateNonce() throws QueryException {
        setNonce(CryptoUtils2.randomBytes(12));
    }

    @Override
    public ByteArrayValue newEncryptor(byte[] ivSeed, byte[] iv, byte[] ad) throws QueryException {
        return new GcmEncryptor(ivSeed, iv, ad, getTagLength());
    }

    @Override
    public ByteArrayValue newDecryptor(byte[] iv, byte[] ad, byte[] cipher, byte[] tag) throws QueryException {
        return new GcmDecryptor(iv, ad, cipher, tag);
    }

    class GcmDecryptor extends BlockCipherMode3 implements ByteArrayValue {
        private EncoderState state = new EncoderState();
        private byte[] iv = null;
        private byte[] aad = null;
        private byte[] tag = null;

        GcmDecryptor(byte[] seed, byte[] iv, byte[] ad, byte[] tag) throws QueryException {
            super(iv, 16, 16, 1, 1);
            this.started = true;
            this.finished = true;
            this.direct = true;
            this.state.intValues = new int[64];
            this.iv = iv;
            this.aad = ad;
            this.tag = tag;
            // The key schedule is built once here and kept in the state; later init calls change
            // only the IV, associated data and expected tag.
            this.state.count = AesCipherCore.expandKey(seed, this.state.intValues, new int[64]);
        }

        /**
         * The new values take effect only the next time transform sees a stage other than 2 and
         * reinitialises the engine.
         */
        public void init(byte[] iv, byte[] ad, byte[] tag) {
            this.iv = iv;
            this.aad = ad;
            this.tag = tag;
        }

        @Override
        protected void processBlock() throws Exception {
            this.workingBlock = transform(this.workingBlock);
        }

        protected byte[] transform(byte[] data) throws Exception {
            // While the stage is 2 the engine continues from its current state; any other stage
            // resets it and feeds the IV and associated data before the data.
            if (this.state.stage != 2) {
                GcmEngine.init(this.state);
                GcmEngine.setIv(this.state, this.iv);
                GcmEngine.updateAad(this.state, this.aad);
            }
            byte[] newData = new byte[data.length];
            GcmEngine.crypt(this.state, newData, data, false);
            return newData;
        }

        protected byte[] decryptAndVerify(byte[] data, int pos, int len) throws Exception {
            if (pos + len > data.length) {
                throw new Exception("Offset and length combination goes beyond bounds of array.");
            }
            // An empty expected tag is rejected outright, before any decryption work is done.
            if (this.tag.length <= 0) {
                throw new ServiceException("Tag must be specified.");
            }
            // getTagLength is in bits, so with the default of 96 the expected tag must hold at
            // least 12 bytes; a shorter one fails with the same error code as a mismatch.
            if (this.tag.length < getTagLength() / 8) {
                throw new ServiceException(2001, "Failed to decrypt: invalid cipher/tag.");
            }
            byte[] tmp = new byte[len];
            System.arraycopy(data, pos, tmp, 0, len);
            byte[] newData = transform(tmp);
            // The computed tag takes the length of the supplied tag, so a 16-byte expected tag is
            // compared against 16 computed bytes.
            byte[] tag = new byte[this.tag.length];
            GcmEngine.computeTag(this.state, tag);
            // Any differing byte fails the whole decryption; the decrypted bytes are not returned.
            // Every byte is compared, so the time taken does not reveal where they differ.
            if (!java.security.MessageDigest.isEqual(tag, this.tag)) {
                throw new ServiceException(2001, "Failed to decrypt: invalid cipher/tag.");
            }
            return newData;
        }

        @Override
        public byte[] transformAll(byte[] data, int pos, int len) throws Exception {
            return decryptAndVerify(data, pos, len);
        }

        @Override
        public byte[] getBytes() {
            // Returns the expected tag that was given to the constructor, init or setBytes.
            return this.tag;
        }

        @Override
        public void setBytes(byte[] value) {
            this.tag = value;
        }
    }

    class GcmEncryptor extends BlockCipherMode3 implements ByteArrayValue {
        private EncoderState state = new EncoderState();
        private byte[] iv = null;
        private byte[] aad = null;
        private int tagLength = 96;

        GcmEncryptor(byte[] seed, byte[] iv, byte[] ad, int tagLen) throws QueryException {
            super(iv, 16, 16, 1, 1);
            this.started = true;
            this.finished = true;
            this.direct = true;
            this.state.intValues = new int[64];
            this.iv = iv;
            this.aad = ad;
            this.tagLength = tagLen;
            this.state.count = AesCipherCore.expandKey(seed, this.state.intValues, new int[64]);
        }

        public void init(byte[] iv, byte[] ad, int tagLen) {
            this.iv = iv;
            this.aad = ad;
            this.tagLength = tagLen;
        }

        @Override
        protected void processBlock() throws Exception {
            this.workingBlock = transform(this.workingBlock);
        }

        protected byte[] transform(byte[] data) throws Exception {
            if (this.state.stage != 2) {
                GcmEngine.init(this.state);
                GcmEngine.setIv(this.state, this.iv);
                GcmEngine.updateAad(this.state, this.aad);
            }
            byte[] newData = new byte[data.length];
            GcmEngine.crypt(this.state, data, newData, true);
            return newData;
        }

        protected byte[] encryptAndTag(byte[] data, int pos, int len) throws Exception {
            if (pos + len > data.length) {
                throw new Exception("Offset and length combination goes beyond bounds of array.");
            }
            byte[] tmp = new byte[len];
            byte[] newData = new byte[len];
            System.arraycopy(data, pos, newData, 0, len);
            // Only the slice from pos for len bytes is copied and transformed; the input array is
            // left unchanged.
            byte[] newData2 = transform(newData);
            // The tag length is in bits, so 96 yields a 12-byte tag; it is computed only after the
            // data has gone through the engine.
            byte[] tag = new byte[this.tagLength / 8];
            GcmEngine.computeTag(this.state, tag);
            // The tag is kept in the state so getBytes can return it after transformAll.
            this.state.extraBytes = tag;
            return newData2;
        }

        @Override
        public byte[] transformAll(byte[] data, int pos, int len) throws Exception {
            return encryptAndTag(data, pos, len);
        }

        @Override
        public byte[] getBytes() {
            // Holds the tag from the last encryptAndTag call, so read it only after transformAll
            // has run.
            return this.state.extraBytes;
        }

        @Override
        public void setBytes(byte[] value) {
        }
    }
}
