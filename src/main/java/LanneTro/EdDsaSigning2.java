/*
 * Signs and verifies Edwards-curve signatures for two key sizes: 32-byte keys hashed with SHA-512,
 * and 57-byte keys hashed with a HashParams512 digest that is configured by init. Each signer
 * hashes the private key and clamps part of that hash into a secret scalar. It hashes the other
 * part with the message to get a nonce, and encodes the nonce's point as R at the front of sig. It
 * then hashes R, the public key and the message into a challenge, which is folded with the scalar
 * and nonce into S. Verifiers rebuild that challenge from the signature's own R and compare a
 * recomputed value against it. The context and prehash variants change only what is hashed before
 * the message, and whether the message is first reduced to a 64-byte digest.
 */
package LanneTro;

class EdDsaSigning2 {
    /**
     * Domain prefix for the 32-byte-key context signer and verifier; it has the same bytes as
     * ed25519PrefixPrehashed except the final one, 0x00 here versus 0x01, so context-only hashes
     * and prehashed hashes never share an input prefix.
     */
    private static final byte[] ed25519PrefixPure = new byte[]{
        (byte) 0x53, 0x69, 0x67, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39,
        0x20, 0x6e, 0x6f, 0x20, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39,
        0x20, 0x63, 0x6f, 0x6c, 0x6c, 0x69, 0x73, 0x69, 0x6f, 0x6e, 0x73,
        0x00
    };
    /**
     * Used only by the 32-byte-key prehashed signer and verifier; its last byte 0x01 is what
     * separates it from ed25519PrefixPure.
     */
    private static final byte[] ed25519PrefixPrehashed = new byte[]{
        (byte) 0x53, 0x69, 0x67, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39,
        0x20, 0x6e, 0x6f, 0x20, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39,
        0x20, 0x63, 0x6f, 0x6c, 0x6c, 0x69, 0x73, 0x69, 0x6f, 0x6e, 0x73,
        0x01
    };
    /**
     * Nine-byte prefix used by the 57-byte-key signer and verifier that take the raw message; it
     * differs from ed448PrefixPrehashed only in its last byte.
     */
    private static final byte[] ed448PrefixPure = new byte[]{
        (byte) 0x53, 0x69, 0x67, 0x45, 0x64, 0x34, 0x34, 0x38, 0x00
    };
    private static final byte[] ed448PrefixPrehashed = new byte[]{
        (byte) 0x53, 0x69, 0x67, 0x45, 0x64, 0x34, 0x34, 0x38, 0x01
    };
    private static final byte[] derivePkLabel = new byte[]{
        (byte) 0x64, 0x65, 0x72, 0x69, 0x76, 0x65, 0x70, 0x6b
    };
    private static final byte[] signOnceLabel = new byte[]{
        (byte) 0x73, 0x69, 0x67, 0x6e, 0x6f, 0x6e, 0x63, 0x65
    };

    /**
     * Writes R into sig[0..31] and S into sig[32..63] for the message buf[pos..pos+len). Both keys
     * must be exactly 32 bytes, and sig must be at least 64 bytes long.
     */
    public static void signEd25519(byte[] buf, int pos, int len, byte[] publicKey, byte[] privateKey, byte[] sig) throws CryptoException3 {
        if (privateKey.length != 32 || publicKey.length != 32) throw new CryptoException3("Bad key parameter length");
        if (sig.length < 64) throw new CryptoException3("Bad signature parameter length");

        SessionBuffers point = new SessionBuffers();
        DigestBase sha512 = DigestFactory.createDigest("SHA512");

        // The 64-byte SHA-512 of the seed: bytes 0..31 become the secret scalar after clamping,
        // and bytes 32..63 feed the nonce hash.
        byte[] priv = sha512.digestRange(privateKey, 0, privateKey.length);
        // Clamping clears the low three bits of byte 0, masks byte 31 with 0x3f and then sets
        // 0x40. Example: a byte 0 of 0xff becomes 0xf8, and a byte 31 of 0xff becomes 0x3f and
        // then 0x7f.
        priv[0] &= 0xf8;
        priv[31] &= 0x3f;
        priv[31] |= 0x40;

        // Compute nonce = H(h[32..63] || message[0..len])
        sha512.reset();
        // Only the second half of the key hash, bytes 32..63, goes into the nonce, so the same key
        // and message always give the same nonce.
        sha512.transformInto(priv, 32, 32, priv, 32);
        sha512.transform(buf, pos, len);
        byte[] nonce = DigestFactory.finishDigest(sha512);

        // Derive signature R component
        EdFieldOps.reduceScalar(nonce);
        EdFieldOps.scalarMultBase(point, nonce);
        // R must be in sig[0..31] before the challenge hash below, because that hash reads R back
        // from sig.
        EdFieldOps.encodePoint(sig, point);

        // Compute challenge = H(R || public key || message)
        sha512.reset();
        // The order R, then public key, then message is fixed; the verifiers hash the same three
        // pieces in the same order.
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(publicKey, 0, 32, publicKey, 0);
        sha512.transform(buf, pos, len);
        byte[] challenge = DigestFactory.finishDigest(sha512);

        // Compute signature S component from challenge, scalar and nonce
        EdFieldOps.reduceScalar(challenge);
        // S is computed from the reduced challenge, the clamped scalar and the reduced nonce, and
        // is written at offset 32; both hashes must be reduced before this call.
        EdFieldOps.scalarMulAdd(sig, 32, challenge, priv, nonce);
    }

    /**
     * Like signEd25519, but both hashes start with ed25519PrefixPure, a length prefix and the
     * context. The context must be 1..255 bytes, so an empty context throws here.
     */
    public static void signEd25519Ctx(byte[] buf, int pos, int len, byte[] context, byte[] publicKey, byte[] privateKey, byte[] sig) throws CryptoException3 {
        if (privateKey.length != 32 || publicKey.length != 32) throw new CryptoException3("Bad key parameter length");
        if (context.length == 0 || context.length > 255) throw new CryptoException3("Bad context parameter length");
        if (sig.length < 64) throw new CryptoException3("Bad signature parameter length");
        SessionBuffers point = new SessionBuffers();
        DigestBase sha512 = DigestFactory.createDigest("SHA512");

        // Hash the private key to extract the scalar and nonce components
        byte[] priv = sha512.digest(privateKey);
        priv[0] &= 0xf8;
        priv[31] &= 0x3f;
        priv[31] |= 0x40;

        // Compute nonce = H(prefix || context length || context || h[32..63] || message[0..len])
        sha512.reset();
        sha512.transformInto(ed25519PrefixPure, 0, ed25519PrefixPure.length, ed25519PrefixPure, 0);
        // The same ctxSize bytes are reused in the challenge hash, so the nonce and the challenge
        // see an identical prefix.
        byte[] ctxSize = ByteArrays4.lengthPrefix(context.length);
        sha512.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        sha512.transformInto(context, 0, context.length, context, 0);
        sha512.transformInto(priv, 32, 32, priv, 32);
        sha512.transform(buf, pos, len);
        byte[] nonce = DigestFactory.finishDigest(sha512);

        // Derive signature R component
        EdFieldOps.reduceScalar(nonce);
        EdFieldOps.scalarMultBase(point, nonce);
        EdFieldOps.encodePoint(sig, point);

        // Compute challenge = H(prefix || context length || context || R || public key || message)
        sha512.reset();
        sha512.transformInto(ed25519PrefixPure, 0, ed25519PrefixPure.length, ed25519PrefixPure, 0);
        sha512.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        sha512.transformInto(context, 0, context.length, context, 0);
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(publicKey, 0, 32, publicKey, 0);
        sha512.transform(buf, pos, len);
        byte[] challenge = DigestFactory.finishDigest(sha512);

        // Compute signature S component from challenge, scalar and nonce
        EdFieldOps.reduceScalar(challenge);
        EdFieldOps.scalarMulAdd(sig, 32, challenge, priv, nonce);
    }

    /**
     * When prehashed is true, buf[pos..pos+len) must already be a 64-byte digest and is copied;
     * otherwise SHA-512 of the message is computed here. Only the 64-byte messageHash enters the
     * later hashes. The context may be empty (0..255 bytes), and a null prehashed throws
     * NullPointerException on unboxing.
     */
    public static void signEd25519Prehashed(byte[] buf, int pos, int len, Boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] sig) throws CryptoException3 {
        if (privateKey.length != 32 || publicKey.length != 32) throw new CryptoException3("Bad key parameter length");
        if (context.length > 255) throw new CryptoException3("Bad context parameter length");
        if (sig.length < 64) throw new CryptoException3("Bad signature parameter length");
        SessionBuffers point = new SessionBuffers();
        DigestBase sha512 = DigestFactory.createDigest("SHA512");

        byte[] messageHash;
        if (prehashed) {
            if (len != 64) throw new CryptoException3("Bad message hash length");
            messageHash = new byte[len];
            System.arraycopy(buf, pos, messageHash, 0, len);
        } else {
            messageHash = sha512.digestRange(buf, pos, len);
            // The digest is reset so the same object can hash the private key next.
            sha512.reset();
        }

        // Hash the private key to extract the scalar and nonce components
        byte[] priv = sha512.digestRange(privateKey, 0, privateKey.length);
        priv[0] &= 0xf8;
        priv[31] &= 0x3f;
        priv[31] |= 0x40;

        // Compute nonce = H(prefix || context length || context || h[32..63] || message hash)
        sha512.reset();
        sha512.transformInto(ed25519PrefixPrehashed, 0, ed25519PrefixPrehashed.length, ed25519PrefixPrehashed, 0);
        byte[] ctxSize = ByteArrays4.lengthPrefix(context.length);
        sha512.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        sha512.transformInto(context, 0, context.length, context, 0);
        sha512.transformInto(priv, 32, 32, priv, 32);
        sha512.transform(messageHash, 0, messageHash.length);

        byte[] nonce = DigestFactory.finishDigest(sha512);

        // Derive signature R component
        EdFieldOps.reduceScalar(nonce);
        EdFieldOps.scalarMultBase(point, nonce);
        EdFieldOps.encodePoint(sig, point);

        // Compute challenge = H(prefix || context length || context || R || public key || message hash)
        sha512.reset();
        sha512.transformInto(ed25519PrefixPrehashed, 0, ed25519PrefixPrehashed.length, ed25519PrefixPrehashed, 0);
        sha512.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        sha512.transformInto(context, 0, context.length, context, 0);
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(publicKey, 0, 32, publicKey, 0);
        sha512.transform(messageHash, 0, messageHash.length);
        byte[] challenge = DigestFactory.finishDigest(sha512);

        // Compute signature S component from challenge, scalar and nonce
        EdFieldOps.reduceScalar(challenge);
        EdFieldOps.scalarMulAdd(sig, 32, challenge, priv, nonce);
    }

    /**
     * Bad lengths throw, but a malformed signature or public key returns false. sig must be
     * exactly 64 bytes here, while the signer only needs at least 64.
     */
    public static Boolean verifyEd25519(byte[] buf, int pos, int len, byte[] publicKey, byte[] sig) throws CryptoException3 {
        if (publicKey.length != 32) throw new CryptoException3("Bad public key parameter length");
        if (sig.length != 64) throw new CryptoException3("Bad signature parameter length");

        SessionBuffers point = new SessionBuffers();
        KdaTriple result = new KdaTriple();
        DigestBase sha512 = DigestFactory.createDigest("SHA512");

        // Rejects when any of the top three bits of S's last byte is set, which keeps S below
        // 2^253, and when the public key does not decode to a point.
        if ((sig[63] & 0xe0) != 0 || !EdFieldOps.decodePoint(point, publicKey)) return false;

        byte[] tmp = new byte[32];
        // S is copied into its own 32-byte array because doubleScalarMult takes it as a separate
        // scalar argument.
        System.arraycopy(sig, 32, tmp, 0, 32);

        // Compute challenge = H(R || public key || message)
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(publicKey, 0, 32, publicKey, 0);
        sha512.transform(buf, pos, len);
        byte[] challenge = DigestFactory.finishDigest(sha512);

        // Calculate r(check) = - challenge * public + s * base
        EdFieldOps.reduceScalar(challenge);
        // point holds the decoded public key and tmp holds S; the combined point is left in
        // result.
        EdFieldOps.doubleScalarMult(result, challenge, point, tmp);

        // Encode r(check) and compare with signature R
        byte[] rv = new byte[32];
        EdFieldOps.encodeResult(rv, result);
        // The loop returns at the first differing byte, so true requires all 32 encoded bytes to
        // equal R.
        for (int i = 0; i < 32; ++i) {
            if (rv[i] != sig[i]) return false;
        }
        return true;
    }

    /**
     * Checks signatures from signEd25519Ctx: the same 1..255-byte context rule, the same prefix,
     * and the same hash order.
     */
    public static Boolean verifyEd25519Ctx(byte[] buf, int pos, int len, byte[] context, byte[] publicKey, byte[] sig) throws CryptoException3 {
        if (publicKey.length != 32) throw new CryptoException3("Bad public key parameter length");
        if (sig.length != 64) throw new CryptoException3("Bad signature parameter length");
        if (context.length == 0 || context.length > 255) throw new CryptoException3("Bad context parameter length");

        SessionBuffers point = new SessionBuffers();
        KdaTriple result = new KdaTriple();
        DigestBase sha512 = DigestFactory.createDigest("SHA512");

        // These structural checks run before any hashing, so a rejected signature costs no digest
        // work.
        if ((sig[63] & 0xe0) != 0 || !EdFieldOps.decodePoint(point, publicKey)) return false;

        byte[] tmp = new byte[32];
        System.arraycopy(sig, 32, tmp, 0, 32);

        byte[] ctxSize = ByteArrays4.lengthPrefix(context.length);

        // Compute challenge = H(prefix || context length || context || R || public key || msg[0..len])
        sha512.transformInto(ed25519PrefixPure, 0, ed25519PrefixPure.length, ed25519PrefixPure, 0);
        sha512.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        sha512.transformInto(context, 0, context.length, context, 0);
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(publicKey, 0, 32, publicKey, 0);
        sha512.transform(buf, pos, len);
        byte[] challenge = DigestFactory.finishDigest(sha512);

        // Calculate r(check) = - challenge * public + s * base
        EdFieldOps.reduceScalar(challenge);
        EdFieldOps.doubleScalarMult(result, challenge, point, tmp);

        // Encode r(check) and compare with signature R
        byte[] rv = new byte[32];
        EdFieldOps.encodeResult(rv, result);
        for (int i = 0; i < 32; ++i) {
            if (rv[i] != sig[i]) return false;
        }
        return true;
    }

    /**
     * The point checks run before the prehash length check. So a malformed signature returns false
     * even when len is not 64, while a well-formed one with a bad len throws.
     */
    public static Boolean verifyEd25519Prehashed(byte[] buf, int pos, int len, Boolean prehashed, byte[] context, byte[] publicKey, byte[] sig) throws CryptoException3 {
        if (publicKey.length != 32) throw new CryptoException3("Bad public key parameter length");
        if (sig.length != 64) throw new CryptoException3("Bad signature parameter length");
        if (context.length > 255) throw new CryptoException3("Bad context parameter length");
        SessionBuffers point = new SessionBuffers();
        KdaTriple result = new KdaTriple();

        if ((sig[63] & 0xe0) != 0 || !EdFieldOps.decodePoint(point, publicKey)) return false;
        DigestBase sha512 = DigestFactory.createDigest("SHA512");
        byte[] messageHash;
        if (prehashed) {
            if (len != 64) throw new CryptoException3("Bad message hash length");
            messageHash = new byte[len];
            System.arraycopy(buf, pos, messageHash, 0, len);
        } else {
            messageHash = sha512.digestRange(buf, pos, len);
            // The reset lets the same digest object build the challenge after hashing the message.
            sha512.reset();
        }

        byte[] tmp = new byte[32];
        System.arraycopy(sig, 32, tmp, 0, 32);

        byte[] ctxSize = ByteArrays4.lengthPrefix(context.length);

        // Compute challenge = H(prefix || context length || context || R || public key || message hash)
        sha512.transformInto(ed25519PrefixPrehashed, 0, ed25519PrefixPrehashed.length, ed25519PrefixPrehashed, 0);
        sha512.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        sha512.transformInto(context, 0, context.length, context, 0);
        sha512.transformInto(sig, 0, 32, sig, 0);
        sha512.transformInto(publicKey, 0, 32, publicKey, 0);
        sha512.transform(messageHash, 0, messageHash.length);
        byte[] challenge = DigestFactory.finishDigest(sha512);

        // Calculate r(check) = - challenge * public + s * base
        EdFieldOps.reduceScalar(challenge);
        EdFieldOps.doubleScalarMult(result, challenge, point, tmp);

        // Encode r(check) and compare with signature R
        byte[] rv = new byte[32];
        EdFieldOps.encodeResult(rv, result);
        for (int i = 0; i < 32; ++i) {
            if (rv[i] != sig[i]) return false;
        }
        return true;
    }

    /**
     * Uses the same SHA-512 and clamping steps as the signers, so the derived public key matches
     * the scalar they sign with.
     */
    public static void derivePublicKey25519(byte[] privateKey, byte[] publicKey) throws CryptoException3 {
        if (privateKey.length != 32 || publicKey.length != 32) throw new CryptoException3("Bad key parameter length");
        SessionBuffers point = new SessionBuffers();
        DigestBase sha512 = DigestFactory.createDigest("SHA512");

        byte[] priv = sha512.digestRange(privateKey, 0, privateKey.length);
        priv[0] &= 0xf8;
        priv[31] &= 0x3f;
        priv[31] |= 0x40;
        EdFieldOps.scalarMultBase(point, priv);
        EdFieldOps.encodePoint(publicKey, point);
    }

    /**
     * Fills privateKey in place with bytes from the "RNG" source, then overwrites publicKey with
     * the key derived from it.
     */
    public static void generateKeyPair25519(byte[] publicKey, byte[] privateKey) throws CryptoException3 {
        if (privateKey.length != 32 || publicKey.length != 32) throw new CryptoException3("Bad key parameter length");
        DigestFactory.createRandom("RNG").fill(privateKey);
        derivePublicKey25519(privateKey, publicKey);
    }

    /**
     * Produces a 114-byte signature: R in bytes 0..56, S in bytes 57..112 and a zero at byte 113.
     * The context may be empty. The digest is reset and given init(912) before each of its three
     * uses.
     */
    public static void signEd448Ctx(byte[] buf, int pos, int len, byte[] context, byte[] publicKey, byte[] privateKey, byte[] sig) throws CryptoException3 {
        if (privateKey.length != 57 || publicKey.length != 57) throw new CryptoException3("Bad key parameter length");
        if (context.length > 255) throw new CryptoException3("Bad context parameter length");
        if (sig.length != 114) throw new CryptoException3("Bad signature parameter length");
        Ed448Point point = new Ed448Point();
        HashParams512 shake256 = new HashParams512();
        shake256.init(912);

        // Hash the private key to extract the scalar and nonce components
        byte[] priv = shake256.digestRange(privateKey, 0, 57);
        // Clamping clears the low two bits of byte 0 (for example 0x07 becomes 0x04) and sets the
        // top bit of byte 55 (-128 is 0x80).
        priv[0] &= ~3;
        priv[55] |= -128;

        int[] p = new int[14];
        // The clamped hash is decoded into 14 int limbs (14 × 32 = 448 bits); this is the scalar p
        // used for S.
        EdFieldOps.decodeScalar(p, priv);
        shake256.reset();
        shake256.init(912);

        // Compute nonce = SHAKE256(prefix || context length || context || upper half of h || msg[0..len])
        shake256.transformInto(ed448PrefixPure, 0, ed448PrefixPure.length, ed448PrefixPure, 0);
        byte[] ctxSize = ByteArrays4.lengthPrefix(context.length);
        shake256.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        shake256.transformInto(context, 0, context.length, context, 0);
        // Bytes 57..113 of the key hash feed the nonce, so the digest output must reach index 113.
        shake256.transformInto(priv, 57, 57, priv, 57);
        shake256.update(buf, pos, len);
        byte[] nonce = DigestFactory.finishDigest(shake256);

        // Derive signature R component
        int[] sn = new int[14];
        // sn holds the reduced nonce; R is computed from it, and it is later updated in place to
        // become S.
        EdFieldOps.reduceWide(sn, nonce, nonce.length);
        EdFieldOps.setPoint(point, sn);
        // R has to be in sig[0..56] before the challenge hash reads those bytes.
        EdFieldOps.encodePoint(sig, point);

        // Compute challenge = SHAKE256(prefix || context length || context || R || public key || msg[0..len])
        shake256.reset();
        shake256.init(912);
        shake256.transformInto(ed448PrefixPure, 0, ed448PrefixPure.length, ed448PrefixPure, 0);
        shake256.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        shake256.transformInto(context, 0, context.length, context, 0);
        shake256.transformInto(sig, 0, 57, sig, 0);
        shake256.transformInto(publicKey, 0, 57, publicKey, 0);
        shake256.update(buf, pos, len);
        byte[] challenge = DigestFactory.finishDigest(shake256);

        // Compute signature S component from challenge, scalar and nonce
        int[] sc = new int[14];
        EdFieldOps.reduceWide(sc, challenge, challenge.length);
        // sn is overwritten in place using the challenge limbs sc and the scalar p, so after this
        // call it no longer holds the nonce.
        EdFieldOps.scalarMulAdd448(sn, 14, sc, 14, p, 14, -1);

        // Encode signature S component
        byte[] sv = new byte[56];
        // S is encoded into 56 bytes and copied to sig[57..112]. Byte 113 is forced to zero
        // because the verifiers reject any signature whose last byte is nonzero.
        EdFieldOps.encodeScalar(sv, sn, 56);
        System.arraycopy(sv, 0, sig, 57, 56);
        sig[113] = 0;
    }

    /**
     * When prehashed is false, the message is digested with init(512) first to give the 64-byte
     * messageHash; a prehashed caller must pass exactly 64 bytes.
     */
    public static void signEd448Prehashed(byte[] buf, int pos, int len, Boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] sig) throws CryptoException3 {
        if (privateKey.length != 57 || publicKey.length != 57) throw new CryptoException3("Bad key parameter length");
        if (context.length > 255) throw new CryptoException3("Bad context parameter length");
        if (sig.length != 114) throw new CryptoException3("Bad signature parameter length");
        Ed448Point point = new Ed448Point();
        HashParams512 shake256 = new HashParams512();

        byte[] messageHash;
        if (prehashed) {
            if (len != 64) throw new CryptoException3("Bad message hash length");
            messageHash = new byte[len];
            System.arraycopy(buf, pos, messageHash, 0, len);
        } else {
            shake256.init(512);
            messageHash = shake256.digestRange(buf, pos, len);
        }
        // The reset and init(912) switch the digest from message hashing to key hashing; on the
        // prehashed path they simply prepare the fresh digest.
        shake256.reset();
        shake256.init(912);

        // Hash the private key to extract the scalar and nonce components
        byte[] priv = shake256.digestRange(privateKey, 0, 57);
        priv[0] &= ~3;
        priv[55] |= -128;

        int[] p = new int[14];
        EdFieldOps.decodeScalar(p, priv);
        shake256.reset();
        shake256.init(912);

        // Compute nonce = SHAKE256(prefix || context length || context || upper half of h || message hash)
        shake256.transformInto(ed448PrefixPrehashed, 0, ed448PrefixPrehashed.length, ed448PrefixPrehashed, 0);
        byte[] ctxSize = ByteArrays4.lengthPrefix(context.length);
        shake256.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        shake256.transformInto(context, 0, context.length, context, 0);
        shake256.transformInto(priv, 57, 57, priv, 57);
        // Only messageHash is absorbed, never buf itself, so the signature depends on the message
        // only through its 64-byte hash.
        shake256.update(messageHash, 0, messageHash.length);
        byte[] nonce = DigestFactory.finishDigest(shake256);

        // Derive signature R component
        int[] sn = new int[14];
        EdFieldOps.reduceWide(sn, nonce, nonce.length);
        EdFieldOps.setPoint(point, sn);
        EdFieldOps.encodePoint(sig, point);

        // Compute challenge = SHAKE256(prefix || context length || context || R || public key || message hash)
        shake256.reset();
        shake256.init(912);
        shake256.transformInto(ed448PrefixPrehashed, 0, ed448PrefixPrehashed.length, ed448PrefixPrehashed, 0);
        shake256.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        shake256.transformInto(context, 0, context.length, context, 0);
        shake256.transformInto(sig, 0, 57, sig, 0);
        shake256.transformInto(publicKey, 0, 57, publicKey, 0);
        shake256.update(messageHash, 0, messageHash.length);
        byte[] challenge = DigestFactory.finishDigest(shake256);

        // Compute signature S component from challenge, scalar and nonce
        int[] sc = new int[14];
        EdFieldOps.reduceWide(sc, challenge, challenge.length);
        EdFieldOps.scalarMulAdd448(sn, 14, sc, 14, p, 14, -1);

        // Encode signature S component
        byte[] sv = new byte[56];
        EdFieldOps.encodeScalar(sv, sn, 56);
        System.arraycopy(sv, 0, sig, 57, 56);
        sig[113] = 0;
    }

    /**
     * Bad lengths throw, but a nonzero last byte, an undecodable public key or R, or an S for
     * which decodeScalar returns 0 all give false.
     */
    public static Boolean verifyEd448Ctx(byte[] buf, int pos, int len, byte[] context, byte[] publicKey, byte[] sig) throws CryptoException3 {
        if (publicKey.length != 57) throw new CryptoException3("Bad public key parameter length");
        if (sig.length != 114) throw new CryptoException3("Bad signature parameter length");
        if (context.length > 255) throw new CryptoException3("Bad context parameter length");
        FieldElement448 pk = new FieldElement448();
        FieldElement448 r = new FieldElement448();
        FieldElement448 yn = new FieldElement448();
        BlockState tmp = new BlockState();
        Ed448Point point = new Ed448Point();
        Ed448Point result = new Ed448Point();

        // Decode the public key and the signature R component
        if (sig[113] != 0 || !EdFieldOps.decodePoint(point, publicKey) || !EdFieldOps.decodePoint(result, sig)) return false;

        // Read s component from signature
        int[] sc = new int[14];
        byte[] tmp2 = new byte[57];
        // S is taken as sig[57..113], 57 bytes including the trailing zero byte checked above.
        System.arraycopy(sig, 57, tmp2, 0, 57);
        if (EdFieldOps.decodeScalar(sc, tmp2) == 0) return false;

        HashParams512 shake256 = new HashParams512();
        shake256.init(912);

        byte[] ctxSize = ByteArrays4.lengthPrefix(context.length);

        // Compute challenge = SHAKE256(prefix || context length || context || R || public key || msg[0..len])
        shake256.transformInto(ed448PrefixPure, 0, ed448PrefixPure.length, ed448PrefixPure, 0);
        shake256.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        shake256.transformInto(context, 0, context.length, context, 0);
        shake256.transformInto(sig, 0, 57, sig, 0);
        shake256.transformInto(publicKey, 0, 57, publicKey, 0);
        shake256.update(buf, pos, len);
        byte[] challenge = DigestFactory.finishDigest(shake256);

        // Reduce challenge to a scalar
        int[] pkc = new int[14];
        // The 114-byte challenge is reduced into 14 limbs in pkc.
        EdFieldOps.reduceWide(pkc, challenge, challenge.length);

        // Compute signature verification result
        EdFieldOps.decodeScalar(new int[14], sig);
        // pk is loaded from the S limbs. yn is loaded from the public-key point and then from the
        // challenge limbs. The decoded R is squared into tmp, which is multiplied into yn.
        EdFieldOps.setFromInts(pk, sc, 448);
        EdFieldOps.setFromPoint(yn, point);
        EdFieldOps.setFromInts(yn, pkc);
        EdFieldOps.setFromPoint(r, result);
        EdFieldOps.squareInto(tmp, r);
        EdFieldOps.multiplyInto(yn, tmp);

        // Compare both sides of the verification equation
        EdFieldOps.normalize(pk);
        EdFieldOps.normalize(yn);
        return EdFieldOps.equalFields(yn, pk);
    }

    public static Boolean verifyEd448Prehashed(byte[] buf, int pos, int len, Boolean prehashed, byte[] context, byte[] publicKey, byte[] sig) throws CryptoException3 {
        if (publicKey.length != 57) throw new CryptoException3("Bad public key parameter length");
        if (sig.length != 114) throw new CryptoException3("Bad signature parameter length");
        if (context.length > 255) throw new CryptoException3("Bad context parameter length");
        FieldElement448 r = new FieldElement448();
        FieldElement448 yn = new FieldElement448();
        FieldElement448 y = new FieldElement448();
        BlockState tmp = new BlockState();
        Ed448Point point = new Ed448Point();
        Ed448Point result = new Ed448Point();
        // As in verifyEd448Ctx, the decoding and S checks come before hashing, so a rejected
        // signature returns false even when the prehash length is wrong.
        if (sig[113] != 0 || !EdFieldOps.decodePoint(point, publicKey) || !EdFieldOps.decodePoint(result, sig)) return false;
        int[] sc = new int[14];
        byte[] tmp2 = new byte[57];
        System.arraycopy(sig, 57, tmp2, 0, 57);
        if (EdFieldOps.decodeScalar(sc, tmp2) == 0) return false;

        HashParams512 shake256 = new HashParams512();
        byte[] messageHash;
        if (prehashed) {
            if (len != 64) throw new CryptoException3("Bad message hash length");
            messageHash = new byte[len];
            System.arraycopy(buf, pos, messageHash, 0, len);
        } else {
            shake256.init(512);
            // init(512) gives the 64-byte message hash that the prehashed path would otherwise
            // require from the caller.
            messageHash = shake256.digestRange(buf, pos, len);
        }
        // The reset and init(912) prepare the same digest for the 114-byte challenge.
        shake256.reset();
        shake256.init(912);

        byte[] ctxSize = ByteArrays4.lengthPrefix(context.length);

        // Compute challenge = SHAKE256(prefix || context length || context || R || public key || message hash)
        shake256.transformInto(ed448PrefixPrehashed, 0, ed448PrefixPrehashed.length, ed448PrefixPrehashed, 0);
        shake256.transformInto(ctxSize, 0, ctxSize.length, ctxSize, 0);
        shake256.transformInto(context, 0, context.length, context, 0);
        shake256.transformInto(sig, 0, 57, sig, 0);
        shake256.transformInto(publicKey, 0, 57, publicKey, 0);
        shake256.update(messageHash, 0, messageHash.length);
        byte[] challenge = DigestFactory.finishDigest(shake256);

        // Reduce challenge to a scalar
        int[] sm = new int[14];
        int[] sigScalar = new int[14];
        EdFieldOps.reduceWide(sm, challenge, challenge.length);
        EdFieldOps.decodeScalar(sigScalar, sig);

        // Compute signature verification result
        EdFieldOps.setFromInts(r, sc, 448);
        EdFieldOps.setFromPoint(yn, point);
        EdFieldOps.setFromInts(yn, sm);
        EdFieldOps.setFromPoint(y, result);
        EdFieldOps.squareInto(tmp, y);
        EdFieldOps.multiplyInto(yn, tmp);

        // Compare both sides of the verification equation
        EdFieldOps.normalize(r);
        EdFieldOps.normalize(yn);
        return EdFieldOps.equalFields(yn, r);
    }

    /**
     * Uses the same hash and clamp as the 448 signers (&= -4 equals &= ~3), so the encoded point
     * matches the scalar they decode.
     */
    public static void derivePublicKey448(byte[] privateKey, byte[] publicKey) throws CryptoException3 {
        if (privateKey.length != 57 || publicKey.length != 57) throw new CryptoException3("Bad key parameter length");
        Ed448Point point = new Ed448Point();

        int[] p = new int[14];
        HashParams512 shake256 = new HashParams512();
        shake256.init(912);
        byte[] priv = shake256.digestRange(privateKey, 0, 57);
        priv[0] &= -4;
        priv[55] |= -128;
        EdFieldOps.decodeScalar(p, priv);
        EdFieldOps.setPoint(point, p);
        EdFieldOps.encodePoint(publicKey, point);
    }

    /**
     * Overwrites privateKey with random bytes, then derives publicKey from it; both arrays must be
     * 57 bytes.
     */
    public static void generateKeyPair448(byte[] publicKey, byte[] privateKey) throws CryptoException3 {
        if (privateKey.length != 57 || publicKey.length != 57) throw new CryptoException3("Bad key parameter length");
        DigestFactory.createRandom("RNG").fill(privateKey);
        derivePublicKey448(privateKey, publicKey);
    }

    /**
     * Treats null and empty keys as absent. The result is true only if at least one key is
     * present, each present key is 32 or 57 bytes long, and the lengths match when both are
     * present. With checkPublic and both keys present, it re-derives the public key and compares
     * it. Example: a 32-byte private key with a 57-byte public key returns false without deriving.
     */
    public static boolean isValidKeyPair(byte[] publicKey, byte[] privateKey, boolean checkPublic) throws CryptoException3 {
        Boolean hasPub = publicKey != null && publicKey.length > 0;
        Boolean hasPriv = privateKey != null && privateKey.length > 0;
        // The non-short-circuit OR starts valid as true when either key is present, so two absent
        // keys give false.
        boolean valid = hasPriv | hasPub;
        if (hasPub) {
            valid &= publicKey.length == 32 || publicKey.length == 57;
        }
        if (hasPriv) {
            valid &= privateKey.length == 32 || privateKey.length == 57;
            if (hasPub) {
                valid &= privateKey.length == publicKey.length;
            }
        }
        if (valid && checkPublic && hasPub && hasPriv) {
            byte[] publicCheck;
            if (publicKey.length == 32) {
                publicCheck = new byte[32];
                derivePublicKey25519(privateKey, publicCheck);
                valid = ByteArrays4.equal(publicKey, publicCheck);
            } else if (publicKey.length == 57) {
                publicCheck = new byte[57];
                derivePublicKey448(privateKey, publicCheck);
                valid = ByteArrays4.equal(publicKey, publicCheck);
            } else {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Picks the curve by length alone. Exactly 32 bytes takes the 25519 path, and any other length
     * takes the 448 path, which throws CryptoException3 unless the length is 57.
     */
    public static byte[] derivePublicKey(byte[] privateKey) throws CryptoException3 {
        byte[] publicKey;
        Boolean is25519 = privateKey.length == 32;
        if (is25519) {
            publicKey = new byte[32];
            derivePublicKey25519(privateKey, publicKey);
        } else {
            publicKey = new byte[57];
            derivePublicKey448(privateKey, publicKey);
        }
        return publicKey;
    }
}
