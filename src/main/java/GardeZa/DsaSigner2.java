package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * The DSA digital signature generator.
 */
public class DsaSigner2 extends DsaAlgorithm
{

	/**
	 * Specifies unformatted signature.
	 */
	public static final int FORMAT_PLAIN = 0;
	/**
	 * Specifies Asn.1 signature format.
	 */
	public static final int FORMAT_ASN1 = 1;

	// constants
	/**
	 * The size of the subgroup order in bits used by FIPS parameter generation.
	 */
	private static final int SUBGROUP_BITS = 160;
	/**
	 * TWO is reused for every power of two below, so no new BigInteger is made per call.
	 */
	private static BigInteger TWO = BigInteger.valueOf(2);
	/**
	 * 2^160: seed plus counter values are reduced by this, so every digest input stays within 160
	 * bits.
	 */
	private static BigInteger TWO_POW_Q = TWO.pow(SUBGROUP_BITS);


	// members
	/**
	 * The number of candidates tried for P during FIPS parameter generation.
	 */
	private int attempts = 0;

	/*
	 * The digest algorithm used for hashing data and generating FIPS parameters.
	 */
	private HashAlgorithm digest = new Sha1Digest3();

	/**
	 * P - The prime modulus of the DSA parameters.
	 */
	private BigInteger prime = null;

	/**
	 * Q - The sub group order of the DSA parameters.
	 */
	private BigInteger subgroupOrder = null;

	/**
	 * G - The generator of the multiplicative subgroup of the DSA parameters.
	 */
	private BigInteger generator = null;

	/**
	 * Y - The public key of the DSA parameters.
	 */
	private BigInteger publicKey = null;

	/**
	 * X - The private key of the DSA parameters.
	 */
	private BigInteger privateKey = null;

	/**
	 * The seed value the generated parameters were based upon (fips only).
	 */
	private BigInteger seed = null;

	/**
	 * Whether the size of a specified prime is checked against the legal key sizes.
	 */
	private boolean cacheParams = false;

	/**
	 * Selects how sign() lays out r and s; any value other than FORMAT_PLAIN or FORMAT_ASN1 makes
	 * sign() throw.
	 */
	private int signatureFormat = FORMAT_PLAIN;

	// Methods
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Create a new instance of the DsaSigner2 without the key size check.
	 */
	public DsaSigner2()
	{
		this(false);
	}

	/**
	 * Create a new instance of the DsaSigner2 with an optional key size check.
	 */
	public DsaSigner2(boolean cacheParams)
	{
		this.cacheParams = cacheParams;
		// Legal prime sizes are 512 to 4096 bits in steps of 64; setParameters checks against this
		// only when cacheParams is set.
		parameters = new DsaParamCache [] {new DsaParamCache(512, 4096, 64)};
		// Prime size in bits used when parameters have to be generated.
		keySize = 1024;
	}

	/**
	 * No range check here; an unknown value is only rejected when sign() runs.
	 */
	public void setSignatureFormat(int fmt)
	{
		signatureFormat = fmt;
	}

	public int getSignatureFormat()
	{
		return signatureFormat;
	}

	/**
	 * Creates a DSA signature for the specified hash of data.
	 *
	 * @param rgbHash The hash used to create the signature.
	 *
	 * @return A byte array which contains the signature.
	 */
	@Override
	public byte [] sign(byte [] rgbHash) throws ValidationException
	{
		// check params
		if (rgbHash == null)
			throw new NullParameterException("rgbHash");
		if (generator == null)
			throw new ValidationException("DSA parameters not set.");

		// ensure we have a private key
		if (privateKey == null)
			throw new ValidationException("Cannot sign without a private key.");

		// determine the byte length of r and s
		int keySize = subgroupOrder.bitLength();

		// Byte length of r and s: a 160-bit q gives 20, so a plain signature is 40 bytes.
		int intlen = keySize / 8;

		// Each pass draws a fresh nonce; the loop ends only once r and s both encode to exactly
		// intlen bytes.
		while (true)
		{
			// generate a random nonce in the range [1, q-1]
			byte [] rgbK = CipherUtil.randomBytes(intlen);
			// Read as unsigned, so a set top bit in the first byte cannot make k negative.
			BigInteger dsaK = new BigInteger(1, rgbK);
			// Rejection sampling keeps k in [1, q-1]; zero has no inverse mod q.
			if (dsaK.equals(BigInteger.ZERO) || dsaK.compareTo(subgroupOrder) >= 0)
				continue;

			// # r = (g^k mod p) mod q
			BigInteger dsaDigest = truncateHash(rgbHash);
			BigInteger r = generator.modPow(dsaK, prime).mod(subgroupOrder);


			// # s = (k^-1 (h(x) + x * r) mod q
			BigInteger s = dsaK.modInverse(subgroupOrder).multiply(dsaDigest.add(privateKey.multiply(r))).mod(subgroupOrder);

			// retry with a new nonce unless r and s both encode to exactly intlen bytes
			rgbK = CipherUtil.toUnsignedBytes(r);
			byte [] rgbRS = CipherUtil.toUnsignedBytes(s);
			// A value with leading zero bytes encodes shorter than intlen and is retried, so the
			// plain layout always splits at exactly intlen.
			if (rgbK.length != intlen || rgbRS.length != intlen)
				continue;

			// store the return value
			byte [] rgbRet = null;
			if (signatureFormat == FORMAT_PLAIN)
			{
				// Plain layout is r followed by s, each intlen bytes.
				rgbRet = new byte[rgbK.length + rgbRS.length];
				System.arraycopy(rgbK, 0, rgbRet, 0, rgbK.length);
				System.arraycopy(rgbRS, 0, rgbRet, rgbK.length, rgbRS.length);
			}
			else if (signatureFormat == FORMAT_ASN1)
			{
				// toByteArray is two's complement and adds a leading zero when the top bit is set,
				// so these lengths can be intlen + 1.
				rgbK = r.toByteArray();
				rgbRS = s.toByteArray();
				// total length is R + S + R.length + S.length + R tag + S tag + seq tag + size tag
				int idx = 0, size = rgbK.length + rgbRS.length + 6;
				rgbRet = new byte[size];
				// SEQUENCE tag; every length byte written below is a single short-form byte, e.g.
				// 21 + 21 + 4 = 46 for a 160-bit q.
				rgbRet[idx++] = (byte)0x30;
				rgbRet[idx++] = (byte)(((rgbK.length + rgbRS.length + 4)) & 0xFF);
				rgbRet[idx++] = (byte)0x02; // INTEGER tag
				rgbRet[idx++] = (byte)(rgbK.length & 0xFF);
				System.arraycopy(rgbK, 0, rgbRet, idx, rgbK.length);
				idx += rgbK.length;
				rgbRet[idx++] = (byte)0x02; // INTEGER tag
				rgbRet[idx++] = (byte)(rgbRS.length  & 0xFF);
				System.arraycopy(rgbRS, 0, rgbRet, idx, rgbRS.length);
			}
			else
				throw new ValidationException("Unknown signature format");

			return rgbRet;
		}
	}

	/**
	 * Generates q, p, g and the key pair for keySize bits; q is 160 bits below 2048, 224 below
	 * 3072, else 256.
	 */
	private void generateParameters() throws ValidationException
	{
		// An unsupported L leaves N at 0, and TWO.pow(N - 1) below then throws
		// ArithmeticException.
		int L = keySize, N;
		Random rand = new SecureRandom();

		// get the subgroup size for the size of the prime
		if (L < 512 || L > 4096 || (L % 64) != 0)
			N = 0; // unsupported prime size
		else if (L < 2048)
			N = 160;
		else if (L < 3072)
			N = 224;
		else
			N = 256;


		// Bounds for q to be exactly N bits, e.g. N = 160 gives [2^159, 2^160 - 1].
		BigInteger lower = TWO.pow(N - 1);
		BigInteger upper = TWO.pow(N).subtract(BigInteger.ONE);
		// Bounds for p to be exactly L bits.
		BigInteger ltwo = TWO.pow(L - 1);
		BigInteger utwo = TWO.pow(L).subtract(BigInteger.ONE);

		// generate the prime sub group order
		do
		{
			// generate a prime Q such that 2^(N-1) <= Q <= 2^N - 1
			subgroupOrder = CipherUtil.generatePrimeInRange(lower, upper, BigInteger.ZERO, BigInteger.ONE, rand);

			// A null p makes the loop draw a new q and try again.
			prime = CipherUtil.generatePrimeInRange(ltwo, utwo, BigInteger.ONE, subgroupOrder, rand);
		}
		while (prime == null);

		// setup the generator
		// # Pick g
		// # cofactor is (p-1)/q
		BigInteger dsaC, dsaG = TWO;
		// When q divides p - 1, h^((p-1)/q) mod p is either 1 or has order q, since q is prime;
		// results of 1 are skipped.
		dsaC = prime.subtract(BigInteger.ONE).divide(subgroupOrder);
		for (; dsaG.compareTo(prime.subtract(BigInteger.ONE)) < 0; dsaG = dsaG.add(BigInteger.ONE))
		{
			// take the first candidate whose power by the cofactor exceeds 1
			generator = dsaG.modPow(dsaC, prime);
			if (generator.compareTo(BigInteger.ONE) > 0)
				break;
		}

		// generate the private key X, and the public key Y
		// private keys must be in the range [1, q-1]
		privateKey = new BigInteger(N, rand);
		// new BigInteger(N, rand) is uniform in [0, 2^N - 1], so draws of 0 or of q and above are
		// discarded.
		while (privateKey.compareTo(BigInteger.ZERO) <= 0 || privateKey.compareTo(subgroupOrder) >= 0)
			privateKey = new BigInteger(N, rand);
		publicKey = generator.modPow(privateKey, prime);
	}

	/**
	 * Seed-based generation: q is always 160 bits whatever keySize is, and p is built from digests
	 * of the seed plus a running offset.
	 */
	private void generateFipsParameters() throws CryptoException3
	{
		Random rand = new SecureRandom();
		// 20-byte seed, matching the 160-bit q.
		byte [] seed1 = new byte[SUBGROUP_BITS >> 3];

		// repeat until a prime P of the requested size is found
		boolean found = false;
		while (!found)
		{
			// generate a prime subgroup order
			do
			{
				// step1: generate a byte seed for use in a random number verifier
				rand.nextBytes(seed1);
				seed = new BigInteger(1, seed1);

				BigInteger seedPlusOne = seed.add(BigInteger.ONE);
				// seed + 1 is reduced mod 2^160, so the counter wraps within 160 bits.
				byte [] seed2 = CipherUtil.toUnsignedBytes(seedPlusOne.mod(TWO_POW_Q));

				// step2: compute the digests of the seeds
				byte [] digested1 = digest.digest(seed1);

				byte [] digested2 = digest.digest(seed2);

				// step3: compute the xor of the two digested arrays
				byte [] computed = new byte[SUBGROUP_BITS >> 3];
				int digested_idx = 0;
				// Needs both digests to be at least 20 bytes long.
				for (digested_idx = 0; digested_idx < computed.length; ++digested_idx)
					computed[digested_idx] = (byte)(digested1[digested_idx] ^ digested2[digested_idx]);
				// Setting the top and bottom bits makes q exactly 160 bits and odd.
				computed[0] |= 0x80;
				computed[computed.length - 1] |= 0x01;

				// step4: this is the bignum subgroup order to use
				subgroupOrder = new BigInteger(1, computed);

				// step5: if the subgroup order is not prime, repeat the process
			}
			while (!subgroupOrder.isProbablePrime(SUBGROUP_BITS >> 3));

			// number of additional 160-bit digest blocks needed for P
			int offset = 2, n = (keySize - 1) / SUBGROUP_BITS;

			// determine the number of bits taken from the last block
			int b = (keySize - 1) % SUBGROUP_BITS;

			// keySize 1024 gives n = 6 and b = 63: blocks 0 to 5 fill 960 bits, block 6 adds 63,
			// and 2^1023 then sets the top bit. With n = 0 the single block is used whole, since
			// the i == 0 branch is taken first.
			int i = 0;

			// build candidate values for P from digests of the seed offset by a counter
			BigInteger val2 = null, val3 = null;
			// At most 4096 offsets are tried per q; after that a new seed and q are drawn.
			// attempts keeps the count of the last run.
			for (attempts = 0; attempts < 4096; ++attempts)
			{
				for (i = 0; i <= n; ++i)
				{
					// hash the seed plus the offset and block number
					byte [] val = CipherUtil.toUnsignedBytes(seed.add(BigInteger.valueOf(offset)).add(BigInteger.valueOf(i)).mod(TWO_POW_Q));
					val2 = new BigInteger(1, digest.digest(val));

					if (i == 0)
					{
						// the first block forms the lowest bits
						val3 = val2;
					}
					else if (i == n)
					{
						// the last block contributes only its low b bits, shifted by a multiple of 160
						val3 = val3.add(val2.mod(TWO.pow(b)).multiply(TWO.pow(i * SUBGROUP_BITS)));
					}
					else
					{
						// middle blocks are shifted into place by a multiple of 160 bits
						val3 = val3.add(val2.multiply(TWO.pow(i * SUBGROUP_BITS)));
					}
				}

				// set the top bit, then adjust the value so that P mod 2q equals 1
				BigInteger dsaP = val3.add(TWO.pow(keySize - 1));
				// p = X - (X mod 2q - 1), so p mod 2q is 1 and q divides p - 1. Example: q = 11, X
				// = 100 gives 100 mod 22 = 12 and p = 89, and 89 mod 22 = 1. The subtraction can
				// drop p below 2^(L-1), hence the size check.
				prime = dsaP.subtract(dsaP.mod((TWO.multiply(subgroupOrder))).subtract(BigInteger.ONE));

				// P must be at least 2^(L-1) and prime
				if (prime.compareTo(TWO.pow(keySize - 1)) >= 0 && prime.isProbablePrime(10))
				{
					// break with P as this result is a good prime of correct size
					found = true;
					// Leaves the offset loop; found then ends the outer loop.
					break;
				}

				// update the offset by the number of digest blocks used
				offset = offset + n + 1;
			}
		}

		// setup the generator
		//  # Pick g
		BigInteger dsaC, dsaG = TWO;
		// Same generator search as in generateParameters.
		dsaC = prime.subtract(BigInteger.ONE).divide(subgroupOrder);
		for (; dsaG.compareTo(prime.subtract(BigInteger.ONE)) < 0; dsaG = dsaG.add(BigInteger.ONE))
		{
			generator = dsaG.modPow(dsaC, prime);
			if (generator.compareTo(BigInteger.ONE) > 0)
				break;
		}

		// generate the private key X, and the public key Y
		// private keys must be in the range [1, q-1]
		privateKey = new BigInteger(SUBGROUP_BITS, rand);
		// Draws are 160 bits wide, so values of 0 or of q and above are discarded.
		while (privateKey.compareTo(BigInteger.ZERO) <= 0 || privateKey.compareTo(subgroupOrder) >= 0)
			privateKey = new BigInteger(SUBGROUP_BITS, rand);
		publicKey = generator.modPow(privateKey, prime);
	}

	/**
	 * Gets the asymmetric algorithms parameters, generating them when none are set.
	 *
	 * @param includePrivate
	 *            If true and algorithm supports private components, they are
	 *            also returned.
	 */
	@Override
	public DsaParams getParameters(boolean includePrivate) throws ValidationException
	{
		// generate parameters when none are set
		if (generator == null)
			generateParameters();
		DsaParams params = new DsaParams();
		params.p = CipherUtil.toUnsignedBytes(prime);
		params.q = CipherUtil.toUnsignedBytes(subgroupOrder);
		params.g = CipherUtil.toUnsignedBytes(generator);
		if (publicKey != null)
			params.y = CipherUtil.toUnsignedBytes(publicKey);
		if (includePrivate)
			params.x = CipherUtil.toUnsignedBytes(privateKey);
		return params;
	}

	/**
	 * Gets the parameters, optionally generating them by the FIPS
	 * process when none are set.
	 *
	 * @param includePrivate
	 *            If true and algorithm supports private components, they are
	 *            also returned.
	 * @param fips
	 *            If true, parameters are generated using the FIPS prescribed
	 *            method.
	 */
	public DsaParams getParameters(boolean includePrivate, boolean fips) throws CryptoException3
	{
		// generate FIPS parameters when none are set
		if (generator == null && fips)
			generateFipsParameters();
		// Without fips, or with parameters already set, this is the plain path, which generates
		// only while generator is null.
		return getParameters(includePrivate);
	}

	/**
	 * Sets current asymmetric parameters.
	 *
	 * @param params The asymmetric parameters.
	 */
	@Override
	public void setParameters(DsaParams params) throws ValidationException
	{
		// load params
		BigInteger dsaPrime = null, dsaSubGroupOrder = null;
		// p and q are parsed as unsigned; g must be present, and at least one of y and x.
		if (params.p == null || (dsaPrime = new BigInteger(1, params.p)).intValue() == 0 || // parse and validate prime
			params.q == null || (dsaSubGroupOrder = new BigInteger(1, params.q)).intValue() == 0 || // parse and validate sub group order
			params.g == null ||                  // validate generator
			(params.y == null && params.x == null)) // validate public/private keying material
			throw new ValidationException("Specified DSA parameters are invalid.");

		// check the prime size if enabled
		if (cacheParams)
		{
			// ensure valid key sizes for prime
			if (!CipherUtil.isValidKeySize(parameters, dsaPrime.bitLength()))
				CipherUtil.throwInvalidKeySize(parameters);
		}

		// save off the prime size
		keySize = dsaPrime.bitLength();
		// keySize follows the loaded prime.
		prime = dsaPrime;
		subgroupOrder = dsaSubGroupOrder;
		generator = new BigInteger(1, params.g);
		// Without y, the public key is derived as g^x mod p.
		if (params.y != null)
			publicKey = new BigInteger(1, params.y);
		else
			publicKey = generator.modPow(new BigInteger(1, params.x), prime);
		// Without x this instance can verify, but sign() throws.
		if (params.x != null)
			privateKey = new BigInteger(1, params.x);
		else
			privateKey = null;
	}

	/**
	 * Creates a DSA signature for the hash of the contents of the specified stream.
	 *
	 * @param stmData The stream which contains the data whose hash will be signed.
	 *
	 * @return A byte array containing the DSA digital signature.
	 */
	public byte [] sign(InputStream stmData) throws CryptoException3, IOException
	{
		// The stream is hashed with this instance's digest before signing.
		return sign(digest.digestStream(stmData));
	}

	/**
	 * Creates a DSA signature from the specified array.
	 *
	 * @param rgbData The data which will be signed.
	 *
	 * @return A byte array which contains the DSA digital signature.
	 */
	public byte [] signData(byte [] rgbData) throws CryptoException3
	{
		return signRange(rgbData, 0, rgbData.length);
	}

	/**
	 * Creates a DSA signature from the specified range in an array.
	 *
	 * @param rgbData The array containing the data which will be signed.
	 * @param idx The index in the array where the data begins.
	 * @param length The number of bytes to include in the signature.
	 *
	 * @return A byte array which contains the DSA digital signature.
	 */
	public byte [] signRange(byte [] rgbData, int idx, int length) throws CryptoException3
	{
		return sign(digest.digest(rgbData, idx, length));
	}

	/**
	 * Creates a DSA signature for the hash value after checking the specified
	 * algorithm.
	 *
	 * @param rgbHash The hash used to create the signature.
	 * @param strHashName The digest algorithm used to hash the data prior to signing.
	 */
	public byte [] signWithAlgorithm(byte [] rgbHash, String strHashName) throws ValidationException
	{
		// DSA signatures ONLY support SHA1, SHA256, SHA384, SHA512, SHA224, and RIPEMD160
		if (rgbHash == null)
			throw new NullParameterException("rgbHash");
		// Only the name is checked, as a name or a dotted OID; rgbHash is signed as given.
		if (strHashName == null ||
			!(strHashName.equals("SHA1") || strHashName.equals("1.3.14.3.2.26") ||
			strHashName.equals("SHA256") || strHashName.equals("2.16.840.1.101.3.4.2.1") ||
			strHashName.equals("SHA384") || strHashName.equals("2.16.840.1.101.3.4.2.2") ||
			strHashName.equals("SHA512") || strHashName.equals("2.16.840.1.101.3.4.2.3") ||
			strHashName.equals("SHA224") || strHashName.equals("2.16.840.1.101.3.4.2.4") ||
			strHashName.equals("RIPEMD160")))
			throw new ValidationException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");

		// return the signature
		return sign(rgbHash);
	}

	public boolean verify(byte [] data, byte [] rgbSignature) throws CryptoException3
	{
		// Hashes data with this instance's digest, unlike verifyRaw, which takes a finished hash.
		return verifyRaw(digest.digest(data), rgbSignature);
	}

	/**
	 * Verifies a DSA digital signature from the specified hash value and algorithm.
	 *
	 * @param rgbHash The hash used to create the signature.
	 * @param strHashName The name of the digest algorithm used to hash the data.
	 * @param rgbSignature The digital signature to be verified.
	 *
	 * @return true if the signature is valid, false otherwise.
	 */
	public boolean verifyWithAlgorithm(byte [] rgbHash, String strHashName, byte [] rgbSignature) throws ValidationException
	{
		// DSA signatures ONLY support SHA1, SHA256, SHA384, SHA512, SHA224, and RIPEMD160
		if (rgbHash == null)
			throw new NullParameterException("rgbHash");
		if (strHashName == null ||
			!(strHashName.equals("SHA1") || strHashName.equals("1.3.14.3.2.26") ||
			strHashName.equals("SHA256") || strHashName.equals("2.16.840.1.101.3.4.2.1") ||
			strHashName.equals("SHA384") || strHashName.equals("2.16.840.1.101.3.4.2.2") ||
			strHashName.equals("SHA512") || strHashName.equals("2.16.840.1.101.3.4.2.3") ||
			strHashName.equals("SHA224") || strHashName.equals("2.16.840.1.101.3.4.2.4") ||
			strHashName.equals("RIPEMD160")))
			throw new ValidationException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");

		// return the verification status
		return verifyRaw(rgbHash, rgbSignature);
	}

	/**
	 * Verifies a DSA digital signature from the specified hash value.
	 *
	 * @param rgbHash The hash used to create the signature.
	 * @param rgbSignature The digital signature to be verified.
	 *
	 * @return true if signature is valid, false otherwise.
	 */
	@Override
	public boolean verifyRaw(byte [] rgbHash, byte [] rgbSignature) throws ValidationException
	{
		// check params
		if (rgbHash == null)
			throw new NullParameterException("rgbHash");
		if (rgbSignature == null)
			throw new NullParameterException("rgbSignature");
		if (generator == null)
			throw new ValidationException("DSA parameters not set.");

		// an unformatted signature cannot be shorter than the subgroup order
		int qLen = subgroupOrder.bitLength() / 8;
		// Too short for the plain layout and not ASN.1-shaped, so it is rejected before qLen bytes
		// are copied.
		if (rgbSignature.length < qLen && !isAsn1Signature(rgbSignature))
			return false;

		// parse the signature values
		byte [] rgbR = null, rgbS = null;
		if (isAsn1Signature(rgbSignature))
		{
			// <Sig> ::= <SEQ> <LEN> <INT> <LEN> <BYTES> <INT> <LEN> <BYTES>
			byte totalLen = rgbSignature[1];
			// Index 3 skips the SEQUENCE tag, its length and the first INTEGER tag.
			int idx = 3;
			byte rSize = rgbSignature[idx++];
			// Length bytes are read signed, so a length of 0x80 or more reads as negative and is
			// rejected.
			if (rSize <= 0)
				return false;
			rgbR = new byte[rSize];
			System.arraycopy(rgbSignature, idx, rgbR, 0, rgbR.length);
			idx += (rgbR.length + 1); // skip INTEGER tag
			byte numberSize = rgbSignature[idx++];
			if (numberSize <= 0)
				return false;
			rgbS = new byte[numberSize];
			System.arraycopy(rgbSignature, idx, rgbS, 0, rgbS.length);
			// The outer length must equal both contents plus their two tag and two length bytes.
			if (totalLen != rgbS.length + rgbR.length + 4)
				return false;
		}
		else
		{
			// Plain layout: the first qLen bytes are r, and all remaining bytes are s.
			rgbR = new byte[qLen];
			System.arraycopy(rgbSignature, 0, rgbR, 0, qLen);
			int remainingSize = rgbSignature.length - qLen;
			if (remainingSize <= 0)
				return false;
			rgbS = new byte[remainingSize];
			System.arraycopy(rgbSignature, qLen, rgbS, 0, rgbSignature.length - qLen);
		}

		// make sure signature r,s tokens are in the valid range
		BigInteger r = new BigInteger(1, rgbR);
		BigInteger s = new BigInteger(1, rgbS);
		// r and s must lie in [1, q-1]; this also keeps the inverse of s defined.
		if (BigInteger.ZERO.compareTo(r) >= 0 || subgroupOrder.compareTo(r) <= 0 ||
			BigInteger.ZERO.compareTo(s) >= 0 || subgroupOrder.compareTo(s) <= 0)
			return false;

		// # w = s^-1
		BigInteger hash = truncateHash(rgbHash);
		BigInteger w = s.modInverse(subgroupOrder);

		// # u1 = w*h(x)
		BigInteger u1 = hash.multiply(w).mod(subgroupOrder);

		// # u2 = w*r
		BigInteger u2 = r.multiply(w).mod(subgroupOrder);

		// # v = (((g^u1 * y^u2) mod p) mod q)
		BigInteger v = generator.modPow(u1, prime).multiply(publicKey.modPow(u2, prime)).mod(prime).mod(subgroupOrder);

		return v.equals(r);
	}

	/**
	 * Resets the digest and clears all parameters.
	 */
	public void reset()
	{
		// Only the key material, digest and counter are reset; signatureFormat, keySize and
		// cacheParams stay.
		attempts = 0;
		digest = new Sha1Digest3();
		prime = null;
		subgroupOrder = null;
		generator = null;
		publicKey = null;
		privateKey = null;
		seed = null;
	}

	@Override
	public String getProviderName()
	{
		return null;
	}

	@Override
	public String getAlgorithmURI()
	{
		// URI for DSA with SHA-1 in XML signatures.
		return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	}

	// helpers
	/**
	 * Takes the leftmost bits of the hash, as many as the subgroup order has.
	 */
	private BigInteger truncateHash(byte [] rgbHash)
	{
		BigInteger h = new BigInteger(1, rgbHash);
		// A 32-byte hash with a 160-bit q has 96 excess bits, so its top 160 bits are kept; a
		// shorter hash is used whole.
		int excess = rgbHash.length * 8 - subgroupOrder.bitLength();
		return excess > 0 ? h.shiftRight(excess) : h;
	}

	/**
	 * Tests whether the signature is laid out as a DER SEQUENCE holding two INTEGERs.
	 */
	private static boolean isAsn1Signature(byte [] input)
	{
		// see if this is an asn.1 sig or raw bytes
		if (input == null || input.length < 6)
			return false;

		// Checks only the tags and that the declared lengths fit, not the INTEGER contents.
		int idx = 0;
		if (input[idx++] != (byte)0x30)
			return false;
		// The declared sequence length must fit in the array.
		if (idx + (input[idx++] & 0xFF) > input.length)
			return false;
		if (input[idx++] != (byte)0x02)
			return false;
		// Skips the r length byte and the r contents.
		idx += ((input[idx] & 0xFF) + 1);
		if (idx + 1 >= input.length)
			return false;
		if (input[idx++] != (byte)0x02)
			return false;
		// idx is at the s length byte, so this holds exactly when the s contents end inside the
		// array.
		if (idx + (input[idx] & 0xFF) < input.length)
			return true;

		return false;
	}
}
