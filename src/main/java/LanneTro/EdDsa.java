/*
 * Signs and verifies messages and derives public keys for two key sizes. The first uses 32-byte
 * keys, 64-byte signatures and a SHA512 engine. The second uses 57-byte keys, 114-byte signatures
 * and a BufferSizes digest set to 912 output bits. Every signing path hashes the private key,
 * clamps the scalar half, and hashes the other half with the message to get a nonce. It turns that
 * nonce into the point written as the first signature half, then hashes that point, the public key
 * and the message into a challenge that is combined into the second half. Verification recomputes
 * the same challenge from the signature's first half and the public key, then compares points.
 * Each call builds its own hash engine and point objects, so calls share no state except the
 * static tag arrays.
 */
package LanneTro;

class EdDsa {
   /**
    * Prefix hashed ahead of the context length and the context bytes in the 32-byte context
    * variants; it ends in byte 0, while domainTag25519Ph is identical except for a final byte 1,
    * so the plain-context and prehash modes never hash the same input.
    */
   private static final byte[] domainTag25519 = { (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'2', (byte)'5', (byte)'5', (byte)'1', (byte)'9', (byte)' ', (byte)'n', (byte)'o', (byte)' ', (byte)'E', (byte)'d', (byte)'2', (byte)'5', (byte)'5', (byte)'1', (byte)'9', (byte)' ', (byte)'c', (byte)'o', (byte)'l',
            (byte)'l', (byte)'i', (byte)'s', (byte)'i', (byte)'o', (byte)'n', (byte)'s', (byte)0 };

    private static final byte[] domainTag25519Ph = { (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'2', (byte)'5', (byte)'5', (byte)'1', (byte)'9', (byte)' ', (byte)'n', (byte)'o', (byte)' ', (byte)'E', (byte)'d', (byte)'2', (byte)'5', (byte)'5', (byte)'1', (byte)'9', (byte)' ', (byte)'c', (byte)'o', (byte)'l',
            (byte)'l', (byte)'i', (byte)'s', (byte)'i', (byte)'o', (byte)'n', (byte)'s', (byte)1 };

    /**
     * Prefixes for the 57-byte variants: the one ending in 0 is used by sign448/verify448, and the
     * one ending in 1 by sign448WithFlag/verify448WithFlag.
     */
    private static final byte[] domainTag448 = { (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'4', (byte)'4', (byte)'8', (byte)0 };

    private static final byte[] domainTag448Ph = { (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'4', (byte)'4', (byte)'8', (byte)1 };
    private static final byte[] derivePkTag = { (byte)'d', (byte)'e', (byte)'r', (byte)'i', (byte)'v', (byte)'e', (byte)'p', (byte)'k' };
    private static final byte[] signNonceTag = { (byte)'s', (byte)'i', (byte)'g', (byte)'n', (byte)'o', (byte)'n', (byte)'c', (byte)'e' };

    /**
     * Produces the 64-byte form with no prefix or context: bytes 0..31 receive the encoded nonce
     * point and bytes 32..63 the scalar. The signature array may be longer than 64, but only its
     * first 64 bytes are written. The publicKey is hashed as given and is not rederived from
     * privateKey.
     */
    public static void sign(byte[] message, int offset, int length, byte[] publicKey, byte[] privateKey, byte[] signature) throws ProcessingException {
        if (privateKey.length != 32 || publicKey.length != 32)
            throw new ProcessingException("Bad key parameter length");
        if (signature.length < 64)
            throw new ProcessingException("Bad signature parameter length");
        Ed25519Point point = new Ed25519Point();
        HashAlgorithm hashAlgorithm = CryptoUtils.getDigestEngine("SHA512");
        // The 64-byte digest splits in two: bytes 0..31 become the secret scalar after clamping,
        // and bytes 32..63 only seed the nonce hash.
        byte[] expandedKey = hashAlgorithm.resetAndDigest(privateKey, 0, privateKey.length);
        // clamp the secret scalar
        expandedKey[0] = (byte)(expandedKey[0] & 0xF8);
        // Clamping clears the low three bits of byte 0 and the top two bits of byte 31, then sets
        // bit 6 of byte 31; for example, 0xFF becomes 0xF8 in byte 0 and 0x7F in byte 31.
        expandedKey[31] = (byte)((byte)(expandedKey[31] & 0x3F) | 0x40);
        hashAlgorithm.reset();
        // Nonce hash input is the upper half of the expanded key followed by the message slice, so
        // the same key and message always give the same nonce.
        hashAlgorithm.processInto(expandedKey, 32, 32, expandedKey, 32);
        hashAlgorithm.process(message, offset, length);
        byte[] nonce = CryptoUtils.getParamBytes(hashAlgorithm);
        // The 64-byte hash is reduced in place before it is multiplied with the base point; the
        // unreduced value is never used afterwards.
        EdArithmetic.reduceScalar(nonce);
        EdArithmetic.scalarMultBase(point, nonce);
        // The encoded point must be in signature[0..31] before the second hash, because the
        // challenge hash reads those bytes back out of the signature array.
        EdArithmetic.encodePoint(signature, point);
        hashAlgorithm.reset();
        // Challenge input order is encoded point, then public key, then message; verify rebuilds
        // exactly this order, so reordering any step breaks verification.
        hashAlgorithm.processInto(signature, 0, 32, signature, 0);
        hashAlgorithm.processInto(publicKey, 0, 32, publicKey, 0);
        hashAlgorithm.process(message, offset, length);
        byte[] challenge = CryptoUtils.getParamBytes(hashAlgorithm);
        EdArithmetic.reduceScalar(challenge);
        // Writes the 32-byte scalar at offset 32 from the challenge, the clamped key and the
        // nonce, completing the 64-byte signature.
        EdArithmetic.writeSignatureScalar(signature, 32, challenge, expandedKey, nonce);
    }

    /**
     * Context form: the context must be 1..255 bytes, so an empty context throws here, unlike the
     * prehash overload, which accepts an empty one.
     */
    public static void sign(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws ProcessingException {
        if (privateKey.length != 32 || publicKey.length != 32)
            throw new ProcessingException("Bad key parameter length");
        if (context.length == 0 || context.length > 255)
            throw new ProcessingException("Bad context parameter length");
        if (signature.length < 64)
            throw new ProcessingException("Bad signature parameter length");
        Ed25519Point point = new Ed25519Point();
        HashAlgorithm hashAlgorithm = CryptoUtils.getDigestEngine("SHA512");
        // digest over the whole privateKey array; the length check above guarantees these are
        // exactly 32 bytes, matching the slice hashed by the other overloads.
        byte[] expandedKey = hashAlgorithm.digest(privateKey);
        // clamp the secret scalar
        expandedKey[0] = (byte)(expandedKey[0] & 0xF8);
        expandedKey[31] = (byte)((byte)(expandedKey[31] & 0x3F) | 0x40);
        hashAlgorithm.reset();
        // Both hashes in this method are prefixed with tag, encoded context length and context, in
        // that order, before the same inputs the plain overload uses.
        hashAlgorithm.processInto(domainTag25519, 0, domainTag25519.length, domainTag25519, 0);
        // Computed once and reused for the challenge hash, so both hashes carry the identical
        // length encoding.
        byte[] lengthBytes = StringUtil3.encodeLength(context.length);
        hashAlgorithm.processInto(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        hashAlgorithm.processInto(context, 0, context.length, context, 0);
        hashAlgorithm.processInto(expandedKey, 32, 32, expandedKey, 32);
        hashAlgorithm.process(message, offset, length);
        byte[] nonce = CryptoUtils.getParamBytes(hashAlgorithm);
        EdArithmetic.reduceScalar(nonce);
        EdArithmetic.scalarMultBase(point, nonce);
        EdArithmetic.encodePoint(signature, point);
        hashAlgorithm.reset();
        hashAlgorithm.processInto(domainTag25519, 0, domainTag25519.length, domainTag25519, 0);
        hashAlgorithm.processInto(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        hashAlgorithm.processInto(context, 0, context.length, context, 0);
        hashAlgorithm.processInto(signature, 0, 32, signature, 0);
        hashAlgorithm.processInto(publicKey, 0, 32, publicKey, 0);
        hashAlgorithm.process(message, offset, length);
        byte[] challenge = CryptoUtils.getParamBytes(hashAlgorithm);
        EdArithmetic.reduceScalar(challenge);
        EdArithmetic.writeSignatureScalar(signature, 32, challenge, expandedKey, nonce);
    }

    /**
     * Prehash form: the context may be 0..255 bytes, and a null prehashed throws
     * NullPointerException at booleanValue. Nonce and challenge hash the 64-byte message digest
     * instead of the message itself.
     */
    public static void sign(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws ProcessingException {
        if (privateKey.length != 32 || publicKey.length != 32)
            throw new ProcessingException("Bad key parameter length");
        if (context.length > 255)
            throw new ProcessingException("Bad context parameter length");
        if (signature.length < 64)
            throw new ProcessingException("Bad signature parameter length");
        byte[] messageHash;
        Ed25519Point point = new Ed25519Point();
        HashAlgorithm hashAlgorithm = CryptoUtils.getDigestEngine("SHA512");
        if (prehashed.booleanValue()) {
            // A caller-supplied digest must be exactly 64 bytes; for example, passing a 32-byte
            // hash with prehashed true throws rather than signing.
            if (length != 64)
                throw new ProcessingException("Bad message hash length");
            messageHash = new byte[length];
            System.arraycopy(message, offset, messageHash, 0, length);
        } else {
            // Otherwise the slice is hashed with the same SHA512 engine, so both branches leave a
            // 64-byte messageHash; the reset readies the engine for the key hash.
            messageHash = hashAlgorithm.resetAndDigest(message, offset, length);
            hashAlgorithm.reset();
        }
        byte[] expandedKey = hashAlgorithm.resetAndDigest(privateKey, 0, privateKey.length);
        // clamp the secret scalar
        expandedKey[0] = (byte)(expandedKey[0] & 0xF8);
        expandedKey[31] = (byte)((byte)(expandedKey[31] & 0x3F) | 0x40);
        hashAlgorithm.reset();
        // The prefix ends in byte 1, which keeps these signatures distinct from the context
        // overload even for equal context and data.
        hashAlgorithm.processInto(domainTag25519Ph, 0, domainTag25519Ph.length, domainTag25519Ph, 0);
        byte[] lengthBytes = StringUtil3.encodeLength(context.length);
        hashAlgorithm.processInto(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        hashAlgorithm.processInto(context, 0, context.length, context, 0);
        hashAlgorithm.processInto(expandedKey, 32, 32, expandedKey, 32);
        hashAlgorithm.process(messageHash, 0, messageHash.length);
        byte[] nonce = CryptoUtils.getParamBytes(hashAlgorithm);
        EdArithmetic.reduceScalar(nonce);
        EdArithmetic.scalarMultBase(point, nonce);
        EdArithmetic.encodePoint(signature, point);
        hashAlgorithm.reset();
        hashAlgorithm.processInto(domainTag25519Ph, 0, domainTag25519Ph.length, domainTag25519Ph, 0);
        hashAlgorithm.processInto(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        hashAlgorithm.processInto(context, 0, context.length, context, 0);
        hashAlgorithm.processInto(signature, 0, 32, signature, 0);
        hashAlgorithm.processInto(publicKey, 0, 32, publicKey, 0);
        hashAlgorithm.process(messageHash, 0, messageHash.length);
        byte[] challenge = CryptoUtils.getParamBytes(hashAlgorithm);
        EdArithmetic.reduceScalar(challenge);
        EdArithmetic.writeSignatureScalar(signature, 32, challenge, expandedKey, nonce);
    }

    /**
     * Passes straight to the context overload with the same argument order.
     */
    public static void signWithContext(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws ProcessingException { sign(message, offset, length, context, publicKey, privateKey, signature); }

    /**
     * Boxes the primitive flag, so this entry point cannot hit the null Boolean case of the
     * overload it calls.
     */
    public static void signWithFlag(byte[] message, int offset, int length, boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws ProcessingException { sign(message, offset, length, Boolean.valueOf(prehashed), context, publicKey, privateKey, signature); }

    /**
     * Wrong array lengths throw, while malformed signature content returns false. The signature
     * must be exactly 64 bytes, unlike sign, which accepts a longer buffer.
     */
    public static Boolean verify(byte[] message, int offset, int length, byte[] publicKey, byte[] signature) throws ProcessingException {
        if (publicKey.length != 32)
            throw new ProcessingException("Bad public key parameter length");
        if (signature.length != 64)
            throw new ProcessingException("Bad signature parameter length");
        boolean matches = true;
        Ed25519Point point = new Ed25519Point();
        Ed25519Scalar scalar = new Ed25519Scalar();
        HashAlgorithm hashAlgorithm = CryptoUtils.getDigestEngine("SHA512");
        // Rejects any signature whose byte 63 has one of its top three bits set; for example, 0x20
        // or 0x80 there returns false before any hashing. A public key that fails to decode also
        // returns false.
        if ((signature[63] & 0xE0) != 0 || !EdArithmetic.decodePoint(point, publicKey))
            return Boolean.valueOf(false);
        byte[] sBytes = new byte[32];
        // Copies the scalar half out, because the scalar multiplication takes a separate 32-byte
        // array.
        System.arraycopy(signature, 32, sBytes, 0, 32);
        // The engine is freshly obtained, so no reset precedes this first chunk; the inputs mirror
        // the challenge hash in sign without prefix or context.
        hashAlgorithm.processInto(signature, 0, 32, signature, 0);
        hashAlgorithm.processInto(publicKey, 0, 32, publicKey, 0);
        hashAlgorithm.process(message, offset, length);
        byte[] challenge = CryptoUtils.getParamBytes(hashAlgorithm);
        EdArithmetic.reduceScalar(challenge);
        // Combines the challenge, the decoded public point and the signature scalar into one
        // point, which is then encoded and compared against the first signature half.
        EdArithmetic.doubleScalarMult(scalar, challenge, point, sBytes);
        byte[] encoded = new byte[32];
        EdArithmetic.encodeResult(encoded, scalar);
        // Compares only bytes 0..31 and stops at the first mismatch; the scalar half takes part
        // only through the multiplication above.
        for (byte index = 0; index < 32; index++) {
            if (encoded[index] != signature[index]) {
                matches = false;
                break;
            }
        }
        return Boolean.valueOf(matches);
    }

    /**
     * Counterpart of the context sign overload: the same 1..255 context rule, and the same tag,
     * length and context prefix before the challenge inputs.
     */
    public static Boolean verifyWithContext(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] signature) throws ProcessingException {
        if (publicKey.length != 32)
            throw new ProcessingException("Bad public key parameter length");
        if (signature.length != 64)
            throw new ProcessingException("Bad signature parameter length");
        if (context.length == 0 || context.length > 255)
            throw new ProcessingException("Bad context parameter length");
        boolean matches = true;
        Ed25519Point point = new Ed25519Point();
        Ed25519Scalar scalar = new Ed25519Scalar();
        HashAlgorithm hashAlgorithm = CryptoUtils.getDigestEngine("SHA512");
        if ((signature[63] & 0xE0) != 0 || !EdArithmetic.decodePoint(point, publicKey))
            return Boolean.valueOf(false);
        byte[] sBytes = new byte[32];
        System.arraycopy(signature, 32, sBytes, 0, 32);
        byte[] lengthBytes = StringUtil3.encodeLength(context.length);
        hashAlgorithm.processInto(domainTag25519, 0, domainTag25519.length, domainTag25519, 0);
        hashAlgorithm.processInto(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        hashAlgorithm.processInto(context, 0, context.length, context, 0);
        hashAlgorithm.processInto(signature, 0, 32, signature, 0);
        hashAlgorithm.processInto(publicKey, 0, 32, publicKey, 0);
        hashAlgorithm.process(message, offset, length);
        byte[] challenge = CryptoUtils.getParamBytes(hashAlgorithm);
        EdArithmetic.reduceScalar(challenge);
        EdArithmetic.doubleScalarMult(scalar, challenge, point, sBytes);
        byte[] encoded = new byte[32];
        EdArithmetic.encodeResult(encoded, scalar);
        for (byte index = 0; index < 32; index++) {
            if (encoded[index] != signature[index]) {
                matches = false;
                break;
            }
        }
        return Boolean.valueOf(matches);
    }

    /**
     * Counterpart of the prehash sign overload: the context may be empty, and messageHash stands
     * in for the message in the challenge.
     */
    public static Boolean verifyWithFlag(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] signature) throws ProcessingException {
        if (publicKey.length != 32)
            throw new ProcessingException("Bad public key parameter length");
        if (signature.length != 64)
            throw new ProcessingException("Bad signature parameter length");
        if (context.length > 255)
            throw new ProcessingException("Bad context parameter length");
        boolean matches = true;
        Ed25519Point point = new Ed25519Point();
        Ed25519Scalar scalar = new Ed25519Scalar();
        // This check runs before the prehashed length test, so a malformed signature or public key
        // returns false even when the supplied hash has the wrong length, which would otherwise
        // throw.
        if ((signature[63] & 0xE0) != 0 || !EdArithmetic.decodePoint(point, publicKey))
            return Boolean.valueOf(false);
        HashAlgorithm hashAlgorithm = CryptoUtils.getDigestEngine("SHA512");
        byte[] messageHash;
        if (prehashed.booleanValue()) {
            if (length != 64)
                throw new ProcessingException("Bad message hash length");
            messageHash = new byte[length];
            System.arraycopy(message, offset, messageHash, 0, length);
        } else {
            // The reset after hashing the message lets the challenge hash start clean on the same
            // engine.
            messageHash = hashAlgorithm.resetAndDigest(message, offset, length);
            hashAlgorithm.reset();
        }
        byte[] sBytes = new byte[32];
        System.arraycopy(signature, 32, sBytes, 0, 32);
        byte[] lengthBytes = StringUtil3.encodeLength(context.length);
        hashAlgorithm.processInto(domainTag25519Ph, 0, domainTag25519Ph.length, domainTag25519Ph, 0);
        hashAlgorithm.processInto(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        hashAlgorithm.processInto(context, 0, context.length, context, 0);
        hashAlgorithm.processInto(signature, 0, 32, signature, 0);
        hashAlgorithm.processInto(publicKey, 0, 32, publicKey, 0);
        hashAlgorithm.process(messageHash, 0, messageHash.length);
        byte[] challenge = CryptoUtils.getParamBytes(hashAlgorithm);
        EdArithmetic.reduceScalar(challenge);
        EdArithmetic.doubleScalarMult(scalar, challenge, point, sBytes);
        byte[] encoded = new byte[32];
        EdArithmetic.encodeResult(encoded, scalar);
        for (byte index = 0; index < 32; index++) {
            if (encoded[index] != signature[index]) {
                matches = false;
                break;
            }
        }
        return Boolean.valueOf(matches);
    }

    /**
     * Signs with 57-byte keys, a 0..255-byte context and a buffer of exactly 114 bytes: bytes
     * 0..56 receive the encoded point, bytes 57..112 the scalar, and byte 113 is zeroed.
     */
    public static void sign448(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws ProcessingException {
        if (privateKey.length != 57 || publicKey.length != 57)
            throw new ProcessingException("Bad key parameter length");
        if (context.length > 255)
            throw new ProcessingException("Bad context parameter length");
        if (signature.length != 114)
            throw new ProcessingException("Bad signature parameter length");
        Ed448Point2 point = new Ed448Point2();
        BufferSizes bufferSizes = new BufferSizes();
        // 912 bits is 114 bytes, so the expanded key holds the scalar half in bytes 0..56 and the
        // nonce seed in bytes 57..113.
        bufferSizes.setOutputBits(912);
        byte[] expandedKey = bufferSizes.resetAndDigest(privateKey, 0, 57);
        // clamp the secret scalar
        expandedKey[0] = (byte)(expandedKey[0] & 0xFC);
        // Clamping clears the low two bits of byte 0 and sets the top bit of byte 55; for example,
        // 0x03 in byte 0 becomes 0x00, and 0x00 in byte 55 becomes 0x80.
        expandedKey[55] = (byte)(expandedKey[55] | 0x80);
        // Fourteen 32-bit words hold 448 bits, the width used for every scalar in these variants.
        int[] secretScalar = new int[14];
        EdArithmetic.decodeScalar448(secretScalar, expandedKey);
        bufferSizes.reset();
        // Every reset here is followed by setOutputBits(912) before hashing, so each hash in this
        // method yields 114 bytes.
        bufferSizes.setOutputBits(912);
        bufferSizes.process(domainTag448, 0, domainTag448.length, domainTag448, 0);
        byte[] lengthBytes = StringUtil3.encodeLength(context.length);
        bufferSizes.process(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        bufferSizes.process(context, 0, context.length, context, 0);
        // Hashes the nonce seed half, bytes 57..113, after the tag and context.
        bufferSizes.process(expandedKey, 57, 57, expandedKey, 57);
        bufferSizes.process(message, offset, length);
        byte[] nonceHash = CryptoUtils.getParamBytes(bufferSizes);
        int[] nonce = new int[14];
        // Reduces the full 114-byte hash into the 14-word nonce scalar.
        EdArithmetic.reduceScalar448(nonce, nonceHash, nonceHash.length);
        EdArithmetic.scalarMultBase448(point, nonce);
        // Writes the encoded point into signature[0..56], which the challenge hash below reads
        // back.
        EdArithmetic.encodePoint448(signature, point);
        bufferSizes.reset();
        bufferSizes.setOutputBits(912);
        bufferSizes.process(domainTag448, 0, domainTag448.length, domainTag448, 0);
        bufferSizes.process(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        bufferSizes.process(context, 0, context.length, context, 0);
        bufferSizes.process(signature, 0, 57, signature, 0);
        bufferSizes.process(publicKey, 0, 57, publicKey, 0);
        bufferSizes.process(message, offset, length);
        byte[] challengeHash = CryptoUtils.getParamBytes(bufferSizes);
        int[] challenge = new int[14];
        EdArithmetic.reduceScalar448(challenge, challengeHash, challengeHash.length);
        // Combines challenge, secret scalar and nonce, leaving the result in the nonce array,
        // which therefore no longer holds the nonce.
        EdArithmetic.mulAdd448(nonce, 14, challenge, 14, secretScalar, 14, -1);
        byte[] scalarBytes = new byte[56];
        // Only 56 bytes are encoded and copied to 57..112; byte 113 is forced to 0, which the
        // verify methods require.
        EdArithmetic.encodeScalar448(scalarBytes, nonce, 56);
        System.arraycopy(scalarBytes, 0, signature, 57, 56);
        signature[113] = 0;
    }

    /**
     * Prehash form of sign448: either a caller-supplied 64-byte hash or a 512-bit, 64-byte digest
     * of the message is signed, under the tag ending in byte 1.
     */
    public static void sign448WithFlag(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws ProcessingException {
        if (privateKey.length != 57 || publicKey.length != 57)
            throw new ProcessingException("Bad key parameter length");
        if (context.length > 255)
            throw new ProcessingException("Bad context parameter length");
        if (signature.length != 114)
            throw new ProcessingException("Bad signature parameter length");
        byte[] messageHash;
        Ed448Point2 point = new Ed448Point2();
        BufferSizes bufferSizes = new BufferSizes();
        if (prehashed.booleanValue()) {
            if (length != 64)
                throw new ProcessingException("Bad message hash length");
            messageHash = new byte[length];
            System.arraycopy(message, offset, messageHash, 0, length);
        } else {
            // Sets 512 output bits before hashing the message, so this branch also yields a
            // 64-byte messageHash.
            bufferSizes.setOutputBits(512);
            messageHash = bufferSizes.resetAndDigest(message, offset, length);
        }
        // Switches the same digest back to 912 bits before hashing the private key.
        bufferSizes.reset();
        bufferSizes.setOutputBits(912);
        byte[] expandedKey = bufferSizes.resetAndDigest(privateKey, 0, 57);
        // clamp the secret scalar
        expandedKey[0] = (byte)(expandedKey[0] & 0xFC);
        expandedKey[55] = (byte)(expandedKey[55] | 0x80);
        int[] secretScalar = new int[14];
        EdArithmetic.decodeScalar448(secretScalar, expandedKey);
        bufferSizes.reset();
        bufferSizes.setOutputBits(912);
        bufferSizes.process(domainTag448Ph, 0, domainTag448Ph.length, domainTag448Ph, 0);
        byte[] lengthBytes = StringUtil3.encodeLength(context.length);
        bufferSizes.process(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        bufferSizes.process(context, 0, context.length, context, 0);
        bufferSizes.process(expandedKey, 57, 57, expandedKey, 57);
        bufferSizes.process(messageHash, 0, messageHash.length);
        byte[] nonceHash = CryptoUtils.getParamBytes(bufferSizes);
        int[] nonce = new int[14];
        EdArithmetic.reduceScalar448(nonce, nonceHash, nonceHash.length);
        EdArithmetic.scalarMultBase448(point, nonce);
        EdArithmetic.encodePoint448(signature, point);
        bufferSizes.reset();
        bufferSizes.setOutputBits(912);
        bufferSizes.process(domainTag448Ph, 0, domainTag448Ph.length, domainTag448Ph, 0);
        bufferSizes.process(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        bufferSizes.process(context, 0, context.length, context, 0);
        bufferSizes.process(signature, 0, 57, signature, 0);
        bufferSizes.process(publicKey, 0, 57, publicKey, 0);
        bufferSizes.process(messageHash, 0, messageHash.length);
        byte[] challengeHash = CryptoUtils.getParamBytes(bufferSizes);
        int[] challenge = new int[14];
        EdArithmetic.reduceScalar448(challenge, challengeHash, challengeHash.length);
        EdArithmetic.mulAdd448(nonce, 14, challenge, 14, secretScalar, 14, -1);
        byte[] scalarBytes = new byte[56];
        EdArithmetic.encodeScalar448(scalarBytes, nonce, 56);
        System.arraycopy(scalarBytes, 0, signature, 57, 56);
        signature[113] = 0;
    }

    /**
     * Wrong array lengths throw, while bad content returns false. The checks cover byte 113, the
     * public key, the first-half point and the scalar, all before any hashing or the prehashed
     * length test.
     */
    public static Boolean verify448WithFlag(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] signature) throws ProcessingException {
        if (publicKey.length != 57)
            throw new ProcessingException("Bad public key parameter length");
        if (signature.length != 114)
            throw new ProcessingException("Bad signature parameter length");
        if (context.length > 255)
            throw new ProcessingException("Bad context parameter length");
        Field448Element combined = new Field448Element();
        Field448Element rExtended = new Field448Element();
        Field448Element sBase = new Field448Element();
        Field448Temp field448Temp = new Field448Temp();
        Ed448Point2 publicPoint = new Ed448Point2();
        Ed448Point2 rPoint = new Ed448Point2();
        // Byte 113 must be 0, matching what the signing methods write there.
        if (signature[113] != 0 || !EdArithmetic.decodePoint448(publicPoint, publicKey))
            return Boolean.valueOf(false);
        // Decodes the nonce point from the start of the signature, that is, its first 57 bytes.
        if (!EdArithmetic.decodePoint448(rPoint, signature))
            return Boolean.valueOf(false);
        byte[] sBytes = new byte[57];
        int[] sScalar = new int[14];
        System.arraycopy(signature, 57, sBytes, 0, 57);
        // A zero return from decoding the copied 57 scalar bytes rejects the signature.
        if (EdArithmetic.decodeScalar448(sScalar, sBytes) == 0)
            return Boolean.valueOf(false);
        BufferSizes bufferSizes = new BufferSizes();
        byte[] messageHash;
        if (prehashed.booleanValue()) {
            if (length != 64)
                throw new ProcessingException("Bad message hash length");
            messageHash = new byte[length];
            System.arraycopy(message, offset, messageHash, 0, length);
        } else {
            bufferSizes.setOutputBits(512);
            messageHash = bufferSizes.resetAndDigest(message, offset, length);
        }
        // Reset and switched to 912 bits, because the non-prehashed branch left the digest at 512
        // bits.
        bufferSizes.reset();
        bufferSizes.setOutputBits(912);
        bufferSizes.process(domainTag448Ph, 0, domainTag448Ph.length, domainTag448Ph, 0);
        byte[] lengthBytes = StringUtil3.encodeLength(context.length);
        bufferSizes.process(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        bufferSizes.process(context, 0, context.length, context, 0);
        bufferSizes.process(signature, 0, 57, signature, 0);
        bufferSizes.process(publicKey, 0, 57, publicKey, 0);
        bufferSizes.process(messageHash, 0, messageHash.length);
        byte[] challengeHash = CryptoUtils.getParamBytes(bufferSizes);
        int[] challenge = new int[14];
        int[] rScalar = new int[14];
        EdArithmetic.reduceScalar448(challenge, challengeHash, challengeHash.length);
        EdArithmetic.decodeScalar448(rScalar, signature);
        // Builds the point from the signature scalar on one side, and the challenge times the
        // public point plus the decoded nonce point on the other.
        EdArithmetic.scalarMultBaseExtended(sBase, sScalar, 448);
        EdArithmetic.toExtended(combined, publicPoint);
        EdArithmetic.scalarMult448(combined, challenge);
        EdArithmetic.toExtended(rExtended, rPoint);
        EdArithmetic.prepareAddend(field448Temp, rExtended);
        EdArithmetic.addPoint448(combined, field448Temp);
        // Both sides are normalized before comparison so that equal points with different internal
        // representations still compare equal.
        EdArithmetic.normalize448(sBase);
        EdArithmetic.normalize448(combined);
        if (!EdArithmetic.pointsEqual448(combined, sBase))
            return Boolean.valueOf(false);
        return Boolean.valueOf(true);
    }

    /**
     * Non-prehash counterpart: the tag ends in byte 0 and the raw message slice replaces
     * messageHash; the digest is new, so it needs no reset before setOutputBits.
     */
    public static Boolean verify448(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] signature) throws ProcessingException {
        if (publicKey.length != 57)
            throw new ProcessingException("Bad public key parameter length");
        if (signature.length != 114)
            throw new ProcessingException("Bad signature parameter length");
        if (context.length > 255)
            throw new ProcessingException("Bad context parameter length");
        Field448Element combined = new Field448Element();
        Field448Element rExtended = new Field448Element();
        Field448Element sBase = new Field448Element();
        Field448Temp field448Temp = new Field448Temp();
        Ed448Point2 publicPoint = new Ed448Point2();
        Ed448Point2 rPoint = new Ed448Point2();
        if (signature[113] != 0 || !EdArithmetic.decodePoint448(publicPoint, publicKey))
            return Boolean.valueOf(false);
        if (!EdArithmetic.decodePoint448(rPoint, signature))
            return Boolean.valueOf(false);
        byte[] sBytes = new byte[57];
        int[] sScalar = new int[14];
        System.arraycopy(signature, 57, sBytes, 0, 57);
        if (EdArithmetic.decodeScalar448(sScalar, sBytes) == 0)
            return Boolean.valueOf(false);
        BufferSizes bufferSizes = new BufferSizes();
        bufferSizes.setOutputBits(912);
        bufferSizes.process(domainTag448, 0, domainTag448.length, domainTag448, 0);
        byte[] lengthBytes = StringUtil3.encodeLength(context.length);
        bufferSizes.process(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
        bufferSizes.process(context, 0, context.length, context, 0);
        bufferSizes.process(signature, 0, 57, signature, 0);
        bufferSizes.process(publicKey, 0, 57, publicKey, 0);
        bufferSizes.process(message, offset, length);
        byte[] challengeHash = CryptoUtils.getParamBytes(bufferSizes);
        int[] challenge = new int[14];
        int[] rScalar = new int[14];
        EdArithmetic.reduceScalar448(challenge, challengeHash, challengeHash.length);
        EdArithmetic.decodeScalar448(rScalar, signature);
        EdArithmetic.scalarMultBaseExtended(sBase, sScalar, 448);
        EdArithmetic.toExtended(combined, publicPoint);
        EdArithmetic.scalarMult448(combined, challenge);
        EdArithmetic.toExtended(rExtended, rPoint);
        EdArithmetic.prepareAddend(field448Temp, rExtended);
        EdArithmetic.addPoint448(combined, field448Temp);
        EdArithmetic.normalize448(sBase);
        EdArithmetic.normalize448(combined);
        if (!EdArithmetic.pointsEqual448(combined, sBase))
            return Boolean.valueOf(false);
        return Boolean.valueOf(true);
    }

    /**
     * Hashes and clamps exactly as sign does, then multiplies the base point by the expanded key
     * and writes the 32-byte encoding into publicKey.
     */
    public static void derivePublicKey(byte[] privateKey, byte[] publicKey) throws ProcessingException {
        if (privateKey.length != 32 || publicKey.length != 32)
            throw new ProcessingException("Bad key parameter length");
        Ed25519Point point = new Ed25519Point();
        HashAlgorithm hashAlgorithm = CryptoUtils.getDigestEngine("SHA512");
        byte[] expandedKey = hashAlgorithm.resetAndDigest(privateKey, 0, privateKey.length);
        // clamp the secret scalar
        expandedKey[0] = (byte)(expandedKey[0] & 0xF8);
        expandedKey[31] = (byte)((byte)(expandedKey[31] & 0x3F) | 0x40);
        EdArithmetic.scalarMultBase(point, expandedKey);
        EdArithmetic.encodePoint(publicKey, point);
    }

    /**
     * Overwrites privateKey with bytes from the "RNG" transform, then derives publicKey from them;
     * both caller arrays must be exactly 32 bytes.
     */
    public static void generateKeyPair(byte[] publicKey, byte[] privateKey) throws ProcessingException {
        if (privateKey.length != 32 || publicKey.length != 32)
            throw new ProcessingException("Bad key parameter length");
        ByteTransform cipher = CryptoUtils.getAsymmetricCipher("RNG");
        CryptoUtils.fillRandom(cipher, privateKey);
        derivePublicKey(privateKey, publicKey);
    }

    /**
     * Same expansion and clamping as sign448, so a key derived here matches the point those
     * signing methods hash as the public key.
     */
    public static void derivePublicKey448(byte[] privateKey, byte[] publicKey) throws ProcessingException {
        if (privateKey.length != 57 || publicKey.length != 57)
            throw new ProcessingException("Bad key parameter length");
        Ed448Point2 point = new Ed448Point2();
        int[] secretScalar = new int[14];
        BufferSizes bufferSizes = new BufferSizes();
        bufferSizes.setOutputBits(912);
        byte[] expandedKey = bufferSizes.resetAndDigest(privateKey, 0, 57);
        // clamp the secret scalar
        expandedKey[0] = (byte)(expandedKey[0] & 0xFC);
        expandedKey[55] = (byte)(expandedKey[55] | 0x80);
        EdArithmetic.decodeScalar448(secretScalar, expandedKey);
        EdArithmetic.scalarMultBase448(point, secretScalar);
        EdArithmetic.encodePoint448(publicKey, point);
    }

    /**
     * Fills the 57-byte privateKey from the "RNG" transform, then derives the 57-byte public key.
     */
    public static void generateKeyPair448(byte[] publicKey, byte[] privateKey) throws ProcessingException {
        if (privateKey.length != 57 || publicKey.length != 57)
            throw new ProcessingException("Bad key parameter length");
        ByteTransform cipher = CryptoUtils.getAsymmetricCipher("RNG");
        CryptoUtils.fillRandom(cipher, privateKey);
        derivePublicKey448(privateKey, publicKey);
    }

    /**
     * Length rules hold only for arrays that are present: a null or empty array is skipped, but if
     * both are missing the result is false. For example, a 32-byte public key with a null private
     * key passes, while lengths 32 and 57 together fail.
     */
    public static boolean checkKeyPair(byte[] publicKey, byte[] privateKey, boolean checkDerivation) throws ProcessingException {
        boolean valid = true;
        Boolean hasPublicKey = Boolean.valueOf((publicKey != null && publicKey.length > 0));
        Boolean hasPrivateKey = Boolean.valueOf((privateKey != null && privateKey.length > 0));
        if (!hasPublicKey.booleanValue() && !hasPrivateKey.booleanValue())
            valid = false;
        if (hasPublicKey.booleanValue())
            valid = (valid && (publicKey.length == 32 || publicKey.length == 57));
        if (hasPrivateKey.booleanValue()) {
            valid = (valid && (privateKey.length == 32 || privateKey.length == 57));
            if (hasPublicKey.booleanValue())
                valid = (valid && privateKey.length == publicKey.length);
        }
        // Rederivation runs only when requested and both keys are present and valid; it compares
        // the derived key byte for byte with the supplied one.
        if (valid && checkDerivation && hasPublicKey.booleanValue() && hasPrivateKey.booleanValue())
            if (publicKey.length == 32) {
                byte[] derived = new byte[32];
                derivePublicKey(privateKey, derived);
                valid = StringUtil3.bytesEqual(publicKey, derived);
            } else if (publicKey.length == 57) {
                byte[] derived = new byte[57];
                derivePublicKey448(privateKey, derived);
                valid = StringUtil3.bytesEqual(publicKey, derived);
            } else {
                valid = false;
            }
        return valid;
    }

    /**
     * Any length other than 32 takes the 57-byte path, which throws for a wrong size; for example,
     * a 40-byte key throws "Bad key parameter length".
     */
    public static byte[] derivePublicKeyAuto(byte[] privateKey) throws ProcessingException {
        byte[] publicKey;
        Boolean is25519 = Boolean.valueOf((privateKey.length == 32));
        if (is25519.booleanValue()) {
            publicKey = new byte[32];
            derivePublicKey(privateKey, publicKey);
        } else {
            publicKey = new byte[57];
            derivePublicKey448(privateKey, publicKey);
        }
        return publicKey;
    }
}
