package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * DSA signer and verifier that hashes with SHA-1. It holds the domain parameters p, q and g, the
 * public key y and the private key x, and can generate them or take them from imported
 * DsaKeyData2.
 */
public class DsaSha1Signature extends DsaAlgorithm {

	/**
	 * If the signature is generated in the raw format, this will contain
	 * a simple concatenation of the r and s parts of the signature.
	 */
	public static final int FORMAT_RAW = 0;
	/**
	 * If the signature is generated in the asn1 format, this will contain
	 * a small asn.1 structure containing the r and s parts of the signature.
	 */
	public static final int FORMAT_ASN1 = 1;

	private static final int Q_BITS = 160;

	private static BigInteger TWO = BigInteger.valueOf(2);
	/**
	 * 2^160 is the modulus that keeps seed + offset values within 160 bits during FIPS parameter
	 * generation.
	 */
	private static BigInteger Q_BOUND = TWO.pow(Q_BITS);

	private int counter = 0;
    private Digest3 digest = null;
	private BigInteger p = null;
	private BigInteger q = null;
	private BigInteger g = null;
	private BigInteger y = null;
	private BigInteger x = null;
	private BigInteger seed = null;
	private boolean fipsMode = false; //whether or not imported key sizes must be fips-compliant
    private int format = FORMAT_RAW;

	/**
	 * Creates a new instance with the fipsMode set to false.
	 * If you want to ensure fips-compliance, use DsaSha1Signature(true)
	 */
	public DsaSha1Signature() {
		this(false);
	}

	/**
	 *
	 * @param fipsMode If true, key validation will meet fips
	 * standards.
	 */
	public DsaSha1Signature(boolean fipsMode) {
		this.digest = new Sha1Digest();
		this.fipsMode = fipsMode;
		// Legal key sizes run from 512 to 4096 bits in steps of 64; 1024 is the default.
		legalKeySizes = new Entry[] { new Entry(512, 4096, 64) };
		keySizeValue = 1024;
	}

	/**
     * Sets the format of the signature, either RAW or ASN1, depending on the class constants.
     */
    public void setFormat(int format){
        this.format = format;
    }

	/**
	 * Returns the format of the signing buffers, either RAW or ASN1.
     * @return Signature format
	 */
    public int getFormat(){
       return this.format;
    }


	/**
	 * Signs the specified hash. If the digest algorithm is known, it is preferred to use
	 * signWithDigest() to ensure that only the intended digest algorithm is used when
	 * verifying.
	 * @param rgbHash The hash of the input.
	 * @throws QueryException If the parameters or the private key are not set, or the format is unknown.
	 * @throws NullParameterException2 If rgbHash is null.
	 */
    @Override
    public byte[] signHash(byte[] rgbHash) throws QueryException {

		if(rgbHash == null) {
			throw new NullParameterException2("rgbHash");
		}
		if(g == null) {
			throw new QueryException("DSA parameters not set.");
		}
		if(x == null) {
			throw new QueryException("Cannot sign without a private key.");
		}

		BigInteger k, z, r, s;
		byte[] kValue;

			// size is the byte length of q, so with a 160-bit q each of r and s must come out as
			// exactly 20 bytes.
			int size = q.bitLength() / 8;

			//repeat until k is in range and r and s both have the full length
			while (true) {
				// A fresh random k is drawn on every pass; k must lie in 1..q-1, so zero and
				// values at or above q are thrown away and redrawn.
				kValue = CryptoUtils2.randomBytes(size);
				k = new BigInteger(1, kValue);
				if (k.equals(BigInteger.ZERO) || k.compareTo(q) >= 0) {
					continue;
				}

				// The hash bytes are read as an unsigned big-endian number, cut to the leftmost bits
				// of q's length.
				z = new BigInteger(1, rgbHash).shiftRight(Math.max(0, rgbHash.length * 8 - q.bitLength()));
				r = g.modPow(k, p).mod(q);
				s = k.modInverse(q).multiply(z.add(x.multiply(r))).mod(q);

            byte[] rBytes = CryptoUtils2.toUnsignedBytes(r);
            byte[] sBytes = CryptoUtils2.toUnsignedBytes(s);

            // A signature is returned only when r and s both fill exactly size bytes, so the raw
            // form always splits evenly in half; shorter values send the loop round again with a
            // new k.
            if (rBytes.length == size && sBytes.length == size) {
                	byte[] sig = null;
                     if (format == FORMAT_RAW) {
                    sig = new byte[rBytes.length + sBytes.length];
                    System.arraycopy(rBytes, 0, sig, 0, rBytes.length);
                    System.arraycopy(sBytes, 0, sig, rBytes.length, sBytes.length);
                } else if (format == FORMAT_ASN1) {
                    // DER integers are signed, so a value whose top bit is set gets a leading zero
                    rBytes = r.toByteArray();
                    sBytes = s.toByteArray();
                    //sequence + length + int + rlen + r + int + slen + s
                    sig = new byte[1 + 1 + 1 + 1 + rBytes.length + 1 + 1 + sBytes.length];
                    int i = 0;
                    sig[i++] = (byte) 0x30;
                    // The length fields are single bytes, which works only while r, s and the
                    // sequence content stay under 128 bytes; with 20-byte values the sequence
                    // length is 20 + 20 + 4 = 44.
                    sig[i++] = (byte) ((rBytes.length + sBytes.length + 4) & 0xff);
                    sig[i++] = (byte) 2;
                    sig[i++] = (byte) (rBytes.length & 0xff);
                    System.arraycopy(rBytes, 0, sig, i, rBytes.length);
                    i += rBytes.length;
                    sig[i++] = (byte) 2;
                    sig[i++] = (byte) (sBytes.length & 0xff);
                    System.arraycopy(sBytes, 0, sig, i, sBytes.length);
                } else {
                    // Only FORMAT_RAW and FORMAT_ASN1 are accepted; any other value set through
                    // setFormat fails here at signing time.
                    throw new QueryException("Unknown signature format");
                }

                return sig;
            }
			}
	}

	/**
	 * Generates DSA parameters and a key pair for the current key size.
	 */
	private void generateParameters() throws QueryException {
		int numQBits = 0;

		Random rand = new SecureRandom();

		// For a key size outside this grid numQBits stays 0, and the q range below is then derived
		// from 2^-1.
		if (keySizeValue >= 512 && keySizeValue <= 4096 && keySizeValue % 64 == 0) {
			//limit the q bits per specification
			if (keySizeValue < 2048) {
				numQBits = 160;
			} else if (keySizeValue < 3072) {
				numQBits = 224;
			} else {
				numQBits = 256;
			}
		}

        BigInteger qMin = TWO.pow(numQBits-1);
		BigInteger qMax = TWO.pow(numQBits).subtract(BigInteger.ONE);        
        BigInteger pMin = TWO.pow(keySizeValue-1);
		BigInteger pMax = TWO.pow(keySizeValue).subtract(BigInteger.ONE);
        
		do {
            // q is a prime of exactly numQBits bits. p must be congruent to 1 modulo q so that q
            // divides p-1, and generation is retried while no such p turns up.
            this.q = CryptoUtils2.generatePrime(qMin, qMax, BigInteger.ZERO, BigInteger.ONE, rand);
            this.p = CryptoUtils2.generatePrime(pMin, pMax, BigInteger.ONE, q, rand);
		}
		while (this.p == null);

		BigInteger h = TWO;
		// With e = (p-1)/q, h^e mod p is either 1 or an element of order q; h = 2, 3, ... is tried
		// until the result is above 1.
		BigInteger e = p.subtract(BigInteger.ONE).divide(q);

		while (h.compareTo(p.subtract(BigInteger.ONE)) < 0) {
			//get a generator g of order q
			g = h.modPow(e, p);
			if (g.compareTo(BigInteger.ONE) > 0) {
				break;
			}
			h = h.add(BigInteger.ONE);
		}

		//private key must be between 1 and q
		x = new BigInteger(numQBits, rand);

		// Keeps x in 1..q-1 by drawing again when it falls outside.
		while (x.compareTo(BigInteger.ZERO) <= 0 || x.compareTo(q) >= 0) {
			x = new BigInteger(numQBits, rand);
		}

		y = g.modPow(x, p);
	}

	/**
	 * Generates DSA parameters following the FIPS 186 seed and counter procedure.
	 */
	private void generateFipsParameters() throws QueryException {
		Random rand = new SecureRandom();

		//generate a new q of 160 bits
		byte[] seedBytes = new byte[Q_BITS/8];
		byte[] x1, v, w;

		boolean bPRGenerated = false;
		int j, n;

		while (!bPRGenerated) {
			rand.nextBytes(seedBytes);
			seed = new BigInteger(1, seedBytes);
			// w is seed + 1 reduced mod 2^160. Its byte length can be shorter than 20 bytes when
			// high bytes are zero.
			w = CryptoUtils2.toUnsignedBytes(seed.add(BigInteger.ONE).mod(Q_BOUND));
			byte[] seedHash = digest.hash(seedBytes);
			byte[] wHash = digest.hash(w);

			//x1 = H(seed) xor H(seed + 1)
			x1 = new byte[20];
			for (int k = 0; k < x1.length; k++) {
				x1[k] = (byte) (seedHash[k] ^ wHash[k]);
			}
			// Setting the top and bottom bits makes q a full 160-bit odd number before the
			// primality test.
			x1[0] |= 0x80;
			x1[19] |= 0x01;

			q = new BigInteger(1, x1);

			if(q.isProbablePrime(20)) {
				bPRGenerated = true;
			}
			else {
				continue;
			}

			bPRGenerated = false;
			// p is built from n + 1 SHA-1 blocks. For 1024 bits, n = 6 and b = 63, so the last
			// block contributes only its low 63 bits.
			n = (keySizeValue-1)/Q_BITS;
			int b = (keySizeValue-1) % Q_BITS;
			BigInteger W = null;
			counter = 0;

			// Each candidate p uses offsets j..j+n, and j advances by n+1 so no offset is reused.
			// After 4096 candidates a new seed is drawn.
			for (j = 2; counter < 4096; j = j + n + 1, counter++) {
				for (int k = 0; k <= n; k++) {
                    byte[] vData = CryptoUtils2.toUnsignedBytes(seed.add(BigInteger.valueOf(j)).add(BigInteger.valueOf(k)).mod(Q_BOUND));
					v = digest.hash(vData);
					BigInteger Wi = new BigInteger(1, v);
					if(k == 0) {
						W = Wi;
					}
					else if(k == n) {
						W = W.add(Wi.mod(TWO.pow(b)).multiply(TWO.pow(k*Q_BITS)));
					}
					else {
						W = W.add(Wi.multiply(TWO.pow(k*Q_BITS)));
					}
				}
				BigInteger X = W.add(TWO.pow(keySizeValue-1));
				// Subtracting (X mod 2q) - 1 makes p congruent to 1 mod 2q, so q divides p - 1.
				p = X.subtract(X.mod(TWO.multiply(q)).subtract(BigInteger.ONE));
				// A candidate that has dropped below 2^(L-1) is too short, so it is skipped.
				if (p.compareTo(TWO.pow(keySizeValue-1)) < 0) {
					continue;
				}
				if (p.isProbablePrime(10)) {
					//p is also prime, go with these parameters
					bPRGenerated = true;
					break;
				}
			}
		}

		BigInteger h = TWO;
		BigInteger e = p.subtract(BigInteger.ONE).divide(q);

		while (h.compareTo(p.subtract(BigInteger.ONE)) < 0) {
			//get a generator g of order q
			g = h.modPow(e, p);
			if (g.compareTo(BigInteger.ONE) > 0) {
				break;
			}
			h = h.add(BigInteger.ONE);
		}

		//private key must be between 1 and q
		x = new BigInteger(Q_BITS, rand);

		while (x.compareTo(BigInteger.ZERO) <= 0 || x.compareTo(q) >= 0) {
			x = new BigInteger(Q_BITS, rand);
		}

		y = g.modPow(x, p);
	}

	/**
	 * Retrieves DSA parameters. If they were not imported, they will be generated
	 * based on the specified keySize.
	 */
	@Override
	public DsaKeyData2 getParameters(boolean fPrivate) throws QueryException {
		// Parameters are generated lazily on first request when none were imported or generated
		// before.
		if(g == null) {
			generateParameters();
		}

		DsaKeyData2 params = new DsaKeyData2();
		params.p = CryptoUtils2.toUnsignedBytes(p);
		params.q = CryptoUtils2.toUnsignedBytes(q);
		params.g = CryptoUtils2.toUnsignedBytes(g);
		if(y != null) {
			params.y = CryptoUtils2.toUnsignedBytes(y);
		}
		if(fPrivate) {
			params.x = CryptoUtils2.toUnsignedBytes(x);
		}

		return params;
	}

    public DsaKeyData2 getParameters(boolean fPrivate, boolean fips) throws QueryException {
        // FIPS generation happens only when nothing is set yet; otherwise the existing parameters
        // are returned unchanged.
        if (g == null && fips) {
            generateFipsParameters();
        }
        return getParameters(fPrivate);
    }    

	@Override
	public void setParameters(DsaKeyData2 params) throws QueryException {
		BigInteger p = null;
		BigInteger q = null;

		// p and q are both assigned inside this condition so they can be reused below. At least
		// one of y or x must be present.
		if(	params.p == null ||
				(p = new BigInteger(1, params.p)).intValue() == 0 ||
				params.q == null ||
				(q = new BigInteger(1, params.q)).intValue() == 0 ||
				params.g == null ||
				(params.y == null && params.x == null))
		{
			throw new QueryException("Specified DSA parameters are invalid.");
		}

		if (fipsMode && !CryptoUtils2.isValidKeySize(legalKeySizes, p.bitLength())) {
			CryptoUtils2.throwInvalidKeySize(legalKeySizes);
		}

		// The key size follows the bit length of the imported p, overwriting any value set before.
		keySizeValue = p.bitLength();
		this.p = p;
		this.q = q;
		g = new BigInteger(1, params.g);
		if(params.y != null) {
			y = new BigInteger(1, params.y);
		} else {
			y = g.modPow(new BigInteger(1, params.x), p);
		}
		if(params.x != null) {
			x = new BigInteger(1, params.x);
		} else {
			x = null;
		}
    }

    public byte[] signStream(InputStream stm) throws QueryException, IOException {
		return signHash(digest.hashStream(stm));
	}

    public byte[] signHash2(byte[] data) throws QueryException {
		return signRange(data, 0, data.length);
	}

    public byte[] signRange(byte[] data, int offset, int count) throws QueryException {
		return signHash(digest.hash(data, offset, count));
	}

	/**
	 * Signs the value of rgbHash using the specified digest algorithm.
	 *
	 * @param rgbHash	A hash of the data to be signed.
	 * @param digest	A digest algorithm name or OID.
	 * @return			The signed hash.
	 * @throws QueryException If the specified digest is not supported by DSA or the signing failed.
	 * @throws NullParameterException2 If rgbHash is null.
	 */
    public byte[] signWithDigest(byte[] rgbHash, String digest) throws QueryException{
		if(rgbHash == null) {
			throw new NullParameterException2("rgbHash");
		}
		// The digest name is only checked against the allowed list. The hash is signed as given,
		// whatever the algorithm.
		if(digest == null || (!digest.equals("SHA1") &&
					!digest.equals("1.3.14.3.2.26") &&
					!digest.equals("SHA256") &&
					!digest.equals("2.16.840.1.101.3.4.2.1") &&
					!digest.equals("SHA384") &&
					!digest.equals("2.16.840.1.101.3.4.2.2") &&
					!digest.equals("SHA512") &&
					!digest.equals("2.16.840.1.101.3.4.2.3") &&
					!digest.equals("SHA224") &&
					!digest.equals("2.16.840.1.101.3.4.2.4") &&
					!digest.equals("RIPEMD160"))) {
			throw new QueryException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");
		}

		return signHash(rgbHash);
	}

	/**
	 * Hashes the input and verifies that signature is a valid signature of the hash.
	 * @param rgbHash	The input to hash.
	 * @param signature The signature.
	 * @return True if the signature is valid.
	 * @throws QueryException If the DSA parameters are not set.
	 */
    public boolean verifyHash(byte[] rgbHash, byte[] signature) throws QueryException {
		// The input is hashed with SHA-1 first, unlike verifyHash2, which expects a ready hash.
		return verifyHash2(digest.hash(rgbHash), signature);
	}

	/**
	 * Verifies the signature using the specified digest algorithm.
	 * @param rgbHash	A hash of the input.
	 * @param digest	The name or OID of a digest algorithm.
	 * @param signature The signature.
	 * @return		    True if the signature is valid.
	 * @throws QueryException If the specified digest is not supported by DSA or the DSA parameters are not set.
	 * @throws NullParameterException2 If the parameters are null.
	 */
    public boolean verifyWithDigest(byte[] rgbHash, String digest, byte[] signature) throws QueryException {
		if(rgbHash == null) {
			throw new NullParameterException2("rgbHash");
		}
		if(digest == null || (!digest.equals("SHA1") &&
					!digest.equals("1.3.14.3.2.26") &&
					!digest.equals("SHA256") &&
					!digest.equals("2.16.840.1.101.3.4.2.1") &&
					!digest.equals("SHA384") &&
					!digest.equals("2.16.840.1.101.3.4.2.2") &&
					!digest.equals("SHA512") &&
					!digest.equals("2.16.840.1.101.3.4.2.3") &&
					!digest.equals("SHA224") &&
					!digest.equals("2.16.840.1.101.3.4.2.4") &&
					!digest.equals("RIPEMD160"))) {
			throw new QueryException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");
		}

		return verifyHash2(rgbHash, signature);
	}

	/**
	 *
	 * @param rgbHash The hash of the data to verify.
	 * @param signature The signature of the data to verify.
	 * @return true if signature is valid, else false.
	 */
    @Override
    public boolean verifyHash2(byte[] rgbHash, byte[] signature) throws QueryException {
		if(rgbHash == null) {
			throw new NullParameterException2("rgbHash");
		}
		if(signature == null) {
			throw new NullParameterException2("rgbSignature");
		}
		if(g == null) {
			throw new QueryException("DSA parameters not set.");
		}

		// In raw form r is taken to be as long as q, so anything shorter than that cannot hold r
		// and s.
		int qLen = q.bitLength() / 8;
		if(!isAsn1Signature(signature) && signature.length < qLen) {
			return false;
		}

        byte[] rData = null;
        byte[] sData = null;

        // A signature is treated as DER when its structure parses; otherwise it is split as raw r
        // followed by s.
        if (isAsn1Signature(signature)) {
            // sequence length byte
            int seqLength = signature[1] & 0xff;

            // first integer length byte follows the integer tag
            int i = 3;

            // integer r
            rData = new byte[signature[i++] & 0xff];
            System.arraycopy(signature, i, rData, 0, rData.length);

            // skip r and the second integer tag
            i += rData.length + 1;

            // second integer length byte
            int sLength = signature[i++] & 0xff;

            // integer s
            if (sLength > 0) {
                sData = new byte[sLength];
                System.arraycopy(signature, i, sData, 0, sData.length);
            } else {
                return false;
            }

            //the sequence length must match the lengths of both integers
            if(seqLength != sData.length + rData.length + 4){
                return false;
            }


        } else {
            // In raw form the first qLen bytes are r and the rest is s.
            rData = new byte[qLen];
            System.arraycopy(signature, 0, rData, 0, qLen);

            int sLength = signature.length - qLen;

            if (sLength > 0) {
                sData = new byte[sLength];
                System.arraycopy(signature, qLen, sData, 0, signature.length - qLen);
            } else {
                return false;
            }
        }

        BigInteger r = new BigInteger(1, rData);
        BigInteger s = new BigInteger(1, sData);

		// r and s must both lie strictly between 0 and q, or the signature is rejected.
		if(BigInteger.ZERO.compareTo(r) >= 0 || q.compareTo(r) <= 0) {
			return false;
		}
		if(BigInteger.ZERO.compareTo(s) >= 0 || q.compareTo(s) <= 0) {
			return false;
		}

		BigInteger z = new BigInteger(1, rgbHash).shiftRight(Math.max(0, rgbHash.length * 8 - q.bitLength()));

		BigInteger w = s.modInverse(q);
		BigInteger u1 = z.multiply(w).mod(q);
		BigInteger u2 = r.multiply(w).mod(q);

		// Standard DSA check: v = (g^u1 * y^u2 mod p) mod q must equal r.
		BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);

		return v.equals(r);
	}

	/**
	 * Resets the cryptographic algorithm to its initial state.
	 */
	public void reset() {
		counter = 0;
		digest = new Sha1Digest();
		p = null;
		q = null;
		g = null;
		y = null;
		x = null;
		seed = null;
	}

	@Override
	public String getDigestName() {
		// No digest name is reported for this algorithm.
		return null;
	}

	@Override
	public String getUri() {
		return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	}

    /**
     * Checks only the shape of a DER sequence of two integers with single-byte lengths: tags, that
     * the lengths fit, and at least 6 bytes in total.
     */
    private static boolean isAsn1Signature(byte[] sig) {
        if (sig == null || sig.length < 6) {
            return false;
        }

        int i = 0;
        if (sig[i++] != 0x30) {
            return false;
        }

        int seqLength = sig[i] & 0xff;

        if (i + seqLength > sig.length) {
            return false;
        }
        i++;

        if (sig[i++] != 0x02) {
            return false;
        }

        int rLength = sig[i++] & 0xff;
        i += rLength;

        if (i >= sig.length) {
            return false;
        }

        if (sig[i++] != 0x02) {
            return false;
        }

        if (i >= sig.length) {
            return false;
        }

        int sLength = sig[i] & 0xff;

        if (i + sLength >= sig.length) {
            return false;
        }

        return true;
    }
}
