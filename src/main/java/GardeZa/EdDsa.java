package GardeZa;

/**
 * EdDsa generates and verifies signatures based on the Edwards curves using deterministic nonce values.
 * <p>The public key may be derived from the private key, or the key pair
 * may be created using a random number source.
 * <p>Ed25519 uses 32-byte keys, 64-byte signatures and the SHA512 digest.
 * Ed448 uses 57-byte keys and 114-byte signatures.
 * Both support a context tag and a prehash mode, in which the input
 * is a 64-byte message hash instead of the message itself.
*/
class EdDsa {
    /**
     * Ed25519 domain prefix for context mode. The final byte is the prehash flag: 0 here and 1 in
     * the prehash prefix below. Signer and verifier must use the same prefix, or the challenge
     * hashes differ and every signature fails.
     */
    private static final byte[] dom25519Prefix = new byte[]{
        (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'2', (byte)'5', (byte)'5', (byte)'1', (byte)'9',
        (byte)' ', (byte)'n', (byte)'o', (byte)' ', (byte)'E', (byte)'d', (byte)'2', (byte)'5', (byte)'5', (byte)'1', (byte)'9',
        (byte)' ', (byte)'c', (byte)'o', (byte)'l', (byte)'l', (byte)'i', (byte)'s', (byte)'i', (byte)'o', (byte)'n', (byte)'s',
        (byte)0
    };
    
    /**
     * Same bytes as the context prefix except the final flag byte is 1. This keeps a prehash
     * signature from verifying as a context signature over the same bytes.
     */
    private static final byte[] dom25519PhPrefix = new byte[]{
        (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'2', (byte)'5', (byte)'5', (byte)'1', (byte)'9',
        (byte)' ', (byte)'n', (byte)'o', (byte)' ', (byte)'E', (byte)'d', (byte)'2', (byte)'5', (byte)'5', (byte)'1', (byte)'9',
        (byte)' ', (byte)'c', (byte)'o', (byte)'l', (byte)'l', (byte)'i', (byte)'s', (byte)'i', (byte)'o', (byte)'n', (byte)'s',
        (byte)1
    };
    
    /**
     * Ed448 prefix with flag byte 0. Unlike Ed25519, Ed448 prefixes every hash, even with an empty
     * context.
     */
    private static final byte[] dom448Prefix = new byte[]{
        (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'4', (byte)'4', (byte)'8',
        (byte)0
    };
    
    /**
     * Ed448 prehash prefix. It differs from the plain prefix only in its final flag byte, 1.
     */
    private static final byte[] dom448PhPrefix = new byte[]{
        (byte)'S', (byte)'i', (byte)'g', (byte)'E', (byte)'d', (byte)'4', (byte)'4', (byte)'8',
        (byte)1
    };
    
    private static final byte[] tagBytesE = new byte[]{
        (byte)'d', (byte)'e', (byte)'r', (byte)'i', (byte)'v', (byte)'e', (byte)'p', (byte)'k'
    };

    private static final byte[] tagBytesF = new byte[]{
        (byte)'s', (byte)'i', (byte)'g', (byte)'n', (byte)'o', (byte)'n', (byte)'c', (byte)'e'
    };

    /**
     * Create the Ed25519 signature for the specified message and private key 
     * and the public key for verification.
     * <p>The private key is expanded with SHA512, the nonce is hashed from the
     * expanded key and the message, and the signature is formed from the
     * encoded nonce point R and the value S.</p>
     * 
     * @param buffer byte array that contains the input message
     * @param pos start position of message
     * @param len length of message
     * @param pubKey public key of 32 bytes, can be derived from private key
     * @param prvKey private key used in the transform and signature 
     * @param sig generated signature, minimum length of 64 bytes
     * @throws CryptoException if a parameter has a bad length
     */
    public static void sign25519( byte[] buffer, int pos, int len, byte[] pubKey, byte[] prvKey, byte[] sig )
        throws CryptoException
    {
        // validate key length
        if (prvKey.length != 32 || pubKey.length != 32)
            throw new CryptoException("Bad key parameter length");
        // The buffer may be longer than 64 bytes. Only bytes 0..63 are written: R goes to 0..31
        // and S to 32..63.
        if (sig.length < 64)
            throw new CryptoException("Bad signature parameter length");

        EdPoint k = new EdPoint();
        HashAlgorithm eHash = BinaryCodec.getCipher("SHA512");

        // hash the private key to form the expanded key
        byte[] dgt = eHash.digestSlice(prvKey, 0, prvKey.length);
        // Clamp the low half of the digest into the secret scalar. Clearing the low 3 bits makes
        // it a multiple of 8. Example: 0xFF & 248 = 0xF8.
        dgt[0] &= (byte) 248;
        // Clear the top bit of byte 31. With the next line, byte 31 = 0xFF becomes 0x3F and then
        // 0x7F, so bit 254 is always set and bit 255 never is.
        dgt[31] &= (byte) 63;
        dgt[31] |= (byte) 64;
        
        // hash the buffer and the expanded key
        eHash.reset();
        // Only the upper half of the 64-byte digest (bytes 32..63) seeds the nonce. The lower half
        // is the clamped scalar, so the nonce is fixed by key and message and no random source is
        // needed.
        eHash.updateTo(dgt, 32, 32, dgt, 32);
        eHash.digestRange(buffer, pos, len);
        
        // generate the nonce using the message and digest
        byte[] rn = BinaryCodec.getNonce(eHash);
        
        // reduce h modulo the group order
        EdCurveOps.reduceScalar(rn);
        
        // hash from the nonce using the group base and convert to form x, y coordinates
        EdCurveOps.scalarMultBase(k, rn);
        
        // encode the y coordinate 
        EdCurveOps.encodePoint(sig, k);
        
        // compute S from the signature and hash of the signature, public key, and buffer            
        eHash.reset();
        // R must already be encoded into sig[0..31] at this point, because the challenge hash
        // covers it. Moving the encodePoint call after this line would hash stale bytes.
        eHash.updateTo(sig, 0, 32, sig, 0);
        // The order R, public key, message must match the verify methods exactly. A pubKey that
        // does not belong to prvKey yields a signature that does not verify.
        eHash.updateTo(pubKey, 0, 32, pubKey, 0);
        eHash.digestRange(buffer, pos, len);
        
        // create the working h and reduce
        byte[] h = BinaryCodec.getNonce(eHash);
        // The 64-byte hash is reduced modulo the group order before it is used as the scalar h.
        EdCurveOps.reduceScalar(h);
        
        // create the signature
        EdCurveOps.mulAdd(sig, 32, h, dgt, rn);
    }
    
    /**
     * Sign an input message with the Ed25519 private key and the context tag values.
     * 
     * @param buffer includes the message to be signed
     * @param pos start position of message
     * @param len length of message
     * @param ctx a context tag of 1 to 255 bytes
     * @param pubKey public verification key that can be derived from the private key
     * @param prvKey private key
     * @param sig generated signature, minimum length of 64 bytes
     * 
     * @throws CryptoException if a parameter has a bad length
     */
    public static void sign25519WithContext( byte[] buffer, int pos, int len, byte[] ctx, byte[] pubKey, byte[] prvKey, byte[] sig)
        throws CryptoException
    {
        // validate the parameter lengths
        if (prvKey.length != 32 || pubKey.length != 32)
            throw new CryptoException("Bad key parameter length");
        // An empty context is rejected here. Use the prehash method with prehash false to sign
        // with an empty context.
        if (ctx.length == 0 || ctx.length > 255)
            throw new CryptoException("Bad context parameter length");
        if (sig.length < 64)
            throw new CryptoException( "Bad signature parameter length");

        EdPoint k = new EdPoint();
        HashAlgorithm eHash = BinaryCodec.getCipher("SHA512");
        
        // hash the private key to form the expanded key
        byte[] dgt = eHash.getDigestValue(prvKey);
        // xk is the same array as dgt, so clamping through xk also changes the scalar half that
        // computeS reads.
        byte[] xk = dgt;
        
        // adjust the private key
        xk[0] &= (byte) 248;
        xk[31] &= (byte) 63;
        xk[31] |= (byte) 64;
        
        // hash the buffer and the expanded key with the prefix value
        eHash.reset();
        eHash.updateTo(dom25519Prefix, 0, dom25519Prefix.length, dom25519Prefix, 0);        
        // The one-byte context length goes before the context bytes, so a context and message
        // split differently cannot produce the same hash input.
        byte[] lx = ByteArrays3.lengthPrefix(ctx.length);
        eHash.updateTo(lx, 0, lx.length, lx, 0);
        eHash.updateTo(ctx, 0, ctx.length, ctx, 0);
        // Prefix, length and context come before the nonce half of the digest. The order must
        // match the verifier.
        eHash.updateTo(dgt, 32, 32, dgt, 32);
        eHash.digestRange(buffer, pos, len);
        
        // generate the nonce using the message and digest
        byte[] rn = BinaryCodec.getNonce(eHash);
        
        // reduce h modulo the group order
        EdCurveOps.reduceScalar(rn);
        
        // hash from the nonce using the group base and convert to form x, y coordinates
        EdCurveOps.scalarMultBase(k, rn);
        
        // encode the y coordinate to used as R in signature
        EdCurveOps.encodePoint(sig, k);

        // compute S from the signature and hash of the signature, public key, and buffer            
        eHash.reset();
        // The challenge hash repeats the same prefix, length and context, then R and the public
        // key, then the message.
        eHash.updateTo(dom25519Prefix, 0, dom25519Prefix.length, dom25519Prefix, 0);
        eHash.updateTo(lx, 0, lx.length, lx, 0);
        eHash.updateTo(ctx, 0, ctx.length, ctx, 0);
        eHash.updateTo(sig, 0, 32, sig, 0);
        eHash.updateTo(pubKey, 0, 32, pubKey, 0);
        eHash.digestRange(buffer, pos, len);

        // create the working h and reduce modulo group order
        byte[] h = BinaryCodec.getNonce(eHash);
        EdCurveOps.reduceScalar(h);
        
        // add the nonce values to the signature
        EdCurveOps.mulAdd(sig, 32, h, dgt, rn);
    }

    /**
     * Process the input message and generate an Ed25519 signature using the supplied private key 
     * and the public key for verification.  
     * In prehash mode the input must be a 64-byte message hash,
     * else the message is hashed with SHA512 first.
     * 
     * @param buffer byte array that contains the input message
     * @param pos start position of message
     * @param len length of message
     * @param prehash true if the input is already a message hash
     * @param ctx a context tag of up to 255 bytes, may be empty
     * @param pubKey public key of 32 bytes, can be derived from private key
     * @param prvKey private key used in the transform and signature 
     * @param sig generated signature, minimum length of 64 bytes
     * 
     * @throws CryptoException if a parameter has a bad length
     */
    public static void sign25519Prehash( byte[] buffer, int pos, int len, 
        Boolean prehash, byte[] ctx, byte[] pubKey, byte[] prvKey, byte[] sig)
        throws CryptoException
    {
        // validate the parameter lengths
        if (prvKey.length != 32 || pubKey.length != 32)
            throw new CryptoException("Bad key parameter length");
        // A context of 0..255 bytes is allowed here. An empty context still adds the length byte
        // and the prefix.
        if (ctx.length > 255)
            throw new CryptoException("Bad context parameter length");
        if (sig.length < 64)
            throw new CryptoException( "Bad signature parameter length");

        EdPoint k = new EdPoint();
        HashAlgorithm eHash = BinaryCodec.getCipher("SHA512");

        byte[] hashMsg;
        // in prehash mode the buffer holds the message hash, otherwise hash the buffer
        if (prehash == true) {
            // In prehash mode the input must be exactly 64 bytes, the size of a SHA512 digest. Any
            // other length throws before any key material is hashed.
            if (len != 64)
                throw new CryptoException("Bad message hash length");
            // The hash bytes are copied so later steps read a fixed 64-byte array at offset 0
            // whichever branch was taken.
            hashMsg = new byte[len];
            System.arraycopy(buffer, pos, hashMsg, 0, len);
        } else {
            hashMsg = eHash.digestSlice(buffer, pos, len);
            // Reset so the private key digest below starts from an empty state.
            eHash.reset();
        }

        // hash the private key to form the expanded key
        byte[] dgt = eHash.digestSlice(prvKey, 0, prvKey.length);
        byte[] xk = dgt;
        // Same clamping as the other Ed25519 signers, written in hex: 0xF8 = 248, 0x3F = 63, 0x40
        // = 64.
        xk[0] &= (byte) 0xF8;
        xk[31] &= (byte) 0x3F;
        xk[31] |= (byte) 0x40;

        // hash the buffer and the expanded key
        eHash.reset();
        // hash using the prefix bytes for prehash mode
        eHash.updateTo(dom25519PhPrefix, 0, dom25519PhPrefix.length, dom25519PhPrefix, 0);
        byte[] lx = ByteArrays3.lengthPrefix(ctx.length);
        eHash.updateTo(lx, 0, lx.length, lx, 0);
        eHash.updateTo(ctx, 0, ctx.length, ctx, 0);
        eHash.updateTo(dgt, 32, 32, dgt, 32);
        // The nonce hash takes the 64-byte message hash in place of the raw message.
        eHash.digestRange(hashMsg, 0, hashMsg.length);
        
        // generate the nonce using the message and digest
        byte[] rn = BinaryCodec.getNonce(eHash);
        
        // reduce h modulo the group order
        EdCurveOps.reduceScalar(rn);
        
        // hash from the nonce using the group base and convert to form x, y coordinates
        EdCurveOps.scalarMultBase(k, rn);
        
        // encode the y coordinate to used as R in signature
        EdCurveOps.encodePoint(sig, k);

        // compute S from the signature and hash of the signature, public key, and buffer            
        eHash.reset();
        // hash using the prefix bytes for prehash mode
        eHash.updateTo(dom25519PhPrefix, 0, dom25519PhPrefix.length, dom25519PhPrefix, 0);
        eHash.updateTo(lx, 0, lx.length, lx, 0);
        eHash.updateTo(ctx, 0, ctx.length, ctx, 0);
        eHash.updateTo(sig, 0, 32, sig, 0);
        eHash.updateTo(pubKey, 0, 32, pubKey, 0);
        // The challenge also covers the message hash, not the raw message, so the verifier must
        // produce the same 64 bytes.
        eHash.digestRange(hashMsg, 0, hashMsg.length);
        
        // create the working h and reduce
        byte[] h = BinaryCodec.getNonce(eHash);
        EdCurveOps.reduceScalar(h);
        
        // add the nonce values to the signature
        EdCurveOps.mulAdd(sig, 32, h, dgt, rn);
    }

    /**
     * Validate the input message for the Ed25519 signature and public verification key.
     * 
     * @param buffer byte array that contains the input message
     * @param pos start position of message
     * @param len length of message
     * @param pubKey public key of 32 bytes
     * @param sig signature of 64 bytes
     * @return true if the signature is valid, otherwise false
     * @throws CryptoException if a parameter has a bad length
     */
    public static Boolean verify25519( byte[] buffer, int pos, int len, 
        byte[] pubKey, byte[] sig ) 
        throws CryptoException
    {
        // Verification needs a signature of exactly 64 bytes, though signing accepts a longer
        // buffer. Trim a larger buffer before calling.
        if (pubKey.length != 32) {
            throw new CryptoException("Bad public key parameter length");
        }
        if (sig.length != 64) {
            throw new CryptoException("Bad signature parameter length");
        }
        
        // k receives the decoded public key point and p the recomputed point that is compared with
        // R.
        EdPoint k = new EdPoint();
        EdPointResult p = new EdPointResult();
        HashAlgorithm eHash = BinaryCodec.getCipher("SHA512");
        
        // check the high bits of the last signature byte
        if ((sig[63] & 0xE0) == 0) {
            // A public key that does not decode to a curve point gives false, not an exception.
            if (EdCurveOps.decodePoint(k,pubKey)) {
                
                // split the signature to generate the h value
                byte[] h = new byte[32];
                // h holds the S half of the signature, bytes 32..63, and is passed as the scalar
                // for the key point.
                System.arraycopy(sig, 32, h, 0, 32);
                
                // compute the hash value from sig, pub key and the buffer values            
                eHash.updateTo(sig, 0, 32, sig, 0);
                eHash.updateTo(pubKey, 0, 32, pubKey, 0);
                eHash.digestRange(buffer, pos, len);
                
                // create the working value and reduce modulo group order
                byte[] wx = BinaryCodec.getNonce(eHash); 
                // Reduced modulo the group order, as in signing, before the double scalar
                // multiply.
                EdCurveOps.reduceScalar(wx);
                
                // generate using the seed and public key so S*G + h*-P == R
                EdCurveOps.doubleScalarMult(p, wx, k, h);
                
                // encode the intermediate y, h result
                byte[] pw = new byte[32];
                // The recomputed point is encoded into 32 bytes so it can be compared with the R
                // half of the signature.
                EdCurveOps.encodePoint(pw, p);
                
                // verify the signature values
                for (int i = 0; i < 32; i++) {
                    // Each of the 32 encoded bytes must equal the signature's R bytes.
                    if (pw[i] != sig[i]) {
                        return false;
                    }
                }
                
                // all bytes match, the input is matched with the signature
                return true;
            }
        }
            
        // Reached when the S high bits are set or the public key fails to decode.
        return false;    
    }
        
    /**
     * Verify the buffer and Ed25519 signature with the supplied context tag and public key.
     * 
     * @param buffer includes the message that was signed
     * @param pos start position of message
     * @param len length of message
     * @param ctx a context tag of 1 to 255 bytes
     * @param pubKey public verification key that can be derived from the private key
     * @param sig input signature values
     * @throws CryptoException if a parameter has a bad length
     * @return true if signature is valid, otherwise false
     */
    public static Boolean verify25519WithContext( byte[] buffer, int pos, int len, 
        byte[] ctx, byte[] pubKey, byte[] sig ) 
        throws CryptoException
    {
        if (pubKey.length != 32) {
            throw new CryptoException("Bad public key parameter length");
        }
        if (sig.length != 64) {
            throw new CryptoException("Bad signature parameter length");
        }
        // As in the signer, this method rejects an empty context. Contexts of 1..255 bytes are
        // accepted.
        if (ctx.length == 0 || ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        
        EdPoint k = new EdPoint();
        EdPointResult p = new EdPointResult();
        HashAlgorithm eHash = BinaryCodec.getCipher("SHA512");
        
        // check the high bits of the last signature byte
        if ((sig[63] & 0xE0) == 0) {
            
            // decode the public key point
            if (EdCurveOps.decodePoint(k,pubKey)) {
                
                // split the signature to generate the h value
                byte[] h = new byte[32];
                System.arraycopy(sig, 32, h, 0, 32);
                
                // prefix for ed25519
                byte[] lx = ByteArrays3.lengthPrefix(ctx.length);                
                // The prefix, length and context go first and must match sign25519WithContext byte
                // for byte.
                eHash.updateTo(dom25519Prefix, 0, dom25519Prefix.length, dom25519Prefix, 0);        
                eHash.updateTo(lx, 0, lx.length, lx, 0);
                eHash.updateTo(ctx, 0, ctx.length, ctx, 0);
                
                // compute the hash value from sig, pub key and the buffer            
                eHash.updateTo(sig, 0, 32, sig, 0);
                eHash.updateTo(pubKey, 0, 32, pubKey, 0);
                eHash.digestRange(buffer, pos, len);
                
                // create the working value and reduce modulo group order
                byte[] wx = BinaryCodec.getNonce(eHash); 
                // Reduce the challenge hash in the same way as in signing.
                EdCurveOps.reduceScalar(wx);
                
                // generate using the seed and public key so S*G + h*-P == R
                EdCurveOps.doubleScalarMult(p, wx, k, h);
                
                // encode the intermediate y, h result
                byte[] pw = new byte[32];
                // Compare only the first 32 bytes, the encoded R.
                EdCurveOps.encodePoint(pw, p);
                
                // verify the signature values
                for (int i = 0; i < 32; i++) {
                    if (pw[i] != sig[i]) {
                        return false;
                    }
                }
                
                // if all matches then the signature is valid for the input
                return true;
            }
        }
            
        return false;    
    }

    /**
     * Verify the buffer and Ed25519 signature with the supplied context tag and public key.
     * In prehash mode the input must be a 64-byte message hash.
     * 
     * @param buffer byte array that contains the input message
     * @param pos start position of message
     * @param len length of message
     * @param prehash true if the input is already a message hash
     * @param ctx a context tag of up to 255 bytes, may be empty
     * @param pubKey public key of 32 bytes
     * @param sig signature of 64 bytes
     * @return true if the signature is valid
     * @throws CryptoException if a parameter has a bad length
     */
    public static Boolean verify25519Prehash( byte[] buffer, int pos, int len, 
        Boolean prehash, byte[] ctx, byte[] pubKey, byte[] sig ) 
        throws CryptoException
    {
        if (pubKey.length != 32) {
            throw new CryptoException("Bad public key parameter length");
        }
        if (sig.length != 64) {
            throw new CryptoException("Bad signature parameter length");
        }
        // An empty context is allowed, to match sign25519Prehash.
        if (ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }

        EdPoint k = new EdPoint();
        EdPointResult p = new EdPointResult();

        // check the high bits of the last signature byte and decode the public key
        if (((sig[63] & 0xE0) == 0) && EdCurveOps.decodePoint(k, pubKey)) {
            HashAlgorithm eHash = BinaryCodec.getCipher("SHA512");

            byte[] hashMsg;
            // in prehash mode the buffer holds the message hash, otherwise hash the buffer
            if (prehash == true) {
                // In prehash mode the input must be exactly 64 bytes, as in signing.
                if (len != 64)
                    throw new CryptoException("Bad message hash length");
                hashMsg = new byte[len];
                    System.arraycopy(buffer, pos, hashMsg, 0, len);
            } else {
                hashMsg = eHash.digestSlice(buffer, pos, len);
                // Reset so the prefix hash below starts from an empty state.
                eHash.reset();
            }

            //  create the h parameter from the signature
            byte[] h = new byte[32];
            System.arraycopy(sig, 32, h, 0, 32);

            //  prefix for ed25519 prehash mode
            byte[] lx = ByteArrays3.lengthPrefix(ctx.length);                
            eHash.updateTo(dom25519PhPrefix, 0, dom25519PhPrefix.length, dom25519PhPrefix, 0);
            eHash.updateTo(lx, 0, lx.length, lx, 0);
            eHash.updateTo(ctx, 0, ctx.length, ctx, 0);

            // compute the hash value from sig, pub key and the buffer            
            eHash.updateTo(sig, 0, 32, sig, 0);
            eHash.updateTo(pubKey, 0, 32, pubKey, 0);
            // The 64-byte message hash, not the buffer, ends the challenge input.
            eHash.digestRange(hashMsg, 0, hashMsg.length);

            // create the working value and reduce modulo group order
            byte[] wx = BinaryCodec.getNonce(eHash); 
            EdCurveOps.reduceScalar(wx);

            // generate using the seed and public key so S*G + h*-P == R
            EdCurveOps.doubleScalarMult(p, wx, k, h);

            // encode the intermediate y, h result
            byte[] pw = new byte[32];
            // The recomputed point's encoding must match sig[0..31] for the signature to pass.
            EdCurveOps.encodePoint(pw, p);

            // verify the signature values
            for (int i = 0; i < 32; i++) {
                if (pw[i] != sig[i]) {
                    return false;
                }
            }

            // all bytes match, the input is matched with the signature
            return true;
        }

        return false;    
    }

    /**
     * Create a public verification key for the given private key.  
     * The digest and transform values are generated using 
     * the Ed25519 curve values.
     * 
     * @param prvKey private key (32 bytes)
     * @param pubKey public verification key (32 bytes)
     * @throws CryptoException if a key has a bad length
     */
    public static void derivePublicKey25519( byte[] prvKey, byte[] pubKey )
        throws CryptoException
    {
        // validate the key lengths
        if (prvKey.length != 32 || pubKey.length != 32) {
            // Both arrays must be exactly 32 bytes. The public key is written into the caller's
            // array.
            throw new CryptoException("Bad key parameter length");
        }

        EdPoint k = new EdPoint();
        HashAlgorithm eHash = BinaryCodec.getCipher("SHA512");
        
        // create the digest of the private key, adjust and encode
        byte[] dgt = eHash.digestSlice(prvKey, 0, prvKey.length);
        // The clamping must equal the clamping in the signers, or the derived key will not verify
        // their signatures.
        dgt[0] &= (byte) 248;
        dgt[31] &= (byte) 63;
        dgt[31] |= (byte) 64;
        
        // use the private seed to generate 
        EdCurveOps.scalarMultBase(k, dgt);
        
        // encode the y coordinate
        EdCurveOps.encodePoint(pubKey, k);
    }

    /**
     * Generate a pair of keys capable of generating and verifying an Ed25519 signature.
     * The private and public keys are a pair of a 32-byte length.
     * The private key is filled with random bytes and the public key
     * is derived from it.
     * 
     * @param pubKey public key used to verify a signature (32 bytes)
     * @param prvKey private key (32 bytes)
     * @throws CryptoException if a key has a bad length
     */
    public static void generateKeyPair25519( byte[] pubKey, byte[] prvKey )
        throws CryptoException
    {
        if (prvKey.length != 32 || pubKey.length != 32) {
            // The length check runs before the random fill, so a bad buffer is never overwritten.
            throw new CryptoException("Bad key parameter length");
        }

        // create a new random private key
        BinaryCodec.getRandomGenerator("RNG").digest( prvKey );

        // derive the public key from the private key
        derivePublicKey25519( prvKey, pubKey );
    }

    /**
     * Process the input message and generate an Ed448 signature using the supplied private key 
     * and the public key for verification.
     * 
     * @param buffer byte array that contains the input message
     * @param pos start position of message
     * @param len length of message
     * @param ctx a context tag of up to 255 bytes, may be empty
     * @param pubKey public key of 57 bytes, can be derived from private key
     * @param prvKey private key used in the transform and signature 
     * @param sig generated signature of 114 bytes
     * @throws CryptoException if a parameter has a bad length
     */
    public static void sign448( byte[] buffer, int pos, int len, 
        byte[] ctx, byte[] pubKey, byte[] prvKey, byte[] sig)
        throws CryptoException
    {
        // check the ed448 lengths of the keys and signature
        if (prvKey.length != 57 || pubKey.length != 57) {
            // Ed448 keys are 57 bytes, and the signature must be exactly 114 bytes (57 for R and
            // 57 for S).
            throw new CryptoException("Bad key parameter length");
        }
        if (ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        if (sig.length != 114) {
            throw new CryptoException("Bad signature parameter length");
        }

        // create the point and digest used for the signature generation
        Field448Element p = new Field448Element();
        SpongeDigest oHash = new SpongeDigest();
        // 912 bits gives a 114-byte digest. Bytes 0..56 become the scalar and bytes 57..113 seed
        // the nonce.
        oHash.setBitLength(912);
        
        // hash the private key                                        
        byte[] dgt = oHash.digestSlice(prvKey, 0, 57);
        
        // adjust the digest values for the private key
        dgt[0] &= (byte) 0xFC;
        // Set the top bit of byte 55 so the scalar always has its highest 448-bit bit set.
        dgt[55] |= (byte) 0x80;

        // create an int based array to receive the decoded scalar values
        int[] xSc = new int[14];
        
        // convert the byte array as a 448-bit scalar little endian value
        EdCurveOps.decodeScalar(xSc, dgt);
        
        // hash the buffer and the expanded key with the prefix values for ed448 signatures
        oHash.reset();
        // The bit length is set again after every reset, so each digest has the same 114-byte
        // size.
        oHash.setBitLength(912);
        oHash.updateTo(dom448Prefix, 0, dom448Prefix.length, dom448Prefix, 0);        
        byte[] lx = ByteArrays3.lengthPrefix(ctx.length);
        oHash.updateTo(lx, 0, lx.length, lx, 0);
        oHash.updateTo(ctx, 0, ctx.length, ctx, 0);
        // The upper 57 bytes of the key digest (57..113) seed the nonce, after the prefix, length
        // and context.
        oHash.updateTo(dgt, 57, 57, dgt, 57);
        oHash.digestRange(buffer, pos, len);
        
        // generate the nonce using the message and digest
        byte[] rn = BinaryCodec.getNonce(oHash);
        
        // create an int array for the nonce scalar
        int[] rnInt = new int[14];
        
        // convert the nonce to an integer based array
        EdCurveOps.reduceScalar(rnInt, rn, rn.length);
        
        // create the verifier values from the nonce and base point
        EdCurveOps.scalarMultBase(p, rnInt);
        
        // encode the y coordinate to used as R in signature
        EdCurveOps.encodePoint(sig, p);
        
        // reset the digest and create h from R, the public key and the buffer
        oHash.reset();
        oHash.setBitLength(912);
        oHash.updateTo(dom448Prefix, 0, dom448Prefix.length, dom448Prefix, 0);
        oHash.updateTo(lx, 0, lx.length, lx, 0);
        oHash.updateTo(ctx, 0, ctx.length, ctx, 0);
        // R must already sit in sig[0..56] here, because the challenge covers it.
        oHash.updateTo(sig, 0, 57, sig, 0);
        oHash.updateTo(pubKey, 0, 57, pubKey, 0);
        oHash.digestRange(buffer, pos, len);

        // compute h from the hash value
        byte[] h = BinaryCodec.getNonce(oHash);
        
        // create an integer array from the message digest
        int[] hInt = new int[14];
        EdCurveOps.reduceScalar(hInt, h, h.length);                
        
        // multiply out and add offset to create the signature value
        EdCurveOps.mulAdd(rnInt, 14, hInt, 14, xSc, 14, -1);

        // convert the S value to an array of bytes, little endian format
        byte[] x448S = new byte[56];
        // S takes 56 bytes. Together with the zero byte below it fills sig[57..113]: 57 + 56 + 1 =
        // 114.
        EdCurveOps.encodeScalar(x448S, rnInt, 56);
        
        // append S value to sig
        System.arraycopy(x448S, 0, sig, 57, 56);
        // The last byte is always 0. The verifiers reject any signature whose last byte is not 0.
        sig[113] = (byte)0;
    }

    /**
     * Process the input message and generate an Ed448 signature using the supplied private key.
     * The public key must be provided for the signature process.
     * In prehash mode the input must be a 64-byte message hash,
     * else the message is hashed first.
     * 
     * @param buffer byte array that contains the input message
     * @param pos start position of message
     * @param len length of message
     * @param prehash true if the input is already a message hash
     * @param ctx a context tag of up to 255 bytes, may be empty
     * @param pubKey public key of 57 bytes, can be derived from private key
     * @param prvKey private key (57 bytes)
     * @param sig generated signature of 114 bytes
     * @throws CryptoException if a parameter has a bad length
     */
    public static void sign448Prehash( byte[] buffer, int pos, int len, 
        Boolean prehash, byte[] ctx, byte[] pubKey, byte[] prvKey, byte[] sig)
        throws CryptoException
    {
        // check the ed448 lengths of the keys and signature
        if (prvKey.length != 57 || pubKey.length != 57) {
            throw new CryptoException("Bad key parameter length");
        }
        if (ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }
        if (sig.length != 114) {
            throw new CryptoException("Bad signature parameter length");
        }

        byte[] hashMsg;
        // create the point and digest used for the signature generation
        Field448Element p = new Field448Element();
        SpongeDigest oHash = new SpongeDigest();
        
        // in prehash mode the buffer holds the message hash, otherwise hash the buffer
        if (prehash == true) {
            // Prehash input must be 64 bytes, which matches the 512-bit digest taken in the other
            // branch.
            if (len != 64)
                throw new CryptoException("Bad message hash length");
            hashMsg = new byte[len];
                System.arraycopy(buffer, pos, hashMsg, 0, len);
        } else {
            // A 512-bit digest gives the 64-byte message hash. The 912-bit length is restored
            // after the reset below.
            oHash.setBitLength(512);
            hashMsg = oHash.digestSlice(buffer, pos, len);
        }
        
        // The reset and the 912-bit length must come before the key is hashed, or the key digest
        // would be 64 bytes long and the key offsets would be wrong.
        oHash.reset();
        oHash.setBitLength(912);

        // hash the private key                                        
        byte[] dgt = oHash.digestSlice(prvKey, 0, 57);
        
        // adjust the digest values for the private key
        dgt[0] &= (byte) 0xFC;
        dgt[55] |= (byte) 0x80;

        // create an int based array to receive the decoded scalar values
        int[] xSc = new int[14];
        
        // convert the byte array as a 448-bit scalar little endian value
        EdCurveOps.decodeScalar(xSc, dgt);
        
        // hash the buffer and the expanded key with the prefix values for ed448 signatures
        oHash.reset();
        oHash.setBitLength(912);
        // The prehash prefix differs from sign448 only in its flag byte. The verifier must use the
        // same one.
        oHash.updateTo(dom448PhPrefix, 0, dom448PhPrefix.length, dom448PhPrefix, 0);        
        byte[] lx = ByteArrays3.lengthPrefix(ctx.length);
        oHash.updateTo(lx, 0, lx.length, lx, 0);
        oHash.updateTo(ctx, 0, ctx.length, ctx, 0);
        oHash.updateTo(dgt, 57, 57, dgt, 57);
        oHash.digestRange(hashMsg, 0, hashMsg.length);

        // generate the nonce using the message and digest
        byte[] rn = BinaryCodec.getNonce(oHash);
        
        // create an int array for the nonce scalar
        int[] rnInt = new int[14];
        
        // convert the nonce to an integer based array
        EdCurveOps.reduceScalar(rnInt, rn, rn.length);
        
        // create the verifier values from the nonce and base point
        EdCurveOps.scalarMultBase(p, rnInt);
        
        // encode the y coordinate to used as R in signature
        EdCurveOps.encodePoint(sig, p);

        // reset the digest and create h from R, the public key and the buffer
        oHash.reset();
        oHash.setBitLength(912);
        oHash.updateTo(dom448PhPrefix, 0, dom448PhPrefix.length, dom448PhPrefix, 0);
        oHash.updateTo(lx, 0, lx.length, lx, 0);
        oHash.updateTo(ctx, 0, ctx.length, ctx, 0);
        oHash.updateTo(sig, 0, 57, sig, 0);
        oHash.updateTo(pubKey, 0, 57, pubKey, 0);
        // The challenge covers the 64-byte message hash, not the raw buffer.
        oHash.digestRange(hashMsg, 0, hashMsg.length);

        // compute h from the hash value
        byte[] h = BinaryCodec.getNonce(oHash);
        
        // create an integer array from the message digest
        int[] hInt = new int[14];
        EdCurveOps.reduceScalar(hInt, h, h.length);                
        
        // multiply out and add offset to create the signature value
        EdCurveOps.mulAdd(rnInt, 14, hInt, 14, xSc, 14, -1);

        // convert the S value to an array of bytes, little endian format
        byte[] x448S = new byte[56];
        EdCurveOps.encodeScalar(x448S, rnInt, 56);
        
        // append S value to sig
        System.arraycopy(x448S, 0, sig, 57, 56);
        // The last byte is set to 0, as in sign448.
        sig[113] = (byte)0;                 
    }
        
    /**
     * Compare the input message and Ed448 signature with the supplied context 
     * tag and public key.
     * 
     * @param buffer message input
     * @param pos start position of message
     * @param len length of message
     * @param ctx context tag of up to 255 bytes, may be empty
     * @param pubKey public key used to verify signature
     * @param sig input signature to be verified
     * @return true if input message is validated against signature, otherwise false
     * @throws CryptoException if a parameter has a bad length
     */
    public static Boolean verify448( byte[] buffer, int pos, int len, 
        byte[] ctx, byte[] pubKey, byte[] sig ) 
        throws CryptoException
    {
        // check the ed448 lengths of the keys and signature
        if (pubKey.length != 57) {
            // Only the public key length is checked here. The context may be empty and the
            // signature must be exactly 114 bytes.
            throw new CryptoException("Bad public key parameter length");
        }
        if (sig.length != 114) {
            throw new CryptoException("Bad signature parameter length");
        }
        if (ctx.length > 255) {
            throw new CryptoException("Bad context parameter length");
        }

        // create the field values used for the verification
        Field448Wide X2 = new Field448Wide();
        Field448Wide Y2 = new Field448Wide();
        Field448Wide Z2 = new Field448Wide();
        Holder cst = new Holder();
        Field448Element s1 = new Field448Element();
        Field448Element s2 = new Field448Element();
        
        // check the last signature byte and decode the public key and R points
        if (sig[113] == 0) {
            // Both the public key and R (the first 57 bytes of sig) must decode to points.
            // Otherwise the method returns false.
            if (EdCurveOps.decodePoint(s1, pubKey) &&
                    EdCurveOps.decodePoint(s2, sig)) {
    
                // split the signature to generate the S value and
                // decode into scalar of 448 bit 
                byte[] wx = new byte[57];
                int[] s = new int[14];
                // S occupies bytes 57..113, including the final zero byte.
                System.arraycopy(sig, 57, wx, 0, 57);
    
                // A 0 result from decodeScalar448 means S was rejected, and verification returns
                // false.
                if (EdCurveOps.decodeScalar(s, wx) == 0) {
                    return false;
                }
    
                // compute the hash value from sig, pub key and the buffer            
                SpongeDigest eHash = new SpongeDigest();
    
                // prefix bytes for ed448 mode
                eHash.setBitLength(912);
                // The hash input order is prefix, length, context, R, public key, message. It must
                // match sign448.
                eHash.updateTo(dom448Prefix, 0, dom448Prefix.length, dom448Prefix, 0); 
                byte[] lx = ByteArrays3.lengthPrefix(ctx.length);
                eHash.updateTo(lx, 0, lx.length, lx, 0);
                eHash.updateTo(ctx, 0, ctx.length, ctx, 0);
                eHash.updateTo(sig, 0, 57, sig, 0);
                eHash.updateTo(pubKey, 0, 57, pubKey, 0);
                eHash.digestRange(buffer, pos, len);
    
                // create the h value from the message digest
                byte[] h = BinaryCodec.getNonce(eHash); 
                int[] hInt = new int[14];
                EdCurveOps.reduceScalar(hInt, h, h.length);                
                
                // decode the R bytes as a scalar (result unused) and load S
                EdCurveOps.decodeScalar(new int[14], sig);
                // S is loaded into Z2, the value X2 is compared against below.
                EdCurveOps.scalarMultBase(Z2, s, 448);
    
                // generate using the public key and h 
                EdCurveOps.toExtended(X2, s1);  // X1
                EdCurveOps.scalarMult(X2, hInt);                
                
                // generate using R and the curve
                EdCurveOps.toExtended(Y2, s2); // Y1                
                EdCurveOps.prepareAddend(cst, Y2);
                EdCurveOps.add(X2, cst);
                
                // verify the result
                EdCurveOps.normalize(Z2);
                // Both values are normalized before comparison, so equal field values give equal
                // representations.
                EdCurveOps.normalize(X2);
    
                // verify the signature values are the same
                return EdCurveOps.pointsEqual(X2, Z2);                    
            }
        }
            
        return false;
    }
        
    /**
     * Compare the input message and Ed448 signature with the supplied context 
     * tag and public key. In prehash mode the input must be a 64-byte message hash.
     * 
     * @param buffer message input
     * @param pos start position of message
     * @param len length of message
     * @param prehash true if the input is already a message hash
     * @param ctx context tag of up to 255 bytes, may be empty
     * @param pubKey public key used to verify signature
     * @param sig input signature to be verified
     * @return true if input message is validated against signature, otherwise false
     * @throws CryptoException if a parameter has a bad length
     */
    public static Boolean verify448Prehash( byte[] buffer, int pos, int len, 
        Boolean prehash, byte[] ctx, byte[] pubKey, byte[] sig)
        throws CryptoException
    {
        // check the ed448 lengths of the keys and signature
        if (pubKey.length != 57) {
            throw new CryptoException("Bad public key parameter length");
        }
        if (sig.length != 114) {
            throw new CryptoException("Bad signature parameter length");
        }
        if (ctx.length > 255) {
            // An empty context is allowed, to match sign448Prehash.
            throw new CryptoException("Bad context parameter length");
        }

        // create the field values used for the verification
        Field448Wide X2 = new Field448Wide();
        Field448Wide Y2 = new Field448Wide();
        Field448Wide Z2 = new Field448Wide();
        Holder cst = new Holder();
        Field448Element s1 = new Field448Element();
        Field448Element s2 = new Field448Element();
        
        // check the last signature byte and decode the public key and R points
        if (sig[113] == 0) {
            if (EdCurveOps.decodePoint(s1, pubKey) &&
                    EdCurveOps.decodePoint(s2, sig)) {

                // split the signature to generate the S value and
                // decode into scalar of 448 bit 
                byte[] wx = new byte[57];
                int[] s = new int[14];
                int[] hInt;
                System.arraycopy(sig, 57, wx, 0, 57);

                if (EdCurveOps.decodeScalar(s, wx) == 0) {
                    return false;
                }

                // compute the hash value from sig, pub key and the buffer            
                SpongeDigest eHash = new SpongeDigest();
                byte[] hashMsg;

                // in prehash mode the buffer holds the message hash, otherwise hash the buffer
                if (prehash == true) {
                    // As in signing, prehash input must be exactly 64 bytes. This check runs only
                    // after the signature and key decode, so a bad length with a bad signature
                    // returns false.
                    if (len != 64)
                        throw new CryptoException("Bad message hash length");
                    hashMsg = new byte[len];
                        System.arraycopy(buffer, pos, hashMsg, 0, len);
                } else {
                    // The raw message is digested at 512 bits to match sign448Prehash.
                    eHash.setBitLength(512);
                    hashMsg = eHash.digestSlice(buffer, pos, len);
                }

                // The reset must come before the 912-bit length is set for the challenge hash.
                eHash.reset();

                //  prefix bytes for ed448 prehash mode
                eHash.setBitLength(912);
                eHash.updateTo(dom448PhPrefix, 0, dom448PhPrefix.length, dom448PhPrefix, 0); 
                byte[] lx = ByteArrays3.lengthPrefix(ctx.length);
                eHash.updateTo(lx, 0, lx.length, lx, 0);
                eHash.updateTo(ctx, 0, ctx.length, ctx, 0);
                eHash.updateTo(sig, 0, 57, sig, 0);
                eHash.updateTo(pubKey, 0, 57, pubKey, 0);
                // The 64-byte message hash ends the challenge input, as in sign448Prehash.
                eHash.digestRange(hashMsg, 0, hashMsg.length);

                // create the h value from the message digest
                byte[] h = BinaryCodec.getNonce(eHash); 
                int[] xInt = new int[14];
                hInt = xInt;
                EdCurveOps.reduceScalar(hInt, h, h.length);                
                
                // decode the R bytes as a scalar (result unused) and load S
                EdCurveOps.decodeScalar(new int[14], sig);
                EdCurveOps.scalarMultBase(Z2, s, 448);

                // generate using the public key and h 
                EdCurveOps.toExtended(X2, s1);  // X1
                EdCurveOps.scalarMult(X2, hInt);                

                // generate using R and the curve
                EdCurveOps.toExtended(Y2, s2); // Y1                
                EdCurveOps.prepareAddend(cst, Y2);
                EdCurveOps.add(X2, cst);

                // verify the result
                EdCurveOps.normalize(Z2);
                EdCurveOps.normalize(X2);

                // verify the signature values are the same
                return EdCurveOps.pointsEqual(X2, Z2);                    
            }
        }

        return false;
    }

    /**
     * Derive the Ed448 public key from a 57-byte private key
     * using the appropriate curve generating values.
     * 
     * @param prvKey private key (57 bytes)
     * @param pubKey public key (57 bytes)
     * @throws CryptoException if a key has a bad length
     */
    public static void derivePublicKey448( byte[] prvKey, byte[] pubKey )
        throws CryptoException
    {
        // check the ed448 lengths of the keys
        if (prvKey.length != 57 || pubKey.length != 57) {
            throw new CryptoException("Bad key parameter length");
        }

        // create the point and scalar values used for the key generation
        Field448Element p = new Field448Element();
        int[] xSc = new int[14];

        // create the hash digest 
        SpongeDigest oHash = new SpongeDigest();
        // 912 bits, as in signing, so the scalar half of the digest is identical.
        oHash.setBitLength(912);
        
        // hash the private key                                        
        byte[] dgt = oHash.digestSlice(prvKey, 0, 57);
        
        // adjust the digest values for the private key
        dgt[0] &= (byte) 0xFC;
        // The clamping must match the signers so the derived key verifies their signatures.
        dgt[55] |= (byte) 0x80;

        // convert the byte array as a 448-bit scalar little endian value
        EdCurveOps.decodeScalar(xSc, dgt);
        
        // create the verifier values and encode the y value
        EdCurveOps.scalarMultBase(p, xSc);
        // The encoded point is written into the caller's 57-byte array.
        EdCurveOps.encodePoint(pubKey, p);
    }
    
    /**
     * Generate a pair of public/private keys to be used for Ed448 signature generation 
     * and verification.  The private key is filled with random bytes and the
     * public key is derived from it.  The public and private keys are 57 byte
     * length values.
     * 
     * @param pubKey public key used to verify signature
     * @param prvKey private key (57 bytes)
     * @throws CryptoException if a key has a bad length
     */
    public static void generateKeyPair448( byte[] pubKey, byte[] prvKey )
        throws CryptoException
    {
        // check the public and private key lengths and generate
        if (pubKey.length != 57 || prvKey.length != 57) {
            // Checked before the random fill, so a bad buffer is not overwritten.
            throw new CryptoException("Bad key parameter length");
        }

        // create a new random private key
        BinaryCodec.getRandomGenerator("RNG").digest( prvKey );

        // derive the public key from the private key
        derivePublicKey448( prvKey, pubKey );
    }

    /**
     * Verify the integrity of a keys pair.  The key sizes are validated
     * as 32 or 57 bytes, and equal if both keys are given.  If requested and
     * both keys are available, the private key is checked to match the public key.
     * 
     * @param pubKey public key bytes, optional
     * @param prvKey private key bytes, optional
     * @param cert if true, checks that the public key derives from the private key
     * @return true if at least one key is given and the given keys are valid
     * @throws CryptoException if a key has a bad length
     */
    public static boolean validateKeys( byte[] pubKey, byte[] prvKey, boolean cert ) 
        throws CryptoException
    {
        // A null or empty array counts as an absent key.
        Boolean gotPub = pubKey != null && pubKey.length > 0;
        Boolean gotPrv = prvKey != null && prvKey.length > 0;

        // verify key sizes to determine if 25519 or 448
        boolean is64 = true;

        // With neither key given, the result is false, not an exception.
        if (gotPub == false && gotPrv == false) {
            return false;
        }

        if (gotPub)
            is64 = (pubKey.length == 32 || pubKey.length == 57);
        if (gotPrv) {
            is64 = is64 && (prvKey.length == 32 || prvKey.length == 57);
            // With both keys given, their lengths must also match. A 32-byte key paired with a
            // 57-byte key is rejected.
            if (gotPub) 
                is64 = is64 && (pubKey.length == prvKey.length);
        }

        // check the generation of the public key using private key
        if (is64 && cert && gotPub && gotPrv) {
            // The public key is derived from the private key, then compared in constant time with
            // the given one.
            if (pubKey.length == 32) { // 25519 check
                byte[] pk = new byte[32];
                derivePublicKey25519( prvKey, pk );
                return ByteArrays3.constantTimeEquals(pubKey, pk);
            } else if (pubKey.length == 57) { // 448 check
                byte[] pk = new byte[57];
                derivePublicKey448( prvKey, pk );
                return ByteArrays3.constantTimeEquals(pubKey, pk);
            }
            return false;
        }

        // Without cert, or with only one key, only the lengths are checked.
        return is64;
    }

    /**
     * Derive a public key from a supplied private key.  
     * The private key can be 32 or 57 bytes in length.
     * 
     * @param prvKey a 32-byte or 57-byte private key
     * @return the public key generated from the private key
     * @throws CryptoException if the key has a bad length
     */
    public static byte[] derivePublicKey( byte[] prvKey )
        throws CryptoException
    {
        byte[] pubKey = null;        
        
        // create the public key for the given private key
        if ((Boolean)(prvKey.length == 32)) {
            pubKey = new byte[32];
            derivePublicKey25519( prvKey, pubKey );
        } else {
            pubKey = new byte[57];
            derivePublicKey448( prvKey, pubKey );
        }

        return pubKey;
    }
}
