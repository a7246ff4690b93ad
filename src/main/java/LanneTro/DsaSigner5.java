/*
 * Signs and verifies with DSA using BigInteger arithmetic on state shared by all methods: p, q, g,
 * the key pair and the seed. Parameters come from setParameters, from random generation inside
 * getParameters, or from a seed-based search through getParametersOrGenerate. Signing needs g and
 * the private key x; verifying needs g and the public key y. Signatures are either raw r and s or
 * a DER SEQUENCE of two INTEGERs, chosen by setFormat.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class DsaSigner5 extends AbstractRequestBase {
	public DsaSigner5()	 { this(false); }
	public DsaSigner5( boolean isFIPSEnabled )
	{
		// entries holds one Entry(512, 4096, 64); setParameters checks the prime's bit length
		// against it only when strictKeySize is set.
		strictKeySize = isFIPSEnabled;
		entries = new Entry[] { new Entry( 512, 4096, 64 ) };
		length = 1024;
	}
	/**
	 * Candidates tried for the current seed in generateParametersFips; each new seed restarts it
	 * at 0, and clear resets it.
	 */
	private int searchCount = 0;
	private HashAlgorithm digest = new Sha1Digest3();
	private BigInteger prime = null;
	private BigInteger subPrime = null;
	private BigInteger generator = null;
	private BigInteger publicKey = null;
	private BigInteger privateKey = null;
	/**
	 * Seed that q and p were derived from in generateParametersFips; it is kept after generation
	 * until clear.
	 */
	private BigInteger seedValue = null;
	private boolean strictKeySize = false;
	/**
	 * 0 gives r and s concatenated at q's byte length each, 1 a DER SEQUENCE of two INTEGERs; sign
	 * throws on any other value.
	 */
	private int signatureFormat = 0;
	private static BigInteger TWO = BigInteger.valueOf( 2 );
	/**
	 * Modulus for seed arithmetic, so seed + offset stays within 160 bits, like the 20-byte seed
	 * itself.
	 */
	private static BigInteger TWO_POW_160 = TWO.pow( 160 );

	
	public void setFormat( int flag )
	{
		signatureFormat = flag;
	}
	
	
	public byte[] sign( byte[] rgbHash ) throws ProcessingException
	{
		if (rgbHash == null)
			throw new NullParameterException( "rgbHash" );
		if (generator == null)
			throw new ProcessingException( "DSA parameters not set." );
		if (privateKey == null)
			throw new ProcessingException( "Cannot sign without a private key." );
		byte[] rgbSignature = null;
		// Both r and s must come out exactly q's byte length: with a 160-bit q that is 20 bytes
		// each, so the raw format is 40 bytes.
		int expectedBytes = subPrime.bitLength() / 8;
		while (true)
		{
			// A fresh per-signature secret k, redrawn until it lies in [1, q-1].
			byte[] rgbRandom = CryptoUtils.generateRandomBytes( expectedBytes );
			BigInteger random = new BigInteger( 1, rgbRandom );
			if (random.equals( BigInteger.ZERO ) || random.compareTo( subPrime ) >= 0)
				continue;
			// Only the leftmost hash bits that fit in q are used: a 32-byte hash with a 160-bit q
			// is shifted right by 256 - 160 = 96 bits.
			BigInteger message = new BigInteger( 1, rgbHash ).shiftRight( Math.max( 0, rgbHash.length * 8 - subPrime.bitLength() ) );
			// r = (g^k mod p) mod q, and s = k^-1 (H + x r) mod q.
			BigInteger r = generator.modPow( random, prime ).mod( subPrime );
			BigInteger s = random.modInverse( subPrime ).multiply( message.add( privateKey.multiply( r ) ) ).mod( subPrime );
			byte[] rgbR = CryptoUtils.toUnsignedBytes( r );
			byte[] rgbS = CryptoUtils.toUnsignedBytes( s );
			// A value with leading zero bytes comes out shorter, and a new k is drawn instead of
			// padding it; this keeps the raw format at a fixed 2 * expectedBytes.
			if (rgbR.length != expectedBytes || rgbS.length != expectedBytes)
				continue;
			rgbSignature = null;
			if (signatureFormat == 0)
			{
				rgbSignature = new byte[rgbR.length + rgbS.length];
				System.arraycopy( rgbR, 0, rgbSignature, 0, rgbR.length );
				System.arraycopy( rgbS, 0, rgbSignature, rgbR.length, rgbS.length );
			} 
			else if (signatureFormat == 1)
			{
				// DER INTEGERs are signed, so toByteArray is used here because it adds a leading
				// zero byte whenever the top bit is set.
				rgbR = r.toByteArray();
				rgbS = s.toByteArray();
				rgbSignature = new byte[6 + rgbR.length + rgbS.length];
				int pos = 0;
				rgbSignature[pos++] = 48;
				// Single-byte lengths; the 4 covers the tag and length bytes of both INTEGERs, so
				// 21-byte r and s give a content length of 46.
				rgbSignature[pos++] = (byte)((4 + rgbR.length + rgbS.length) & 0xff);
				rgbSignature[pos++] = 2;
				rgbSignature[pos++] = (byte)(rgbR.length & 0xff);
				System.arraycopy( rgbR, 0, rgbSignature, pos, rgbR.length );
				pos += rgbR.length;
				rgbSignature[pos++] = 2;
				rgbSignature[pos++] = (byte)(rgbS.length & 0xff);
				System.arraycopy( rgbS, 0, rgbSignature, pos, rgbS.length );
			} else
			{
				throw new ProcessingException( "Unknown signature format" );
			}
			break;
		}
		return rgbSignature;
	}

	/**
	 * Picks q's size from the key length (160 bits below 2048, 224 below 3072, otherwise 256),
	 * draws q and a length-bit p and retries both until p is found, then derives g, x and y.
	 */
	private void generateParameters() throws ProcessingException
	{
		Random rand = new SecureRandom();
		int qBits = 0;
		if (length >= 512 && length <= 4096 && length % 64 == 0)
		{
			if (length < 2048)
				qBits = 160;
			else if (length < 3072)
				qBits = 224;
			else
				qBits = 256;
		}
		BigInteger min_q_value = TWO.pow( qBits - 1 );
		BigInteger max_q_value = TWO.pow( qBits ).subtract( BigInteger.ONE );
		BigInteger min_p_value = TWO.pow( length - 1 );
		BigInteger max_p_value = TWO.pow( length ).subtract( BigInteger.ONE );
		do
		{
			subPrime = CryptoUtils.generatePrimeInRange( min_q_value, max_q_value, BigInteger.ZERO, BigInteger.ONE, rand );
			prime = CryptoUtils.generatePrimeInRange( min_p_value, max_p_value, BigInteger.ONE, subPrime, rand );
		} while (prime == null);
		BigInteger g = TWO;
		// g = h^((p-1)/q) mod p for h = 2, 3, ..., taking the first value above 1; when q divides
		// p-1 that value has order q.
		BigInteger pminus1byq = (prime.subtract( BigInteger.ONE )).divide( subPrime );
		for (; g.compareTo( prime.subtract( BigInteger.ONE ) ) < 0; g = g.add( BigInteger.ONE ))
		{
			generator = g.modPow( pminus1byq, prime );
			if (generator.compareTo( BigInteger.ONE ) > 0)
				break;
		}
		// x is redrawn until 0 < x < q; then y = g^x mod p.
		privateKey = new BigInteger( qBits, rand );
		while (privateKey.compareTo( BigInteger.ZERO ) <= 0 || privateKey.compareTo( subPrime ) >= 0)
			privateKey = new BigInteger( qBits, rand );
		publicKey = generator.modPow( privateKey, prime );
	}

	/**
	 * The seed-based search: q is built from the digest of a 20-byte seed XORed with the digest of
	 * seed+1 and redrawn until probably prime. Up to 4096 candidates for p are then built from
	 * digests of seed+offset values, and a fresh seed is drawn if none of them is prime.
	 */
	private void generateParametersFips() throws ProcessingException
	{
		Random rand = new SecureRandom();
		byte[] rgbSeed = new byte[20];
		boolean pparamsubPrimeFound = false;
		while (pparamsubPrimeFound == false)
		{
			do
			{
				rand.nextBytes( rgbSeed );
				this.seedValue = new BigInteger( 1, rgbSeed );
				byte[] rgbTemp = CryptoUtils.toUnsignedBytes( this.seedValue.add( BigInteger.ONE ).mod( TWO_POW_160 ) );
				byte[] rgbSeedHash = digest.digest( rgbSeed );
				byte[] rgbTempHash = digest.digest( rgbTemp );
				byte[] rgbUhat = new byte[20];
				for (int i = 0; i < rgbUhat.length; ++i)
					rgbUhat[i] = (byte)(rgbSeedHash[i] ^ rgbTempHash[i]);
				// The top bit makes q exactly 160 bits, and the low bit makes it odd.
				rgbUhat[0] |= 0xFFFFFF80;
				rgbUhat[19] |= 1;
				BigInteger uhat = new BigInteger( 1, rgbUhat );
				subPrime = uhat;
			} while (!subPrime.isProbablePrime( 20 ));
			int offset = 2;
			// p is assembled from w+1 160-bit digest blocks, the last one cut to b bits. For
			// length 1024, w = 6 and b = 63, so 6*160 + 63 = 1023 bits before the top bit is
			// added.
			int w = (length - 1) / 160;
			int b = (length - 1) % 160;
			BigInteger wbig = null;
			for (this.searchCount = 0; this.searchCount < 4096; ++this.searchCount)
			{
				for (int i = 0; i <= w; ++i)
				{
					byte[] rgbTemp2 = CryptoUtils.toUnsignedBytes( this.seedValue.add( BigInteger.valueOf( offset ) ).add( BigInteger.valueOf( i ) )
							.mod( TWO_POW_160 ) );
					byte[] rgbTemp3 = digest.digest( rgbTemp2 );
					BigInteger temp3 = new BigInteger( 1, rgbTemp3 );
					if (i == 0)
						wbig = temp3;
					else if (i == w)
						wbig = wbig.add( (temp3.mod( TWO.pow( b ) )).multiply( TWO.pow( i * 160 ) ) );
					else
						wbig = wbig.add( temp3.multiply( TWO.pow( i * 160 ) ) );
				}
				BigInteger x = wbig.add( TWO.pow( length - 1 ) );
				// x has bit length-1 set; subtracting (x mod 2q) - 1 makes p congruent to 1 mod
				// 2q, so q divides p-1.
				prime = x.subtract( (x.mod( TWO.multiply( subPrime ) )).subtract( BigInteger.ONE ) );
				// Each candidate uses w+1 seed offsets, so successive candidates hash different
				// values.
				offset = offset + w + 1;
				// The subtraction can drop p below 2^(length-1), so that case is rejected along
				// with composites.
				if (prime.compareTo( ( TWO.pow( length - 1 ) ) ) >= 0 && prime.isProbablePrime( 10 ))
				{
					pparamsubPrimeFound = true;
					break;
				}
			}
		}
		BigInteger g = TWO;
		BigInteger pminus1byq = (prime.subtract( BigInteger.ONE )).divide( subPrime );
		for (; g.compareTo( prime.subtract( BigInteger.ONE ) ) < 0; g = g.add( BigInteger.ONE ))
		{
			generator = g.modPow( pminus1byq, prime );
			if (generator.compareTo( BigInteger.ONE ) > 0)
				break;
		}
		// x uses 160 bits, which matches the 160-bit q that this search always builds.
		privateKey = new BigInteger( 160, rand );
		while (privateKey.compareTo( BigInteger.ZERO ) <= 0 || privateKey.compareTo( subPrime ) >= 0)
			privateKey = new BigInteger( 160, rand );
		publicKey = generator.modPow( privateKey, prime );
	}

	/**
	 * When no parameters are set, this generates them with generateParameters, then exports p, q,
	 * g, y and, on request, x as unsigned byte arrays.
	 */
	public DsaKeyData2 getParameters( boolean fPrivateKey ) throws ProcessingException
	{
		if (generator == null)
			generateParameters();
		DsaKeyData2 dParams = new DsaKeyData2();
		dParams.p = CryptoUtils.toUnsignedBytes( prime );
		dParams.q = CryptoUtils.toUnsignedBytes( subPrime );
		dParams.g = CryptoUtils.toUnsignedBytes( generator );
		if (publicKey != null)
			dParams.y = CryptoUtils.toUnsignedBytes( publicKey );
		if (fPrivateKey)
			dParams.x = CryptoUtils.toUnsignedBytes( privateKey );
		return dParams;
	}

	/**
	 * Generation here uses the seed-based search and runs only when fGenerate is set; otherwise
	 * unset parameters fall through to getParameters, which generates with the other method.
	 */
	public DsaKeyData2 getParametersOrGenerate( boolean fPrivateKey, boolean fGenerate ) throws ProcessingException
	{
		if (generator == null && fGenerate)
			generateParametersFips();
		return getParameters( fPrivateKey );
	}

	/**
	 * Rejects a missing p, q or g, or a missing y and x together; p and q also fail when their low
	 * 32 bits are zero. The key length is taken from p, y is computed from x when absent, and x is
	 * cleared when absent, so sign then throws.
	 */
	public void setParameters( DsaKeyData2 dParams ) throws ProcessingException
	{
		BigInteger p = null;
		BigInteger q = null;
		int err = 0;
		if (dParams.p == null || 0 == (p = new BigInteger( 1, dParams.p )).intValue() || dParams.q == null
				|| 0 == (q = new BigInteger( 1, dParams.q )).intValue() || dParams.g == null
				|| dParams.y == null && dParams.x == null)
		{
			err = 1;
		}
		if (err != 0)
			throw new ProcessingException( "Specified DSA parameters are invalid." );
		if (strictKeySize && !CryptoUtils.isValidKeySize( entries, p.bitLength() ))
			CryptoUtils.throwInvalidKeySize( entries );
		length = p.bitLength();
		prime = p;
		subPrime = q;
		generator = new BigInteger( 1, dParams.g );
		if (dParams.y != null)
			publicKey = new BigInteger( 1, dParams.y );
		else
			publicKey = generator.modPow( new BigInteger( 1, dParams.x ), prime );
		if (dParams.x != null)
			privateKey = new BigInteger( 1, dParams.x );
		else
			privateKey = null;
	}

	/**
	 * The oid only limits which digest names and OIDs are accepted; data goes to sign unchanged as
	 * the hash.
	 */
	public byte[] signWithHash( byte[] data, String oid ) throws ProcessingException
	{
		if (data == null)
			throw new NullParameterException( "rgbHash" );
		if (oid == null || !oid.equals( "SHA1" ) && !oid.equals( "1.3.14.3.2.26" ) && !oid.equals( "SHA256" )
				&& !oid.equals( "2.16.840.1.101.3.4.2.1" ) && !oid.equals( "SHA384" )
				&& !oid.equals( "2.16.840.1.101.3.4.2.2" ) && !oid.equals( "SHA512" )
				&& !oid.equals( "2.16.840.1.101.3.4.2.3" ) && !oid.equals( "SHA224" )
				&& !oid.equals( "2.16.840.1.101.3.4.2.4" ) && !oid.equals( "RIPEMD160" ))
		{
			throw new ProcessingException( "DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160." );
		}
		return sign( data );
	}

	/**
	 * Applies the same oid check as signWithHash before handing data and signature to verify.
	 */
	public boolean verifyWithHash( byte[] data, String oid, byte[] signature ) throws ProcessingException
	{
		if (data == null)
			throw new NullParameterException( "rgbHash" );
		if (oid == null || !oid.equals( "SHA1" ) && !oid.equals( "1.3.14.3.2.26" ) && !oid.equals( "SHA256" )
				&& !oid.equals( "2.16.840.1.101.3.4.2.1" ) && !oid.equals( "SHA384" )
				&& !oid.equals( "2.16.840.1.101.3.4.2.2" ) && !oid.equals( "SHA512" )
				&& !oid.equals( "2.16.840.1.101.3.4.2.3" ) && !oid.equals( "SHA224" )
				&& !oid.equals( "2.16.840.1.101.3.4.2.4" ) && !oid.equals( "RIPEMD160" ))
		{
			throw new ProcessingException( "DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160." );
		}
		return verify( data, signature );
	}

	public boolean verify( byte[] rgbHash, byte[] rgbSignature ) throws ProcessingException
	{
		if (rgbHash == null)
			throw new NullParameterException( "rgbHash" );
		if (rgbSignature == null)
			throw new NullParameterException( "rgbSignature" );
		if (generator == null)
			throw new ProcessingException( "DSA parameters not set." );
		// Without DER, the signature is split so r is as long as q and s takes the rest.
		int qLen = subPrime.bitLength() / 8;
		// DER is tried first; a raw signature shorter than q's byte length cannot hold r.
		if (!isDerEncoded( rgbSignature ) && rgbSignature.length < qLen)
			return false;
		byte[] rgbR = null;
		byte[] rgbS = null;
		if (isDerEncoded( rgbSignature ))
		{
			// Expected layout: 0x30, seqLength, 0x02, rLength, r, 0x02, sLength, s, each length in
			// one byte.
			byte seqLength = rgbSignature[1];
			int offset = 3;
			byte rLength = rgbSignature[offset++];
			// Leaves room for s's tag and length after r; lengths above 127 read as negative bytes
			// and are rejected.
			if (rLength <= 0 || offset + rLength + 2 > rgbSignature.length)
				return false;
			rgbR = new byte[rLength];
			System.arraycopy( rgbSignature, offset, rgbR, 0, rgbR.length );
			// skip the INTEGER tag of s
			offset += rgbR.length + 1;
			byte sLength = rgbSignature[offset++];
			if (sLength <= 0 || offset + sLength > rgbSignature.length)
				return false;
			rgbS = new byte[sLength];
			System.arraycopy( rgbSignature, offset, rgbS, 0, rgbS.length );
			// seqLength must equal the two INTEGERs plus their 4 tag and length bytes exactly.
			if (seqLength != rgbS.length + rgbR.length + 4)
				return false;
		} else
		{
			rgbR = new byte[qLen];
			System.arraycopy( rgbSignature, 0, rgbR, 0, qLen );
			int len2 = rgbSignature.length - qLen;
			if (len2 <= 0)
				return false;
			rgbS = new byte[len2];
			System.arraycopy( rgbSignature, qLen, rgbS, 0, rgbSignature.length - qLen );
		}
		BigInteger r = new BigInteger( 1, rgbR );
		BigInteger s = new BigInteger( 1, rgbS );
		// Both r and s must lie in [1, q-1].
		if (BigInteger.ZERO.compareTo( r ) >= 0 || subPrime.compareTo( r ) <= 0)
			return false;
		if (BigInteger.ZERO.compareTo( s ) >= 0 || subPrime.compareTo( s ) <= 0)
			return false;
		BigInteger message = new BigInteger( 1, rgbHash ).shiftRight( Math.max( 0, rgbHash.length * 8 - subPrime.bitLength() ) );
		// w = s^-1, u1 = H w mod q, u2 = r w mod q and v = (g^u1 y^u2 mod p) mod q; the signature
		// holds when v equals r.
		BigInteger w = s.modInverse( subPrime );
		BigInteger u1 = message.multiply( w ).mod( subPrime );
		BigInteger u2 = r.multiply( w ).mod( subPrime );
		BigInteger v = ( generator.modPow( u1, prime ).multiply( publicKey.modPow( u2, prime ) ) ).mod( prime )
				.mod( subPrime );
		boolean fMatch = v.equals( r );
		return fMatch;
	}

	/**
	 * Drops parameters, keys and seed, so the next getParameters generates afresh; strictKeySize,
	 * length and signatureFormat are kept.
	 */
	public void clear()
	{
		searchCount = 0;
		digest = new Sha1Digest3();
		prime = null;
		subPrime = null;
		generator = null;
		publicKey = null;
		privateKey = null;
		seedValue = null;
	}

	/**
	 * A structural check only: a SEQUENCE tag, a length not past the end, an INTEGER whose length
	 * is skipped, then a second INTEGER tag and length, each step staying inside the array. For 30
	 * 06 02 01 05 02 01 07 it ends at pos 7 < 8 and returns true.
	 */
	private static boolean isDerEncoded( byte[] data )
	{
		if (data == null || data.length < 6)
			return false;
		int pos = 0;
		if (data[pos++] != 48)
			return false;
		if (pos + (data[pos++] & 0xff) > data.length)
			return false;
		if (data[pos++] != 2)
			return false;
		pos += 1 + (data[pos] & 0xff);
		if (pos >= data.length)
			return false;
		if (data[pos++] != 2)
			return false;
		if (pos >= data.length)
			return false;
		pos += data[pos] & 0xff;
		if (pos >= data.length)
			return false;
		return true;
	}
}
