/*
 * Signs and verifies messages and derives keys for the Ed25519 and Ed448 curves, with plain,
 * context and prehashed variants. Every signer hashes the secret key, clamps the first part into
 * the secret scalar, and hashes the second part with the message into a nonce. It writes the
 * encoded nonce point as the first half of the signature, then hashes that half with the public
 * key and message into the challenge that fixes the second half. Verifiers rebuild the same
 * challenge from the signature's first half, combine it through EdwardsCurveMath, and accept only
 * when the resulting points agree. Ed25519 uses 32-byte keys and 64-byte signatures; Ed448 uses
 * 57-byte keys and 114-byte signatures. All working state lives in locals, so the static methods
 * share only the constant prefix tables.
 */
package GardeZa;

/**
 * EdDsa signature operations 
 */
class EdDsaSignatures {

	/**
	 * Domain prefixes hashed ahead of the context length and context in the Ed25519 context and
	 * prehashed modes. The pure and prehashed tables match except for their last byte, 0x00 versus
	 * 0x01, so the same context and input give different hash inputs in the two modes.
	 */
	private static final byte[] ed25519PrefixPure = {(byte)0x53, (byte)0x69, (byte)0x67, (byte)0x45, (byte)0x64, (byte)0x32, (byte)0x35, (byte)0x35, (byte)0x31, (byte)0x39, (byte)0x20, (byte)0x6e, (byte)0x6f, (byte)0x20, (byte)0x45, (byte)0x64, (byte)0x32, (byte)0x35, (byte)0x35, (byte)0x31, (byte)0x39, (byte)0x20, (byte)0x63, (byte)0x6f, (byte)0x6c, (byte)0x6c, (byte)0x69, (byte)0x73, (byte)0x69, (byte)0x6f, (byte)0x6e, (byte)0x73, (byte)0x00};
	private static final byte[] ed25519PrefixPrehashed = {(byte)0x53, (byte)0x69, (byte)0x67, (byte)0x45, (byte)0x64, (byte)0x32, (byte)0x35, (byte)0x35, (byte)0x31, (byte)0x39, (byte)0x20, (byte)0x6e, (byte)0x6f, (byte)0x20, (byte)0x45, (byte)0x64, (byte)0x32, (byte)0x35, (byte)0x35, (byte)0x31, (byte)0x39, (byte)0x20, (byte)0x63, (byte)0x6f, (byte)0x6c, (byte)0x6c, (byte)0x69, (byte)0x73, (byte)0x69, (byte)0x6f, (byte)0x6e, (byte)0x73, (byte)0x01};
	/**
	 * Ed448 counterparts of the tables above, again differing only in the last byte. sign448 and
	 * verify448 hash the pure one even when the context is empty, so every Ed448 hash carries a
	 * domain prefix, unlike the plain Ed25519 sign.
	 */
	private static final byte[] ed448PrefixPure = {(byte)0x53, (byte)0x69, (byte)0x67, (byte)0x45, (byte)0x64, (byte)0x34, (byte)0x34, (byte)0x38, (byte)0x00};
	private static final byte[] ed448PrefixPrehashed = {(byte)0x53, (byte)0x69, (byte)0x67, (byte)0x45, (byte)0x64, (byte)0x34, (byte)0x34, (byte)0x38, (byte)0x01};
	private static final byte[] keyDeriveLabel = {(byte)100,(byte)101,(byte)114,(byte)105,(byte)118,(byte)101,(byte)112,(byte)107};
	private static final byte[] signLabel = {(byte)115,(byte)105,(byte)103,(byte)110,(byte)111,(byte)110,(byte)99,(byte)101};
	
	/**
	 * Writes a signature of message[offset, offset+mlen) into signature, with the encoded nonce
	 * point R at 0..31 and the scalar from offset 32. No domain prefix or context enters either
	 * hash. pk is hashed exactly as given and never checked against sk, so the caller must pass
	 * the key derivePublicKey returns for that sk.
	 */
	public static void sign(byte[] message, int offset, int mlen, byte[] pk, byte[] sk, byte[] signature) 
		throws CertificateParseException
	{
		// Both keys must be exactly 32 bytes, while the signature buffer only needs at least 64; a
		// null array fails with a NullPointerException rather than this exception.
		if (sk.length != 32 || pk.length != 32) {
			throw new CertificateParseException("Bad key parameter length");
		}
		// Space for the signature is 64 bytes.

		if (signature.length < 64) {
			throw new CertificateParseException("Bad signature parameter length");
		}

		Ed25519Point rp = new Ed25519Point();
		HashAlgorithm md;
		byte[] t, a, r, s;
		md = CryptoUtils3.createMac("SHA512");
        // SHA-512 of the 32-byte secret gives 64 bytes: the first 32 become the secret scalar and
        // the last 32 the nonce prefix hashed below.
        t = md.computeHash(sk, 0, sk.length);
		// a is the same array as t, not a copy, so clamping edits t in place; this does not
		// disturb the nonce prefix because it only touches bytes 0 and 31, outside t[32..63].
		a = t;   
		// clamp the secret scalar
		a[0] &= 0xF8;
	    a[31] &= 0x3F;
	    a[31] |= 0x40;

	    // Starts a fresh hash so the nonce depends only on t[32..63] followed by the message.
	    md.reset();
	    md.transformBlock(t, 32, 32, t, 32);
        md.transformFinalBlock(message, offset, mlen);
        r = CryptoUtils3.getBytes(md);
        // The 64-byte digest is reduced in place to the nonce scalar r, then R = r times the base
        // point is encoded straight into the start of signature.
        EdwardsCurveMath.reduceScalar(r);
        EdwardsCurveMath.scalarMultBase(rp, r);
        EdwardsCurveMath.encodePoint(signature, rp);

        // The challenge hash reads signature[0..31], so R must already be encoded there before
        // this step; input order is R, pk, message.
        md.reset();
        md.transformBlock(signature, 0, 32, signature, 0);
        md.transformBlock(pk, 0, 32, pk, 0);
        md.transformFinalBlock(message, offset, mlen);
        s = CryptoUtils3.getBytes(md);
        EdwardsCurveMath.reduceScalar(s);
        
        // Writes the second half of the signature at offset 32 from the reduced challenge s, the
        // clamped scalar a and the nonce r.
        EdwardsCurveMath.computeSignatureScalar(signature, 32, s, a, r);
	}
	/**
	 * Same as sign, except that both hashes start with the pure domain prefix, the context length
	 * bytes and the context itself. The context must hold 1 to 255 bytes: an empty one throws
	 * here, whereas signPrehashed accepts it.
	 */
	public static void signWithContext(byte[] message, int offset, int mlen, byte[] context, byte[] pk, byte[] sk, byte[] signature) 
			throws CertificateParseException
	{
		if (sk.length != 32 || pk.length != 32) {
			throw new CertificateParseException("Bad key parameter length");
		}

		if (context.length == 0 || context.length > 255) {
			throw new CertificateParseException("Bad context parameter length");
		}

		// Space for the signature is 64 bytes.

		if (signature.length < 64) {
			throw new CertificateParseException("Bad signature parameter length");
		}

		Ed25519Point rp = new Ed25519Point();
		HashAlgorithm md;
		byte[] t, a, r, s, z;
		md = CryptoUtils3.createMac("SHA512");
        t = md.computeHash(sk);
		a = t;                								// t[0...31]
		a[0] &= 0xF8;
	    a[31] &= 0x3F;
	    a[31] |= 0x40;
	    md.reset();
	    md.transformBlock(ed25519PrefixPure, 0, ed25519PrefixPure.length, ed25519PrefixPure, 0);
	    // z carries the context length; the same z and context are hashed again for the challenge,
	    // so both hashes see identical domain input.
	    z = ByteArrays3.lengthBytes(context.length);
        md.transformBlock(z, 0, z.length, z, 0);
        md.transformBlock(context, 0, context.length, context, 0);
	    md.transformBlock(t, 32, 32, t, 32);
        md.transformFinalBlock(message, offset, mlen);
        r = CryptoUtils3.getBytes(md);
        EdwardsCurveMath.reduceScalar(r);
        EdwardsCurveMath.scalarMultBase(rp, r);
        EdwardsCurveMath.encodePoint(signature, rp);

        // The challenge hash repeats prefix, z and context before R, pk and message;
        // verifyWithContext feeds exactly this order to reproduce the same challenge.
        md.reset();
        md.transformBlock(ed25519PrefixPure, 0, ed25519PrefixPure.length, ed25519PrefixPure, 0);
        md.transformBlock(z, 0, z.length, z, 0);
        md.transformBlock(context, 0, context.length, context, 0);
        md.transformBlock(signature, 0, 32, signature, 0);
        md.transformBlock(pk, 0, 32, pk, 0);
        md.transformFinalBlock(message, offset, mlen);
        s = CryptoUtils3.getBytes(md);
        EdwardsCurveMath.reduceScalar(s);
        EdwardsCurveMath.computeSignatureScalar(signature, 32, s, a, r);
	}
	/**
	 * Signs a prehash x rather than the message. With dom2andPrehash true, ph[offset..offset+63]
	 * must already be a 64-byte digest and is copied as is. Otherwise ph is hashed with SHA-512
	 * first, so for example a 1000-byte ph becomes a 64-byte x. Either way x, not ph, goes into
	 * both hashes after the prehashed domain prefix. A null dom2andPrehash throws
	 * NullPointerException on unboxing.
	 */
	public static void signPrehashed(byte[] ph, int offset, int phlen, Boolean dom2andPrehash, byte[] ctx, byte[] pk, byte[] sk, byte[] signature) 
			throws CertificateParseException
	{
		if (sk.length != 32 || pk.length != 32) {
			throw new CertificateParseException("Bad key parameter length");
		}

		// Only an over-long context is rejected, so an empty ctx is allowed here, while one of 256
		// bytes throws.
		if (ctx.length > 255) {
			throw new CertificateParseException("Bad context parameter length");
		}

		// Space for the signature is 64 bytes.

		if (signature.length < 64) {
			throw new CertificateParseException("Bad signature parameter length");
		}

		Ed25519Point rp = new Ed25519Point();
		HashAlgorithm md;
		byte[] t, a, r, s, x, z;
		md = CryptoUtils3.createMac("SHA512");
		if (dom2andPrehash)
		{
			if (phlen != 64) {
				throw new CertificateParseException("Bad message hash length");
			}
			x = new byte[phlen];
			System.arraycopy(ph, offset, x, 0, phlen);
		} else {
			x = md.computeHash(ph, offset, phlen);
			// The reset lets the same md hash the secret key next.
			md.reset();
		}
		t = md.computeHash(sk, 0, sk.length);
		a = t;                								// t[0...31]
		a[0] &= 0xF8;
	    a[31] &= 0x3F;
	    a[31] |= 0x40;
	    md.reset();
	    // The prehashed prefix, ending in 0x01, keeps these hash inputs apart from signWithContext
	    // over the same bytes.
	    md.transformBlock(ed25519PrefixPrehashed, 0, ed25519PrefixPrehashed.length, ed25519PrefixPrehashed, 0);
	    z = ByteArrays3.lengthBytes(ctx.length);
        md.transformBlock(z, 0, z.length, z, 0);
        md.transformBlock(ctx, 0, ctx.length, ctx, 0);
	    md.transformBlock(t, 32, 32, t, 32);
        // x is 64 bytes here from either branch: a copied digest of checked length, or a fresh
        // SHA-512 output.
        md.transformFinalBlock(x, 0, x.length);
        r = CryptoUtils3.getBytes(md);
        EdwardsCurveMath.reduceScalar(r);
        EdwardsCurveMath.scalarMultBase(rp, r);
        EdwardsCurveMath.encodePoint(signature, rp);

        md.reset();
        md.transformBlock(ed25519PrefixPrehashed, 0, ed25519PrefixPrehashed.length, ed25519PrefixPrehashed, 0);
        md.transformBlock(z, 0, z.length, z, 0);
        md.transformBlock(ctx, 0, ctx.length, ctx, 0);
        md.transformBlock(signature, 0, 32, signature, 0);
        md.transformBlock(pk, 0, 32, pk, 0);
        md.transformFinalBlock(x, 0, x.length);
        s = CryptoUtils3.getBytes(md);
        EdwardsCurveMath.reduceScalar(s);
        EdwardsCurveMath.computeSignatureScalar(signature, 32, s, a, r);
	}

	/**
	 * Checks a 64-byte Ed25519 signature against message[offset, offset+mlen) with no domain
	 * prefix; it is the counterpart of sign. A malformed key or signature returns false, and only
	 * wrong array lengths throw. Unlike sign, the signature must be exactly 64 bytes, so a larger
	 * buffer that sign accepted must be trimmed before verifying.
	 */
	public static Boolean verify(byte[] message, int offset, int mlen, byte[] pk, byte[] signature) 
			throws CertificateParseException
	{
		if (pk.length != 32) {
			throw new CertificateParseException("Bad public key parameter length");
		}

		if (signature.length != 64) {
			throw new CertificateParseException("Bad signature parameter length");
		}

		Ed25519Point check = new Ed25519Point();
		ExtendedPoint rcheck = new ExtendedPoint();
		HashAlgorithm md = CryptoUtils3.createMac("SHA512");
	    byte[] k, r;

	    // The top three bits of byte 63 must be zero before any curve work: 0x1F passes, while
	    // 0x20 or above fails.
	    if ((signature[63] & 0xE0) != 0)
	         return false;

	    // decodePoint fills check from pk; a pk that does not decode gives false, not an
	    // exception.
	    if (!EdwardsCurveMath.decodePoint(check, pk)) {
	        return false;
	    }

	    // Here r is a copy of the signature's second half, not a nonce. The challenge k is rebuilt
	    // from R, pk and message in the order sign used, and md is freshly created, so no reset is
	    // needed.
	    r = new byte[32];
        System.arraycopy(signature, 32, r, 0, 32);
        md.transformBlock(signature, 0, 32, signature, 0);
        md.transformBlock(pk, 0, 32, pk, 0);
        md.transformFinalBlock(message, offset, mlen);
        k = CryptoUtils3.getBytes(md);
        EdwardsCurveMath.reduceScalar(k);

        // Combines the challenge k, the decoded key and the scalar r into rcheck, whose encoding
        // must equal R for the signature to hold.
        EdwardsCurveMath.doubleScalarMult(rcheck, k, check, r);

        k = new byte[32];
	    EdwardsCurveMath.encodeExtendedPoint(k, rcheck);

	    // Compares byte by byte against R in signature[0..31] and returns false at the first
	    // differing byte.
	    for (int x = 0; x < 32; x++) {
	        if (k[x] != signature[x])
	            return false;
	    }
	    return true;
	}
	/**
	 * Counterpart of signWithContext, with the same argument checks and a 1 to 255 byte context.
	 * The challenge is prefixed by the pure domain prefix, the context length bytes and the
	 * context. An empty context throws instead of returning false.
	 */
	public static Boolean verifyWithContext(byte[] message, int offset, int mlen, byte[] context, byte[] pk, byte[] signature) 
			throws CertificateParseException
	{
		if (pk.length != 32) {
			throw new CertificateParseException("Bad public key parameter length");
		}

		if (signature.length != 64) {
			throw new CertificateParseException("Bad signature parameter length");
		}

		if (context.length == 0 || context.length > 255) {
			throw new CertificateParseException("Bad context parameter length");
		}

		Ed25519Point check = new Ed25519Point();
		ExtendedPoint rcheck = new ExtendedPoint();
		HashAlgorithm md = CryptoUtils3.createMac("SHA512");
	    byte[] k, r, z;

	    if ((signature[63] & 0xE0) != 0) {
	         return false;
	    }
	    
	    if (!EdwardsCurveMath.decodePoint(check, pk)) {
	        return false;
	    }

	    r = new byte[32];
        System.arraycopy(signature, 32, r, 0, 32);
        z = ByteArrays3.lengthBytes(context.length);
        md.transformBlock(ed25519PrefixPure, 0, ed25519PrefixPure.length, ed25519PrefixPure, 0);
        md.transformBlock(z, 0, z.length, z, 0);
        md.transformBlock(context, 0, context.length, context, 0);
        md.transformBlock(signature, 0, 32, signature, 0);
        md.transformBlock(pk, 0, 32, pk, 0);
        md.transformFinalBlock(message, offset, mlen);
        k = CryptoUtils3.getBytes(md);
        EdwardsCurveMath.reduceScalar(k);
        EdwardsCurveMath.doubleScalarMult(rcheck, k, check, r);

        k = new byte[32];
	    EdwardsCurveMath.encodeExtendedPoint(k, rcheck);

	    for (int x = 0; x < 32; x++) {
	        if (k[x] != signature[x])
	            return false;
	    }
	    return true;
	}
	/**
	 * Counterpart of signPrehashed. The signature's top-bits check and key decoding run before the
	 * prehash step. A bad signature byte or undecodable key therefore returns false even when
	 * dom2andPrehash is true and phlen is wrong; only after both pass does a phlen of, say, 63
	 * throw.
	 */
	public static Boolean verifyPrehashed(byte[] ph, int offset, int phlen, Boolean domain2andPrehash, byte[] ctx, byte[] pk, byte[] signature) 
			throws CertificateParseException
	{
		if (pk.length != 32) {
			throw new CertificateParseException("Bad public key parameter length");
		}

		if (signature.length != 64) {
			throw new CertificateParseException("Bad signature parameter length");
		}

		if (ctx.length > 255) {
			throw new CertificateParseException("Bad context parameter length");
		}

		Ed25519Point check = new Ed25519Point();
		ExtendedPoint rcheck = new ExtendedPoint();
		if ((signature[63] & 0xE0) != 0) {
	         return false;
	    }
		if (!EdwardsCurveMath.decodePoint(check, pk)) {
	        return false;
	    }
		HashAlgorithm md = CryptoUtils3.createMac("SHA512");
	    byte[] k, r, z, x;
	    if (domain2andPrehash)
		{
			if (phlen != 64) {
				throw new CertificateParseException("Bad message hash length");
			}
			x = new byte[phlen];
			System.arraycopy(ph, offset, x, 0, phlen);
		} else {
			// md is reset after the SHA-512 prehash so the challenge hash below starts fresh.
			x = md.computeHash(ph, offset, phlen);
			md.reset();
		}

	    r = new byte[32];
        System.arraycopy(signature, 32, r, 0, 32);
        z = ByteArrays3.lengthBytes(ctx.length);
        md.transformBlock(ed25519PrefixPrehashed, 0, ed25519PrefixPrehashed.length, ed25519PrefixPrehashed, 0);
        md.transformBlock(z, 0, z.length, z, 0);
        md.transformBlock(ctx, 0, ctx.length, ctx, 0);
        md.transformBlock(signature, 0, 32, signature, 0);
        md.transformBlock(pk, 0, 32, pk, 0);
        md.transformFinalBlock(x, 0, x.length);
        k = CryptoUtils3.getBytes(md);
        EdwardsCurveMath.reduceScalar(k);
        EdwardsCurveMath.doubleScalarMult(rcheck, k, check, r);

        k = new byte[32];
	    EdwardsCurveMath.encodeExtendedPoint(k, rcheck);

	    for (int i = 0; i < 32; i++) {
	        if (k[i] != signature[i])
	            return false;
	    }
	    return true;
	}
   
	/**
	 * Writes into pk the encoding of the base point multiplied by the clamped scalar, the same
	 * scalar sign derives from sk. Clamping works on the hash output t, not on sk.
	 */
	public static void derivePublicKey(byte[] sk, byte[] pk) throws CertificateParseException
	{
		if (sk.length != 32 || pk.length != 32) {
			throw new CertificateParseException("Bad key parameter length");
		}
		
		Ed25519Point p = new Ed25519Point();
        byte[] t = CryptoUtils3.createMac("SHA512").computeHash(sk, 0, sk.length);
        byte[] a = t;                								// t[0...31]
  	    a[0] &= 0xF8;
  	    a[31] &= 0x3F;
  	    a[31] |= 0x40;
  	    // a aliases the hash output t, exactly as in sign, so the scalar here is the one sign
  	    // signs with.
  	    EdwardsCurveMath.scalarMultBase(p, a);
	    EdwardsCurveMath.encodePoint(pk, p);
	}
	/**
	 * Fills the caller's 32-byte sk with random bytes from the RNG object and derives pk from it.
	 * Both arrays are overwritten, and lengths are checked before any byte is drawn.
	 */
	public static void generateKeyPair(byte[] pk, byte[] sk) throws CertificateParseException
	{
		if (sk.length != 32 || pk.length != 32) {
			throw new CertificateParseException("Bad key parameter length");
		}
		
		CryptoUtils3.createHash("RNG").nextBytes(sk);
		derivePublicKey(sk, pk);
	}
	/**
	 * Ed448 prehashed signing into a buffer of exactly 114 bytes: R in bytes 0..56, the 56-byte
	 * scalar in 57..112, and a zero in 113. Keys are 57 bytes. With dom2andPrehash true, ph must
	 * be a 64-byte digest; otherwise ph is hashed to 512 bits, so x is 64 bytes either way. Every
	 * later hash uses a 912-bit, that is 114-byte, output.
	 */
	public static void sign448Prehashed(byte[] ph, int offset, int mlen, Boolean dom2andPrehash, byte[] ctx, byte[] pk, byte[] sk, byte[] signature) 
			throws CertificateParseException
	{
		if (sk.length != 57 || pk.length != 57) {
			throw new CertificateParseException("Bad key parameter length");
		}

		if (ctx.length > 255) {
			throw new CertificateParseException("Bad context parameter length");
		}

		// Space for the signature is 114 bytes.
		if (signature.length != 114) {
			throw new CertificateParseException("Bad signature parameter length");
		}

		Point448 rp = new Point448();
		
		byte[] ctxLength;
		byte[] r;
		byte[] s;
		byte[] k;
		byte[] x;
		// a receives the secret scalar as 14 ints, 14 × 32 = 448 bits.
		int[] a = new int[14];
		LargeBlockSettings md = new LargeBlockSettings();
        
		if (dom2andPrehash)
		{
			if (mlen != 64) {
				throw new CertificateParseException("Bad message hash length");
			}
			x = new byte[mlen];
			System.arraycopy(ph, offset, x, 0, mlen);
		} else {
			// A 512-bit output gives a 64-byte prehash, the same length required of a
			// caller-supplied digest.
			md.setHashBitLength(512);
			x = md.computeHash(ph, offset, mlen);
		}
		
		// The reset and the 912-bit length are applied on both branches, since the prehash branch
		// leaves md set to 512 bits.
		md.reset();
		md.setHashBitLength(912);
        // The 114-byte digest splits into k[0..56], clamped and decoded as the scalar, and
        // k[57..113], hashed below as the nonce prefix.
        k = md.computeHash(sk, 0, 57);
        // clamp the secret scalar
        k[0] &= 0xFC;
	    k[55] |= 0x80;
        EdwardsCurveMath.decodeScalar448(a, k);

		// The nonce hash order is prehashed prefix, ctxLength, ctx, k[57..113] and x.
		md.reset();
		md.setHashBitLength(912);
        md.transformBlock(ed448PrefixPrehashed, 0, ed448PrefixPrehashed.length, ed448PrefixPrehashed, 0);
        ctxLength = ByteArrays3.lengthBytes(ctx.length);
        md.transformBlock(ctxLength, 0, ctxLength.length, ctxLength, 0);
        md.transformBlock(ctx, 0, ctx.length, ctx, 0);
        md.transformBlock(k, 57, 57, k, 57);
        md.transformFinalBlock(x, 0, x.length);
	    r = CryptoUtils3.getBytes(md);
        int[] temp = new int[14];
	    // The digest is reduced into temp, which serves as the nonce scalar for R and, after
	    // mulAddScalar448, holds the value encoded as the signature scalar.
	    EdwardsCurveMath.reduceScalar448(temp, r, r.length);
	    
	    EdwardsCurveMath.scalarMultBase448(rp, temp);
        EdwardsCurveMath.encodePoint448(signature, rp);
   	    // The challenge hash uses the same prefix and context, then the 57-byte R just written to
   	    // signature[0..56], then pk and x; R must be encoded first for this to read it.
   	    md.reset();
	    md.setHashBitLength(912);
        md.transformBlock(ed448PrefixPrehashed, 0, ed448PrefixPrehashed.length, ed448PrefixPrehashed, 0);
        md.transformBlock(ctxLength, 0, ctxLength.length, ctxLength, 0);
        md.transformBlock(ctx, 0, ctx.length, ctx, 0);
        md.transformBlock(signature, 0, 57, signature, 0);
        md.transformBlock(pk, 0, 57, pk, 0);
        md.transformFinalBlock(x, 0, x.length);
        s = CryptoUtils3.getBytes(md);

        // Compute the signature value (S) and write it into the signature buffer.
   
        int[] kScalar = new int[14];
        EdwardsCurveMath.reduceScalar448(kScalar, s, s.length);
        // After this call temp is encoded as the signature scalar, so it now holds the result
        // combining the challenge kScalar, the secret a and the former nonce value.
        EdwardsCurveMath.mulAddScalar448(temp, 14, kScalar, 14, a, 14, 0xFFFFFFFF );
  
        // k is reused as a new 56-byte buffer; the 56 encoded bytes go to signature[57..112], and
        // byte 113 is set to zero, which the verifiers require.
        k = new byte[56];
      	EdwardsCurveMath.encodeScalar448(k, temp, 56);
      	System.arraycopy(k,0,signature,57,56); 
        signature[113] = 0;
	}
	/**
	 * Pure Ed448 signing: like sign448Prehashed, but the raw message replaces x in both hashes and
	 * the pure prefix is used. The context may be empty, and the prefix and length bytes are
	 * hashed even then.
	 */
	public static void sign448(byte[] message, int offset, int mlen, byte[] context, byte[] pk, byte[] sk, byte[] signature) 
		throws CertificateParseException
	{
		if (sk.length != 57 || pk.length != 57) {
			throw new CertificateParseException("Bad key parameter length");
		}
	
		if (context.length > 255) {
			throw new CertificateParseException("Bad context parameter length");
		}
	
		// Space for the signature is 114 bytes.
		if (signature.length != 114) {
			throw new CertificateParseException("Bad signature parameter length");
		}
	
		Point448 rp = new Point448();
		
	    byte[] ctxLength;
	    byte[] r;
	    byte[] s;
	    byte[] k;
	    int[] a = new int[14];
    	// md is newly created, so no reset precedes the 912-bit key hash.
    	LargeBlockSettings md = new LargeBlockSettings();
	    md.setHashBitLength(912);
        k = md.computeHash(sk, 0, 57);
        // clamp the secret scalar
        k[0] &= 0xFC;
	    k[55] |= 0x80;
        EdwardsCurveMath.decodeScalar448(a, k);

		md.reset();
		md.setHashBitLength(912);
        md.transformBlock(ed448PrefixPure, 0, ed448PrefixPure.length, ed448PrefixPure, 0);
        ctxLength = ByteArrays3.lengthBytes(context.length);
        md.transformBlock(ctxLength, 0, ctxLength.length, ctxLength, 0);
        md.transformBlock(context, 0, context.length, context, 0);
        md.transformBlock(k, 57, 57, k, 57);
        md.transformFinalBlock(message, offset, mlen);
        r = CryptoUtils3.getBytes(md);
	    
        int[] temp = new int[14];
	    EdwardsCurveMath.reduceScalar448(temp, r, r.length);
        
	    EdwardsCurveMath.scalarMultBase448(rp, temp);
        EdwardsCurveMath.encodePoint448(signature, rp);
        
	    md.reset();
	    md.setHashBitLength(912);
        md.transformBlock(ed448PrefixPure, 0, ed448PrefixPure.length, ed448PrefixPure, 0);
        md.transformBlock(ctxLength, 0, ctxLength.length, ctxLength, 0);
        md.transformBlock(context, 0, context.length, context, 0);
        md.transformBlock(signature, 0, 57, signature, 0);
        md.transformBlock(pk, 0, 57, pk, 0);
        md.transformFinalBlock(message, offset, mlen);
        s = CryptoUtils3.getBytes(md);

        // Compute the signature value (S) and write it into the signature buffer.
        
        int[] kScalar = new int[14];
	    EdwardsCurveMath.reduceScalar448(kScalar, s, s.length);
        EdwardsCurveMath.mulAddScalar448(temp, 14, kScalar, 14, a, 14, 0xFFFFFFFF );
     	k = new byte[56];
	  	EdwardsCurveMath.encodeScalar448(k, temp, 56);
 	  	System.arraycopy(k,0,signature,57,56);
        signature[113] = 0;
	}
    
	/**
	 * Checks a 114-byte pure Ed448 signature. Wrong lengths throw. A nonzero byte 113, a key or R
	 * that does not decode, or a second half rejected by decodeScalar448 gives false.
	 */
	public static Boolean verify448(byte[] message, int offset, int mlen, byte[] context, byte[] pk, byte[] signature) 
			throws CertificateParseException
	{
		if (pk.length != 57) {
			throw new CertificateParseException("Bad public key parameter length");
		}
	
		if (signature.length != 114) {
			throw new CertificateParseException("Bad signature parameter length");
		}
	
		if (context.length > 255) {
			throw new CertificateParseException("Bad context parameter length");
		}
	
    	Field448Element aAcc = new Field448Element();
    	Field448Element bAcc = new Field448Element();
    	Field448Element sAcc = new Field448Element();
        BlockCipherBase2 temp2 = new BlockCipherBase2();
        
		Point448 a = new Point448();
		Point448 b = new Point448();
       
        byte[] ctxLength;
        byte[] r;
        byte[] s = new byte[57];
        int[] tempIA = new int[14];

        // The || operators short-circuit left to right, so pk is decoded only when byte 113 is
        // zero, and R only when pk decoded.
        if (signature[113] != 0
        || 
        !EdwardsCurveMath.decodePoint448(a, pk)
        || 
        !EdwardsCurveMath.decodePoint448(b, signature)) {
             return false;
        }

        // s takes the 57 bytes at 57..113, including the zero byte 113; a zero from
        // decodeScalar448 rejects it before any hashing.
        System.arraycopy(signature, 57, s, 0, 57);
	    if (EdwardsCurveMath.decodeScalar448(tempIA, s) == 0) {
	         return false;
	    }
        
	    // The challenge is rebuilt in sign448's order: pure prefix, context length, context, R,
	    // pk, message.
	    LargeBlockSettings md = new LargeBlockSettings();
	    md.setHashBitLength(912);
        md.transformBlock(ed448PrefixPure, 0, ed448PrefixPure.length, ed448PrefixPure, 0);
        ctxLength = ByteArrays3.lengthBytes(context.length);
        md.transformBlock(ctxLength, 0, ctxLength.length, ctxLength, 0);
        md.transformBlock(context, 0, context.length, context, 0);
        md.transformBlock(signature, 0, 57, signature, 0);
        md.transformBlock(pk, 0, 57, pk, 0);
        md.transformFinalBlock(message, offset, mlen);
        r = CryptoUtils3.getBytes(md);

        int[] minusK = new int[14];
        EdwardsCurveMath.reduceScalar448(minusK, r, r.length);
        EdwardsCurveMath.decodeScalar448(new int[14], signature);

        // sAcc is built from the base point and the signature scalar tempIA. aAcc is built from
        // the key point a with the reduced challenge minusK, and then b, the decoded R, is added.
        // Both are normalized before accumulatorsEqual compares them.
        EdwardsCurveMath.scalarMultBaseAccumulator(sAcc, tempIA, 448);
        EdwardsCurveMath.setAccumulator(aAcc, a);
        EdwardsCurveMath.scalarMultAccumulator(aAcc, minusK);
        EdwardsCurveMath.setAccumulator(bAcc, b);
        EdwardsCurveMath.prepareAddend(temp2, bAcc);
        EdwardsCurveMath.addToAccumulator(aAcc, temp2);
          
        EdwardsCurveMath.normalizeAccumulator(sAcc);
        EdwardsCurveMath.normalizeAccumulator(aAcc);
        return EdwardsCurveMath.accumulatorsEqual(aAcc, sAcc);
	}

	/**
	 * Prehashed counterpart of verify448. Here pk's length is checked before the signature's. The
	 * signature and key checks run before the prehash, so a wrong mlen with dom2andPrehash true
	 * throws only if those checks pass.
	 */
	public static Boolean verify448Prehashed(byte[] ph, int offset, int mlen, Boolean dom2andPrehash, byte[] ctx, byte[] pk, byte[] signature) 
			throws CertificateParseException
	{
		if (pk.length != 57) {
			throw new CertificateParseException("Bad public key parameter length");
		}

    	Field448Element aAcc = new Field448Element();
    	Field448Element bAcc = new Field448Element();
    	Field448Element sAcc = new Field448Element();
        BlockCipherBase2 temp2 = new BlockCipherBase2();
        
		Point448 a = new Point448();
		Point448 b = new Point448();

		if (signature.length != 114) {
			throw new CertificateParseException("Bad signature parameter length");
		}

		if (ctx.length > 255) {
			throw new CertificateParseException("Bad context parameter length");
		}
		if (signature[113] != 0
        || 
        !EdwardsCurveMath.decodePoint448(a, pk)
        || 
        !EdwardsCurveMath.decodePoint448(b, signature)) {
             return false;
        }
	    byte[] k;
	    byte[] ctxLength;
	    byte[] s;
	    byte[] x;
	    int[] tempIA = new int[14];
        s = new byte[57];
        System.arraycopy(signature, 57, s, 0, 57);
       
	    if (EdwardsCurveMath.decodeScalar448(tempIA, s) == 0) {
	         return false;
	    }
	    
	    LargeBlockSettings md = new LargeBlockSettings();
	    if (dom2andPrehash)
		{
			if (mlen != 64) {
				throw new CertificateParseException("Bad message hash length");
			}
			x = new byte[mlen];
			System.arraycopy(ph, offset, x, 0, mlen);
		} else {
			// When ph is not already a digest it is hashed to 64 bytes; the reset and the 912-bit
			// length then follow in both cases.
			md.setHashBitLength(512);
			x = md.computeHash(ph, offset, mlen);
		}
		
		md.reset();
		md.setHashBitLength(912);
        // Challenge order: prehashed prefix, ctxLength, ctx, R, pk, x, matching sign448Prehashed.
        md.transformBlock(ed448PrefixPrehashed, 0, ed448PrefixPrehashed.length, ed448PrefixPrehashed, 0);
        ctxLength = ByteArrays3.lengthBytes(ctx.length);
        md.transformBlock(ctxLength, 0, ctxLength.length, ctxLength, 0);
        md.transformBlock(ctx, 0, ctx.length, ctx, 0);
        md.transformBlock(signature, 0, 57, signature, 0);
        md.transformBlock(pk, 0, 57, pk, 0);
        md.transformFinalBlock(x, 0, x.length);
        k = CryptoUtils3.getBytes(md);
        int[] tempIA2 = new int[14];
        int[] sigScalar = new int[14];
	    
	    EdwardsCurveMath.reduceScalar448(tempIA2, k, k.length);
        EdwardsCurveMath.decodeScalar448(sigScalar, signature);
        
        // Accumulators as in verify448: the base point with the signature scalar on one side, and
        // the key point with the challenge tempIA2 plus R on the other.
        EdwardsCurveMath.scalarMultBaseAccumulator(sAcc, tempIA, 448);
	       
        EdwardsCurveMath.setAccumulator(aAcc, a);
    	EdwardsCurveMath.scalarMultAccumulator(aAcc, tempIA2);
    	
        EdwardsCurveMath.setAccumulator(bAcc, b);
        EdwardsCurveMath.prepareAddend(temp2, bAcc);
        EdwardsCurveMath.addToAccumulator(aAcc, temp2);
    
        EdwardsCurveMath.normalizeAccumulator(sAcc);
        EdwardsCurveMath.normalizeAccumulator(aAcc);
        return EdwardsCurveMath.accumulatorsEqual(aAcc, sAcc);
	}
	/**
	 * Hashes the 57-byte sk to 114 bytes, clamps and decodes the first part into a 14-int scalar,
	 * multiplies the base point and encodes 57 bytes into pk. sign448 and sign448Prehashed derive
	 * their scalar the same way.
	 */
	public static void derivePublicKey448(byte[] sk, byte[] pk) throws CertificateParseException
	{
		if (sk.length != 57 || pk.length != 57) {
			throw new CertificateParseException("Bad key parameter length");
		}
		
		Point448 p = new Point448();
		int[] a = new int[14];
	    LargeBlockSettings md = new LargeBlockSettings();
	    md.setHashBitLength(912);
        byte[] k = md.computeHash(sk, 0, 57);
        k[0] &= 0xFC;
	    k[55] |= 0x80;
        EdwardsCurveMath.decodeScalar448(a, k);
		EdwardsCurveMath.scalarMultBase448(p, a);
		EdwardsCurveMath.encodePoint448(pk, p);
	}
	/**
	 * 57 random bytes fill sk before pk is derived from them; both arrays are supplied by the
	 * caller and overwritten.
	 */
	public static void generateKeyPair448(byte[] pk, byte[] sk) throws CertificateParseException
	{
		if (sk.length != 57 || pk.length != 57) {
			throw new CertificateParseException("Bad key parameter length");
		}
		
		CryptoUtils3.createHash("RNG").nextBytes(sk);
		derivePublicKey448(sk, pk);
	}
	/**
	 * Returns true when the supplied keys have usable, consistent lengths and, if validateKeyMatch
	 * is set, pk equals the key derived from sk. A null or empty array counts as absent, and
	 * having neither key gives false. For example, pk of 32 and sk of 57 fail on the length match
	 * without deriving, and a lone 57-byte pk passes.
	 */
	public static boolean validateKeys(byte[] pk, byte[] sk, boolean validateKeyMatch) 
			throws CertificateParseException
	{
		Boolean isKeyLengthValid = true;
		Boolean isPkPresent = pk != null && pk.length > 0;
		Boolean isSkPresent = sk != null && sk.length > 0;
		// check we have a key
		if (!isPkPresent && !isSkPresent) {
			return false;
		}
		if (isPkPresent) {
			// Each present key must be 32 or 57 bytes; the && keeps an earlier failure in place.
			isKeyLengthValid = isKeyLengthValid && (pk.length == 32 || pk.length == 57);
		}
		if (isSkPresent) {
			isKeyLengthValid = isKeyLengthValid && (sk.length == 32 || sk.length == 57);
			if (isPkPresent) {
				isKeyLengthValid = isKeyLengthValid && sk.length == pk.length;
			}
		}
		// Derivation runs only after lengths passed, so derivePublicKey and derivePublicKey448
		// receive matching lengths and do not throw on their length check.
		if (isKeyLengthValid && validateKeyMatch && isPkPresent && isSkPresent) {
			if (pk.length == 32) {
				byte[] derived = new byte[32];
				EdDsaSignatures.derivePublicKey(sk, derived);
				isKeyLengthValid = ByteArrays3.areEqual(pk,derived);
			} else if (pk.length == 57) {
				byte[] derived = new byte[57];
				EdDsaSignatures.derivePublicKey448(sk, derived);
				isKeyLengthValid = ByteArrays3.areEqual(pk,derived);
			} else {
				isKeyLengthValid = false;
			}
		}
		return isKeyLengthValid;
	}
	/**
	 * Chooses the curve by key length alone: exactly 32 bytes gives Ed25519, and any other length
	 * takes the Ed448 path. That path throws CertificateParseException unless sk holds 57 bytes,
	 * so for example a 40-byte sk throws there. Returns a new public key array.
	 */
	public static byte[] derivePublicKeyFor(byte[] sk) throws CertificateParseException  {
		Boolean is25519 = (sk.length == 32);
		byte[] pk;
		if (is25519) {
			pk = new byte[32];
			EdDsaSignatures.derivePublicKey(sk, pk);
		} else {
			pk = new byte[57];
			EdDsaSignatures.derivePublicKey448(sk, pk);
		}
		return pk;
	}
}
