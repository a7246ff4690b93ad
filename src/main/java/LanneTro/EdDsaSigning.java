package LanneTro;

/**
 * Static EdDSA helpers for Ed25519 (32-byte keys, 64-byte signatures) and Ed448 (57-byte keys,
 * 114-byte signatures). Every entry point checks buffer lengths first and throws CryptoException
 * on a mismatch, before any hashing.
 */
class EdDsaSigning {

    /**
     * Domain prefixes for the context and pre-hash variants
     */
    private static final byte dom25519Pure[] = new byte[] {
            (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'2', (byte)'5', (byte)'5',
            (byte)'1', (byte)'9', (byte)' ', (byte)'n', (byte)'o', (byte)' ', (byte)'E', (byte)'d',
            (byte)'2', (byte)'5', (byte)'5', (byte)'1', (byte)'9', (byte)' ', (byte)'c', (byte)'o',
            (byte)'l', (byte)'l', (byte)'i', (byte)'s', (byte)'i', (byte)'o', (byte)'n', (byte)'s',
            (byte)0
    };

    /**
     * The pre-hash prefix differs from the pure one only in its last byte (1 instead of 0). This
     * keeps a pre-hashed signature from being accepted under the context variant, and the reverse.
     */
    private static final byte dom25519Ph[] = new byte[] {
            (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'2', (byte)'5', (byte)'5',
            (byte)'1', (byte)'9', (byte)' ', (byte)'n', (byte)'o', (byte)' ', (byte)'E', (byte)'d',
            (byte)'2', (byte)'5', (byte)'5', (byte)'1', (byte)'9', (byte)' ', (byte)'c', (byte)'o',
            (byte)'l', (byte)'l', (byte)'i', (byte)'s', (byte)'i', (byte)'o', (byte)'n', (byte)'s',
            (byte)1
    };

    /**
     * The Ed448 prefixes follow the same rule: a trailing 0 marks the pure or context form, and a
     * trailing 1 marks the pre-hash form.
     */
    private static final byte dom448Pure[] = new byte[] {
            (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'4', (byte)'4', (byte)'8', (byte)0
    };

    private static final byte dom448Ph[] = new byte[] {
            (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'4', (byte)'4', (byte)'8', (byte)1
    };

    /**
     * These labels are never read in the code shown here.
     */
    private static final byte derivePkLabel[] = new byte[] {
            (byte)'d', (byte)'e', (byte)'r', (byte)'i', (byte)'v', (byte)'e', (byte)'p', (byte)'k'
    };

    private static final byte signOnceLabel[] = new byte[] {
            (byte)'s', (byte)'i', (byte)'g', (byte)'n', (byte)'o', (byte)'n', (byte)'c', (byte)'e'
    };

    /**
     * Generate an EdDSA signature for a message using an Ed25519 key pair.
     * <p>
     * @param message Message to sign
     * @param moff Offset of message to sign
     * @param mlen Length of message to sign
     * @param publicKey Public key to associate with signature
     * @param privateKey Private key to sign message
     * @param signature Signature produced from message
     * @throws CryptoException on parameter error
     */
    public static void sign25519(byte[] message, int moff, int mlen, byte[] publicKey, byte[] privateKey,
        byte[] signature) throws CryptoException3 {

        // The length checks come first, so a wrong-sized key fails before the digest reads past or
        // short of the expected 32 bytes.
        if (privateKey.length != 32 ||
            publicKey.length != 32) {
            throw new CryptoException3("Bad key parameter length");
        }

        // Only a lower bound is checked. A longer buffer is accepted, and just bytes 0 to 63 are
        // written: R at 0 to 31 and S at 32 to 63.
        if (signature.length < 64) {
            throw new CryptoException3("Bad signature parameter length");
        }

        Ed25519Point tmpP = new Ed25519Point();
        // SHA-512 produces 64 bytes. The low 32 bytes become the secret scalar, and the high 32
        // bytes (the prefix) feed the nonce hash.
        DigestBase digest = ArrayUtils.createHashDigest("SHA512");

        /* Hash the key, and extract bits to form a scalar */
        byte[] s = digest.digestRange(privateKey, 0, privateKey.length);

        // Clearing the low 3 bits makes the scalar a multiple of the cofactor 8. Clearing bit 255
        // and setting bit 254 fixes the top bit position. For example, a first byte of 0xFF
        // becomes 0xF8.
        s[0] &= (byte)0xF8;
        s[31] = (byte)((s[31] & 0x7F) | 0x40);

        /* Calculate the hash of private scalar and message, and
         * "key blind" it to produce a nonce */
        digest.reset();

        // Only the upper half of the key hash (offset 32, 32 bytes) is hashed with the message.
        // Because the nonce depends on both the key and the message, a repeated message gives the
        // same nonce rather than a fresh random one.
        digest.transformInto(s, 32, 32, s, 32);
        digest.transform(message, moff, mlen);

        // The 64-byte digest is reduced modulo the group order to a 32-byte scalar before it is
        // used for point multiplication.
        byte[] nonce = ArrayUtils.getDigest(digest);
        EdArithmetic.reduceScalar(nonce);

        /* Calculate the signature r point */
        EdArithmetic.scalarMultBase(tmpP, nonce);
        // The encoded R point fills signature[0..31]. It must be written before the next hash,
        // because that hash reads it back from the same buffer.
        EdArithmetic.encodePoint(signature, tmpP);

        /* Hash the r point, public key and message */
        digest.reset();

        // The order R, then A, then message is part of the signature definition. Changing it
        // produces signatures that no standard verifier accepts.
        digest.transformInto(signature, 0, 32, signature, 0);
        digest.transformInto(publicKey, 0, 32, publicKey, 0);
        digest.transform(message, moff, mlen);

        // The challenge scalar t is reduced in the same way as the nonce, before it is combined.
        byte[] t = ArrayUtils.getDigest(digest);
        EdArithmetic.reduceScalar(t);

        /* Compute final Ed25519 signature */
        EdArithmetic.writeSignatureScalar(signature, 32, t, s, nonce);
    }

    /**
     * Generate an Ed25519ctx signature for a message using an Ed25519 key pair.
     * <p>
     * @param message Message to sign
     * @param moff Offset of message to sign
     * @param mlen Length of message to sign
     * @param context Context to associate with signature, 1 to 255 bytes
     * @param publicKey Public key to associate with signature
     * @param privateKey Private key to sign message
     * @param signature Signature produced from message
     * @throws CryptoException on parameter error
     */
    public static void sign25519(byte[] message, int moff, int mlen, byte[] context, byte[] publicKey, byte[] privateKey,
        byte[] signature) throws CryptoException3 {

        // This variant requires a non-empty context. An empty context is rejected, so the plain
        // overload must be used when no context is wanted.
        if (privateKey.length != 32 ||
            publicKey.length != 32) {
            throw new CryptoException3("Bad key parameter length");
        }

        // The context length must fit in the single length byte that follows the domain prefix, so
        // the limit is 255.
        if (context.length == 0 || context.length > 255) {
            throw new CryptoException3("Bad context parameter length");
        }

        if (signature.length < 64) {
            throw new CryptoException3("Bad signature parameter length");
        }

        Ed25519Point tmpP = new Ed25519Point();
        DigestBase digest = ArrayUtils.createHashDigest("SHA512");

        /* Hash the key, and extract bits to form a scalar */
        byte[] s = digest.digest(privateKey);

        s[0] &= (byte)0xF8;
        s[31] = (byte)((s[31] & 0x7F) | 0x40);

        /* Calculate the hash of private scalar and message, and
         * "key blind" it to produce a nonce */
        digest.reset();

        // Ed25519ctx hashes the prefix, then the length byte, then the context, ahead of the usual
        // inputs, both for the nonce and for the challenge.
        digest.transformInto(dom25519Pure, 0, dom25519Pure.length, dom25519Pure, 0);

        // The same ctx bytes are reused in both hashes below, so both must cover identical domain
        // data.
        byte[] ctx = ByteUtil.domainPrefix(context.length);

        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);
        digest.transformInto(s, 32, 32, s, 32);
        digest.transform(message, moff, mlen);

        byte[] nonce = ArrayUtils.getDigest(digest);
        EdArithmetic.reduceScalar(nonce);

        /* Calculate the signature r point */
        EdArithmetic.scalarMultBase(tmpP, nonce);

        EdArithmetic.encodePoint(signature, tmpP);

        /* Hash the r point, public key and message */
        digest.reset();

        // The challenge hash repeats the same domain prefix and context before R, A and the
        // message. The verifier must hash them in this same order.
        digest.transformInto(dom25519Pure, 0, dom25519Pure.length, dom25519Pure, 0);
        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);
        digest.transformInto(signature, 0, 32, signature, 0);
        digest.transformInto(publicKey, 0, 32, publicKey, 0);
        digest.transform(message, moff, mlen);

        byte[] t = ArrayUtils.getDigest(digest);
        EdArithmetic.reduceScalar(t);

        /* Compute final Ed25519ctx signature */
        EdArithmetic.writeSignatureScalar(signature, 32, t, s, nonce);
    }

    /**
     * Generate an Ed25519ph signature for a message using an Ed25519 key pair.
     * <p>
     * @param message Message to sign
     * @param moff Offset of message to sign
     * @param mlen Length of message to sign
     * @param prehashed True if provided message is pre-hashed
     * @param context Optional context to associate with signature, 255 bytes or less
     * @param publicKey Public key to associate with signature
     * @param privateKey Private key to sign message
     * @param signature Signature produced from message
     * @throws CryptoException on parameter error
     */
    public static void sign25519(byte[] message, int moff, int mlen, Boolean prehashed, byte[] context,
        byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 {

        if (privateKey.length != 32 ||
            publicKey.length != 32) {
            throw new CryptoException3("Bad key parameter length");
        }

        // In the pre-hash form an empty context is allowed; only lengths above 255 are rejected.
        if (context.length > 255) {
            throw new CryptoException3("Bad context parameter length");
        }

        if (signature.length < 64) {
            throw new CryptoException3("Bad signature parameter length");
        }

        Ed25519Point tmpP = new Ed25519Point();
        DigestBase digest = ArrayUtils.createHashDigest("SHA512");

        byte[] h;

        // A pre-hashed input must already be exactly a 64-byte SHA-512 value. Any other length is
        // rejected rather than hashed again.
        if (prehashed) {
            if (mlen != 64) {
                throw new CryptoException3("Bad message hash length");
            }

            // The hash is copied, so later changes to the caller's message buffer do not affect
            // the signature.
            h = new byte[mlen];
            System.arraycopy(message, moff, h, 0, mlen);
        } else {
            h = digest.digestRange(message, moff, mlen);
            // The reset is needed here because the same digest object is reused next to hash the
            // private key.
            digest.reset();
        }

        /* Hash the key, and extract bits to form a scalar */
        byte[] s = digest.digestRange(privateKey, 0, privateKey.length);

        s[0] &= (byte)0xF8;
        s[31] = (byte)((s[31] & 0x7F) | 0x40);

        /* Calculate the hash of private scalar, and
         * "key blind" it with hashed message to produce a nonce */
        digest.reset();

        // This uses the Ph prefix, whose trailing byte is 1, and hashes the 64-byte message hash h
        // in place of the raw message.
        digest.transformInto(dom25519Ph, 0, dom25519Ph.length, dom25519Ph, 0);

        byte[] ctx = ByteUtil.domainPrefix(context.length);

        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);
        digest.transformInto(s, 32, 32, s, 32);
        digest.transform(h, 0, h.length);

        byte[] nonce = ArrayUtils.getDigest(digest);
        EdArithmetic.reduceScalar(nonce);

        /* Calculate the signature r point */
        EdArithmetic.scalarMultBase(tmpP, nonce);

        EdArithmetic.encodePoint(signature, tmpP);

        /* Hash the r point, public key and pre-hashed message */
        digest.reset();

        digest.transformInto(dom25519Ph, 0, dom25519Ph.length, dom25519Ph, 0);
        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);
        digest.transformInto(signature, 0, 32, signature, 0);
        digest.transformInto(publicKey, 0, 32, publicKey, 0);
        digest.transform(h, 0, h.length);

        byte[] t = ArrayUtils.getDigest(digest);
        EdArithmetic.reduceScalar(t);

        /* Compute final Ed25519ph signature */
        EdArithmetic.writeSignatureScalar(signature, 32, t, s, nonce);
    }

    /**
     * Verify an Ed25519 signature with a public key.
     * <p>
     * @param message Message to verify
     * @param moff Offset of message to verify
     * @param mlen Length of message to verify
     * @param publicKey Public key to associate with signature (32 bytes)
     * @param signature Signature associated with message (64 bytes)
     * @return True if message was verified, otherwise False
     * @throws CryptoException on parameter error
     */
    public static Boolean verify25519(byte[] message, int moff, int mlen, byte[] publicKey, byte[] signature)
        throws CryptoException3 {

        if (publicKey.length != 32) {
            throw new CryptoException3("Bad public key parameter length");
        }

        // Unlike signing, verification demands a signature of exactly 64 bytes.
        if (signature.length != 64) {
            throw new CryptoException3("Bad signature parameter length");
        }

        Ed25519Point a = new Ed25519Point();
        Ed25519Scalar rcheck = new Ed25519Scalar();
        DigestBase digest = ArrayUtils.createHashDigest("SHA512");

        // If any of the top 3 bits of S are set, S is at least 2^253. That exceeds the group
        // order, so the signature is rejected early. A public key that does not decode to a curve
        // point is also rejected, with false rather than an exception.
        if ((signature[63] & 0xE0) != 0 || !EdArithmetic.decodePoint(a, publicKey)) {
            return false;
        }

        byte[] s = new byte[32];
        // S is taken from bytes 32 to 63, and R stays at bytes 0 to 31 for the comparison below.
        System.arraycopy(signature, 32, s, 0, s.length);

        /* Hash the r point, public key and message */
        digest.transformInto(signature, 0, 32, signature, 0);
        digest.transformInto(publicKey, 0, 32, publicKey, 0);
        digest.transform(message, moff, mlen);

        byte[] h = ArrayUtils.getDigest(digest);

        // The challenge must be reduced exactly as it was during signing, or the check point will
        // differ.
        EdArithmetic.reduceScalar(h);

        /* Compute the check point from h, a and s */
        EdArithmetic.doubleScalarMult(rcheck, h, a, s);

        byte[] r = new byte[32];
        EdArithmetic.encodeResult(r, rcheck);

        boolean verify = true;

        // The loop compares all 32 bytes without exiting early, so the time taken does not depend
        // on where the first mismatch occurs.
        for (int i = 0; i < r.length; i += 1) {
            if (r[i] != signature[i]) {
                verify = false;
            }
        }

        return verify;
    }

    /**
     * Verify an Ed25519ctx signature with a public key.
     * <p>
     * @param message Message to verify
     * @param moff Offset of message to verify
     * @param mlen Length of message to verify
     * @param context Context associated with signature, 1 to 255 bytes
     * @param publicKey Public key to associate with signature (32 bytes)
     * @param signature Signature associated with message (64 bytes)
     * @return True if message was verified, otherwise False
     * @throws CryptoException on parameter error
     */
    public static Boolean verify25519(byte[] message, int moff, int mlen, byte[] context, byte[] publicKey,
        byte[] signature) throws CryptoException3 {

        if (publicKey.length != 32) {
            throw new CryptoException3("Bad public key parameter length");
        }

        if (signature.length != 64) {
            throw new CryptoException3("Bad signature parameter length");
        }

        // The context rules match the signing variant: an empty context or one longer than 255
        // bytes is an error, not a false result.
        if (context.length == 0 || context.length > 255) {
            throw new CryptoException3("Bad context parameter length");
        }

        Ed25519Point a = new Ed25519Point();
        Ed25519Scalar rcheck = new Ed25519Scalar();
        DigestBase digest = ArrayUtils.createHashDigest("SHA512");

        if ((signature[63] & 0xE0) != 0 || !EdArithmetic.decodePoint(a, publicKey)) {
            return false;
        }

        byte[] s = new byte[32];
        System.arraycopy(signature, 32, s, 0, s.length);

        byte[] ctx = ByteUtil.domainPrefix(context.length);

        /* Hash the r point, public key and message */
        digest.transformInto(dom25519Pure, 0, dom25519Pure.length, dom25519Pure, 0);
        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);
        digest.transformInto(signature, 0, 32, signature, 0);
        digest.transformInto(publicKey, 0, 32, publicKey, 0);
        digest.transform(message, moff, mlen);

        byte[] h = ArrayUtils.getDigest(digest);

        EdArithmetic.reduceScalar(h);

        /* Compute the check point from h, a and s */
        EdArithmetic.doubleScalarMult(rcheck, h, a, s);

        byte[] r = new byte[32];
        EdArithmetic.encodeResult(r, rcheck);

        boolean verify = true;

        for (int i = 0; i < r.length; i += 1) {
            if (r[i] != signature[i]) {
                verify = false;
            }
        }

        return verify;
    }

    /**
     * Verify an Ed25519ph signature with a public key.
     * <p>
     * @param message Message to verify
     * @param moff Offset of message to verify
     * @param mlen Length of message to verify
     * @param prehashed True if provided message is pre-hashed
     * @param context Optional context associated with signature, 255 bytes or less
     * @param publicKey Public key to associate with signature (32 bytes)
     * @param signature Signature associated with message (64 bytes)
     * @return True if message was verified, otherwise False
     * @throws CryptoException on parameter error
     */
    public static Boolean verify25519(byte[] message, int moff, int mlen, Boolean prehashed, byte[] context,
        byte[] publicKey, byte[] signature) throws CryptoException3 {

        if (publicKey.length != 32) {
            throw new CryptoException3("Bad public key parameter length");
        }

        if (signature.length != 64) {
            throw new CryptoException3("Bad signature parameter length");
        }

        if (context.length > 255) {
            throw new CryptoException3("Bad context parameter length");
        }

        Ed25519Point a = new Ed25519Point();
        Ed25519Scalar rcheck = new Ed25519Scalar();

        // The point and range checks run before the digest is created, so malformed input returns
        // false without hashing the message.
        if ((signature[63] & 0xE0) != 0 || !EdArithmetic.decodePoint(a, publicKey)) {
            return false;
        }

        DigestBase digest = ArrayUtils.createHashDigest("SHA512");

        byte[] h;

        if (prehashed) {
            if (mlen != 64) {
                throw new CryptoException3("Bad message hash length");
            }

            h = new byte[mlen];
            System.arraycopy(message, moff, h, 0, mlen);
        } else {
            // When the message is not pre-hashed, it is hashed here with SHA-512, exactly as in
            // signing. The resulting 64 bytes are then used as h.
            h = digest.digestRange(message, moff, mlen);
            digest.reset();
        }

        byte[] s = new byte[32];
        System.arraycopy(signature, 32, s, 0, s.length);

        /* Hash the r point, public key and pre-hashed message */
        byte[] ctx = ByteUtil.domainPrefix(context.length);

        digest.transformInto(dom25519Ph, 0, dom25519Ph.length, dom25519Ph, 0);
        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);
        digest.transformInto(signature, 0, 32, signature, 0);
        digest.transformInto(publicKey, 0, 32, publicKey, 0);
        digest.transform(h, 0, h.length);

        byte[] t = ArrayUtils.getDigest(digest);

        EdArithmetic.reduceScalar(t);

        /* Compute the check point from t, a and s */
        EdArithmetic.doubleScalarMult(rcheck, t, a, s);

        byte[] r = new byte[32];
        EdArithmetic.encodeResult(r, rcheck);

        boolean verify = true;

        for (int i = 0; i < r.length; i += 1) {
            if (r[i] != signature[i]) {
                verify = false;
            }
        }

        return verify;
    }

    /**
     * Derive the public key from the private key of an Ed25519 key pair.
     * <p>
     * @param privateKey The private key
     * @param publicKey The derived public key
     * @throws CryptoException on parameter error
     */
    public static void derivePublicKey25519(byte[] privateKey, byte[] publicKey) throws CryptoException3 {

        if (privateKey.length != 32 ||
            publicKey.length != 32) {
            throw new CryptoException3("Bad key parameter length");
        }

        Ed25519Point P = new Ed25519Point();
        DigestBase digest = ArrayUtils.createHashDigest("SHA512");

        // The scalar is derived with the same hashing and bit clamping as signing. The two must
        // stay identical, or the derived public key will not verify the signatures.
        byte[] s = digest.digestRange(privateKey, 0, privateKey.length);

        s[0] &= (byte)0xF8;
        s[31] = (byte)((s[31] & 0x7F) | 0x40);

        EdArithmetic.scalarMultBase(P, s);
        EdArithmetic.encodePoint(publicKey, P);
    }

    /**
     * Generate an Ed25519 key pair.
     * <p>
     * Fills the private key with random bytes, then derives the public key from it.
     * <p>
     * @param publicKey The public key
     * @param privateKey The private key
     * @throws CryptoException on parameter error
     */
    public static void generateKeyPair25519(byte[] publicKey, byte[] privateKey) throws CryptoException3 {

        if (privateKey.length != 32 ||
            publicKey.length != 32) {
            throw new CryptoException3("Bad key parameter length");
        }

        // This overwrites the caller's privateKey buffer in place with random bytes before
        // deriving the public key from it.
        ArrayUtils.fillRandom(privateKey);

        derivePublicKey25519(privateKey, publicKey);
    }

    /**
     * Generate an Ed448ctx signature for a message using an Ed448 key pair.
     * <p>
     * @param message Message to sign
     * @param moff Offset of message to sign
     * @param mlen Length of message to sign
     * @param context Optional context to associate with signature, 0 to 255 bytes
     * @param publicKey Public key to associate with signature
     * @param privateKey Private key to sign message
     * @param signature Signature produced from message
     * @throws CryptoException on parameter error
     */
    public static void sign448Ctx(byte[] message, int moff, int mlen, byte[] context, byte[] publicKey,
        byte[] privateKey, byte[] signature) throws CryptoException3 {

        // Ed448 keys are 57 bytes: a 56-byte field element plus one extra byte.
        if (privateKey.length != 57 ||
            publicKey.length != 57) {
            throw new CryptoException3("Bad key parameter length");
        }

        if (context.length > 255) {
            throw new CryptoException3("Bad context parameter length");
        }

        // The signature must be exactly 114 bytes: R in bytes 0 to 56, S in bytes 57 to 112, and a
        // final byte that is always 0.
        if (signature.length != 114) {
            throw new CryptoException3("Bad signature parameter length");
        }

        Ed448Point2 p = new Ed448Point2();

        ShakeDigest digest = new ShakeDigest();
        // An output of 912 bits is 114 bytes. The low 57 bytes are used for the scalar, and the
        // high 57 bytes feed the nonce hash.
        digest.setOutputLength(912);

        /* Hash the key, and extract bits to form a scalar */
        byte[] s = digest.digestRange(privateKey, 0, 57);

        // This clears the low 2 bits, making the scalar a multiple of the cofactor 4, and sets the
        // top bit of byte 55. Byte 56 of the hash is not used in the scalar.
        s[0] &= (byte)0xFC;
        s[55] |= (byte)0x80;

        int[] a = new int[14];
        EdArithmetic.decodeScalar448(a, s);

        /* Calculate the hash of private scalar and message, and
         * "key blind" it to produce a nonce */
        digest.reset();
        // The reset may clear the output length, so it is set again before each new hash.
        digest.setOutputLength(912);

        byte[] ctx = ByteUtil.domainPrefix(context.length);

        digest.transformInto(dom448Pure, 0, dom448Pure.length, dom448Pure, 0);
        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);

        // The second half of the key hash (offset 57, 57 bytes) is hashed ahead of the message to
        // produce the nonce.
        digest.transformInto(s, 57, 57, s, 57);
        digest.transform(message, moff, mlen);

        byte[] k = ArrayUtils.getDigest(digest);
        int[] t = new int[14];

        EdArithmetic.reduceScalar448(t, k, k.length);
        EdArithmetic.scalarMultBase448(p, t);

        /* Calculate the signature r point */
        EdArithmetic.encodePoint448(signature, p);

        /* Hash the r point, public key and message */
        digest.reset();
        digest.setOutputLength(912);

        digest.transformInto(dom448Pure, 0, dom448Pure.length, dom448Pure, 0);
        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);

        // The challenge hash covers the 57-byte encoded R, then the 57-byte public key, then the
        // message, after the domain bytes.
        digest.transformInto(signature, 0, 57, signature, 0);
        digest.transformInto(publicKey, 0, 57, publicKey, 0);
        digest.transform(message, moff, mlen);

        k = ArrayUtils.getDigest(digest);

        int[] u = new int[14];
        EdArithmetic.reduceScalar448(u, k, k.length);

        // This step combines the nonce limbs t with the challenge limbs u and the scalar limbs a,
        // and the result stays in t.
        EdArithmetic.mulAdd448(t, t.length, u, u.length, a, a.length, -1);

        // S is written as 56 bytes into signature[57..112].
        k = new byte[56];
        EdArithmetic.encodeScalar448(k, t, k.length);

        System.arraycopy(k, 0, signature, 57, k.length);

        // The last byte is always cleared. Verifiers reject any signature whose byte 113 is
        // nonzero.
        signature[113] = 0;
    }

    /**
     * Generate an Ed448ph signature for a message using an Ed448 key pair.
     * <p>
     * @param message Message to sign
     * @param moff Offset of message to sign
     * @param mlen Length of message to sign
     * @param prehashed True if provided message is pre-hashed
     * @param context Optional context to associate with signature, 0 to 255 bytes
     * @param publicKey Public key to associate with signature
     * @param privateKey Private key to sign message
     * @param signature Signature produced from message
     * @throws CryptoException on parameter error
     */
    public static void sign448Ph(byte[] message, int moff, int mlen, Boolean prehashed, byte[] context,
        byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 {

        if (privateKey.length != 57 ||
            publicKey.length != 57) {
            throw new CryptoException3("Bad key parameter length");
        }

        if (context.length > 255) {
            throw new CryptoException3("Bad context parameter length");
        }

        if (signature.length != 114) {
            throw new CryptoException3("Bad signature parameter length");
        }

        Ed448Point2 p = new Ed448Point2();
        ShakeDigest digest = new ShakeDigest();

        byte[] h;

        if (prehashed) {
            // A pre-hashed Ed448 input must be exactly 64 bytes, the same length as the 512-bit
            // output used for a raw message below.
            if (mlen != 64) {
                throw new CryptoException3("Bad message hash length");
            }

            h = new byte[mlen];
            System.arraycopy(message, moff, h, 0, mlen);
        } else {
            // A raw message is hashed to 512 bits (64 bytes) with this XOF, which keeps h the same
            // length as in the pre-hashed case.
            digest.setOutputLength(512);
            h = digest.digestRange(message, moff, mlen);
        }

        // The digest is reset and set to 912 bits before the key hash. Otherwise the key hash
        // would use the 512-bit length set above.
        digest.reset();
        digest.setOutputLength(912);

        /* Hash the key, and extract bits to form a scalar */
        byte[] s = digest.digestRange(privateKey, 0, 57);

        s[0] &= (byte)0xFC;
        s[55] |= (byte)0x80;

        int[] a = new int[14];
        EdArithmetic.decodeScalar448(a, s);

        /* Calculate the hash of private scalar and pre-hashed message, and
         * "key blind" it to produce a nonce */
        digest.reset();
        digest.setOutputLength(912);

        byte[] ctx = ByteUtil.domainPrefix(context.length);

        digest.transformInto(dom448Ph, 0, dom448Ph.length, dom448Ph, 0);
        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);

        digest.transformInto(s, 57, 57, s, 57);
        digest.transform(h, 0, h.length);

        byte[] k = ArrayUtils.getDigest(digest);
        int[] t = new int[14];

        EdArithmetic.reduceScalar448(t, k, k.length);
        EdArithmetic.scalarMultBase448(p, t);

        /* Calculate the signature r point */
        EdArithmetic.encodePoint448(signature, p);

        /* Hash the r point, public key and pre-hashed message */
        digest.reset();
        digest.setOutputLength(912);

        digest.transformInto(dom448Ph, 0, dom448Ph.length, dom448Ph, 0);
        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);

        digest.transformInto(signature, 0, 57, signature, 0);
        digest.transformInto(publicKey, 0, 57, publicKey, 0);
        digest.transform(h, 0, h.length);

        k = ArrayUtils.getDigest(digest);

        int[] u = new int[14];
        EdArithmetic.reduceScalar448(u, k, k.length);

        EdArithmetic.mulAdd448(t, t.length, u, u.length, a, a.length, -1);

        k = new byte[56];
        EdArithmetic.encodeScalar448(k, t, k.length);

        System.arraycopy(k, 0, signature, 57, k.length);

        signature[113] = 0;
    }

    /**
     * Verify an Ed448ctx signature for a message using an Ed448 key pair.
     * <p>
     * @param message Message to verify
     * @param moff Offset of message to verify
     * @param mlen Length of message to verify
     * @param context Optional context associated with signature, 0 to 255 bytes
     * @param publicKey Public key associated with the signature
     * @param signature Signature for message to verify
     * @return True if signature verified, otherwise False
     * @throws CryptoException on parameter error
     */
    public static Boolean verify448Ctx(byte[] message, int moff, int mlen, byte[] context,
        byte[] publicKey, byte[] signature) throws CryptoException3 {

        if (publicKey.length != 57) {
            throw new CryptoException3("Bad public key parameter length");
        }

        if (signature.length != 114) {
            throw new CryptoException3("Bad signature parameter length");
        }

        if (context.length > 255) {
            throw new CryptoException3("Bad context parameter length");
        }

        Field448Element pc = new Field448Element();
        Field448Element p = new Field448Element();
        Field448Element q = new Field448Element();

        Field448Temp precomp = new Field448Temp();

        Ed448Point2 pkExt = new Ed448Point2();
        Ed448Point2 sigExt = new Ed448Point2();

        // A nonzero last byte, a public key that fails to decode, or an R that fails to decode all
        // give false without any hashing.
        if (signature[113] != 0 || !EdArithmetic.decodePoint448(pkExt, publicKey) ||
            !EdArithmetic.decodePoint448(sigExt, signature)) {
            return false;
        }

        byte[] s = new byte[57];
        int[] t = new int[14];

        System.arraycopy(signature, 57, s, 0, s.length);

        // A zero result from decoding the S bytes is treated as an invalid S, and the method
        // returns false.
        if (EdArithmetic.decodeScalar448(t, s) == 0) {
            return false;
        }

        ShakeDigest digest = new ShakeDigest();
        digest.setOutputLength(912);

        /* Hash the r point, public key and message */
        byte[] ctx = ByteUtil.domainPrefix(context.length);

        digest.transformInto(dom448Pure, 0, dom448Pure.length, dom448Pure, 0);
        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);

        digest.transformInto(signature, 0, 57, signature, 0);
        digest.transformInto(publicKey, 0, 57, publicKey, 0);
        digest.transform(message, moff, mlen);

        s = ArrayUtils.getDigest(digest);

        int[] u = new int[14];
        EdArithmetic.reduceScalar448(u, s, s.length);

        EdArithmetic.decodeScalar448(new int[14], signature);

        // The check compares the point built from S with the point built from the public key and
        // challenge, combined with R. Both sides are reduced before the comparison.
        EdArithmetic.scalarMultBaseExtended(q, t, 448);
        EdArithmetic.toExtended(p, pkExt);
        EdArithmetic.scalarMult448(p, u);

        EdArithmetic.toExtended(pc, sigExt);
        EdArithmetic.prepareAddend(precomp, pc);
        EdArithmetic.addPoint448(p, precomp);

        /* Compute EQ check */
        EdArithmetic.normalize448(q);
        // Both points are brought to a common form, so that equalInt compares representations and
        // not projective coordinates.
        EdArithmetic.normalize448(p);

        return EdArithmetic.pointsEqual448(p, q);
    }

    /**
     * Verify an Ed448ph signature for a message using an Ed448 key pair.
     * <p>
     * @param message Message to verify
     * @param moff Offset of message to verify
     * @param mlen Length of message to verify
     * @param prehashed True if provided message is pre-hashed
     * @param context Optional context associated with signature, 0 to 255 bytes
     * @param publicKey Public key associated with the signature
     * @param signature Signature for message to verify
     * @return True if signature verified, otherwise False
     * @throws CryptoException on parameter error
     */
    public static Boolean verify448Ph(byte[] message, int moff, int mlen, Boolean prehashed, byte[] context,
        byte[] publicKey, byte[] signature) throws CryptoException3 {

        if (publicKey.length != 57) {
            throw new CryptoException3("Bad public key parameter length");
        }

        if (signature.length != 114) {
            throw new CryptoException3("Bad signature parameter length");
        }

        if (context.length > 255) {
            throw new CryptoException3("Bad context parameter length");
        }

        Field448Element pc = new Field448Element();
        Field448Element p = new Field448Element();
        Field448Element q = new Field448Element();

        Field448Temp precomp = new Field448Temp();

        Ed448Point2 pkExt = new Ed448Point2();
        Ed448Point2 sigExt = new Ed448Point2();

        if (signature[113] != 0 || !EdArithmetic.decodePoint448(pkExt, publicKey) ||
            !EdArithmetic.decodePoint448(sigExt, signature)) {
            return false;
        }

        byte[] s = new byte[57];
        int[] t = new int[14];

        System.arraycopy(signature, 57, s, 0, s.length);

        if (EdArithmetic.decodeScalar448(t, s) == 0) {
            return false;
        }

        byte[] h;

        // The pre-hash must be computed the same way as in sign448Ph. Changing the 512-bit length
        // here alone breaks verification.
        ShakeDigest digest = new ShakeDigest();

        if (prehashed) {
            if (mlen != 64) {
                throw new CryptoException3("Bad message hash length");
            }

            h = new byte[mlen];
            System.arraycopy(message, moff, h, 0, mlen);
        } else {
            digest.setOutputLength(512);
            h = digest.digestRange(message, moff, mlen);
        }

        digest.reset();
        digest.setOutputLength(912);

        /* Hash the r point, public key and pre-hashed message */
        byte[] ctx = ByteUtil.domainPrefix(context.length);

        digest.transformInto(dom448Ph, 0, dom448Ph.length, dom448Ph, 0);
        digest.transformInto(ctx, 0, ctx.length, ctx, 0);
        digest.transformInto(context, 0, context.length, context, 0);

        digest.transformInto(signature, 0, 57, signature, 0);
        digest.transformInto(publicKey, 0, 57, publicKey, 0);
        digest.transform(h, 0, h.length);

        s = ArrayUtils.getDigest(digest);

        int[] u = new int[14];
        int[] sigLimbs = new int[14];

        EdArithmetic.reduceScalar448(u, s, s.length);
        EdArithmetic.decodeScalar448(sigLimbs, signature);

        EdArithmetic.scalarMultBaseExtended(q, t, 448);
        EdArithmetic.toExtended(p, pkExt);
        EdArithmetic.scalarMult448(p, u);

        EdArithmetic.toExtended(pc, sigExt);
        EdArithmetic.prepareAddend(precomp, pc);
        EdArithmetic.addPoint448(p, precomp);

        /* Compute EQ check */
        EdArithmetic.normalize448(q);
        EdArithmetic.normalize448(p);

        return EdArithmetic.pointsEqual448(p, q);
    }

    /**
     * Derive the public key from the private key of an Ed448 key pair.
     * <p>
     * @param privateKey Private key to derive public key from
     * @param publicKey Public key derived from private key
     * @throws CryptoException on parameter error
     */
    public static void derivePublicKey448(byte[] privateKey, byte[] publicKey) throws CryptoException3 {

        if (privateKey.length != 57 ||
            publicKey.length != 57) {
            throw new CryptoException3("Bad key parameter length");
        }

        Ed448Point2 p = new Ed448Point2();
        int[] r = new int[14];

        ShakeDigest digest = new ShakeDigest();
        digest.setOutputLength(912);

        /* Hash the private key, and extract bits to form a scalar */
        byte[] s = digest.digestRange(privateKey, 0, 57);

        s[0] &= (byte)0xFC;
        s[55] |= (byte)0x80;

        EdArithmetic.decodeScalar448(r, s);
        EdArithmetic.scalarMultBase448(p, r);
        EdArithmetic.encodePoint448(publicKey, p);
    }

    /**
     * Generate an Ed448 key pair.
     * <p>
     * Fills the private key with random bytes, then derives the public key from it.
     * <p>
     * @param publicKey The public key
     * @param privateKey The private key
     * @throws CryptoException on parameter error
     */
    public static void generateKeyPair448(byte[] publicKey, byte[] privateKey) throws CryptoException3 {

        if (privateKey.length != 57 ||
            publicKey.length != 57) {
            throw new CryptoException3("Bad key parameter length");
        }

        ArrayUtils.fillRandom(privateKey);

        derivePublicKey448(privateKey, publicKey);
    }

    /**
     * Check that the given keys have valid EdDSA lengths, and optionally that
     * the public key matches the one derived from the private key.
     * <p>
     * @param publicKey Public key to check (32 or 57 bytes), may be null or empty
     * @param privateKey Private key to check (32 or 57 bytes), may be null or empty
     * @param verify True to also compare the public key with the derived one
     * @return True if the keys are valid, otherwise False
     * @throws CryptoException on parameter error
     */
    public static boolean checkKeyPair(byte[] publicKey, byte[] privateKey, boolean verify) throws CryptoException3 {

        // A null or empty array counts as absent. Neither case raises an exception.
        Boolean includePublic = (publicKey != null && publicKey.length > 0);
        Boolean includePrivate = (privateKey != null && privateKey.length > 0);

        // The result is invalid when neither key is given.
        boolean valid = (!(!includePublic && !includePrivate));

        if (includePublic) {
            valid = valid && (publicKey.length == 32 || publicKey.length == 57);
        }

        if (includePrivate) {
            valid = valid && (privateKey.length == 32 || privateKey.length == 57);

            if (includePublic) {
                // Keys from different curves cannot form a pair, so differing lengths fail.
                valid = valid && (privateKey.length == publicKey.length);
            }
        }

        // Without verify, only the lengths are judged. With verify but only one key, the length
        // result is returned unchanged.
        if (!valid || !verify) {
            return valid;
        }

        if (includePublic && includePrivate) {
            if (publicKey.length == 32) {
                byte[] pk = new byte[32];

                EdDsaSigning.derivePublicKey25519(privateKey, pk);
                // A constant-time comparison means the time taken does not reveal how many leading
                // bytes match.
                valid = ByteUtil.constantTimeEquals(publicKey, pk);
            } else if (publicKey.length == 57) {
                byte[] pk = new byte[57];

                EdDsaSigning.derivePublicKey448(privateKey, pk);
                valid = ByteUtil.constantTimeEquals(publicKey, pk);
            } else {
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Derive the public key from the private key of an EdDSA key pair.
     * <p>
     * @param privateKey Private key to derive public key from
     * @return Public key that corresponds to key pair
     * @throws CryptoException on parameter error
     */
    public static byte[] derivePublicKey(byte[] privateKey) throws CryptoException3 {

        byte[] publicKey;
        // Any length other than 32 is treated as Ed448. A wrong length is then caught by the
        // 57-byte check in derivePublicKey448, which throws.
        boolean isEd25519 = (privateKey.length == 32);

        if (isEd25519) {
            publicKey = new byte[32];

            EdDsaSigning.derivePublicKey25519(privateKey, publicKey);
        } else {
            publicKey = new byte[57];

            EdDsaSigning.derivePublicKey448(privateKey, publicKey);
        }

        return publicKey;
    }

    public static boolean isValidKeyPair(byte[] publicKey, byte[] privateKey, boolean verify) throws CryptoException3 { return checkKeyPair(publicKey, privateKey, verify); }

    public static void signEd25519(byte[] message, int moff, int mlen, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 { sign25519(message, moff, mlen, publicKey, privateKey, signature); }

    public static void signEd25519Ctx2(byte[] message, int moff, int mlen, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 { sign25519(message, moff, mlen, context, publicKey, privateKey, signature); }

    public static void signEd25519Prehashed2(byte[] message, int moff, int mlen, Boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 { sign25519(message, moff, mlen, prehashed, context, publicKey, privateKey, signature); }

    public static void signEd448Ctx2(byte[] message, int moff, int mlen, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 { sign448Ctx(message, moff, mlen, context, publicKey, privateKey, signature); }

    public static void signEd448Prehashed2(byte[] message, int moff, int mlen, Boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptoException3 { sign448Ph(message, moff, mlen, prehashed, context, publicKey, privateKey, signature); }

    public static Boolean verifyEd25519(byte[] message, int moff, int mlen, byte[] publicKey, byte[] signature) throws CryptoException3 { return verify25519(message, moff, mlen, publicKey, signature); }

    public static Boolean verifyEd25519Ctx(byte[] message, int moff, int mlen, byte[] context, byte[] publicKey, byte[] signature) throws CryptoException3 { return verify25519(message, moff, mlen, context, publicKey, signature); }

    public static Boolean verifyEd25519Prehashed(byte[] message, int moff, int mlen, Boolean prehashed, byte[] context, byte[] publicKey, byte[] signature) throws CryptoException3 { return verify25519(message, moff, mlen, prehashed, context, publicKey, signature); }

    public static Boolean verifyEd448Ctx(byte[] message, int moff, int mlen, byte[] context, byte[] publicKey, byte[] signature) throws CryptoException3 { return verify448Ctx(message, moff, mlen, context, publicKey, signature); }

    public static Boolean verifyEd448Prehashed(byte[] message, int moff, int mlen, Boolean prehashed, byte[] context, byte[] publicKey, byte[] signature) throws CryptoException3 { return verify448Ph(message, moff, mlen, prehashed, context, publicKey, signature); }
}
