/*
 * Implements DSA signing and verification with BigInteger arithmetic, and keeps p, q, g, y and x
 * as mutable instance state. Parameters either arrive through setKeyParameters or are generated on
 * first use by getKeyParameters when g is unset. sign and verify throw until one of those has run.
 * sign emits either fixed-width r||s or a DER SEQUENCE of two INTEGERs, chosen by
 * setSignatureFormat. verify accepts both shapes by testing for DER first. signWithHash and
 * verifyWithHash only check the algorithm name against a fixed list before they delegate.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class DsaSigner3 extends AsymmetricAlgorithm
{
	// -- Private fields --
	private static BigInteger TWO = BigInteger.valueOf(2);
	private static BigInteger TWO_POW_160 = TWO.pow(160);
	private int pendingCount = 0;
	private RandomGenerator randomSource = new DefaultRandomGenerator();
	private BigInteger prime = null;
	private BigInteger subgroupOrder = null;
	private BigInteger generator = null;
	private BigInteger publicKey = null;
	private BigInteger privateKey = null;
	private BigInteger extraValue = null;
	private boolean validateKeySizes = false;
	private int signatureFormat = 0; // 0 = raw r||s, 1 = DER

	public DsaSigner3()
	{
		this(false);
	}

	public DsaSigner3(boolean validateKeys)
	{
		validateKeySizes = validateKeys;
		// Sizes from 512 to 4096 bits in steps of 64 are legal, and the default is 1024 bits.
		legalKeySizes = new Entry[] {new Entry(512, 4096, 64)};
		keySizeValue = 1024;
	}

	public void setSignatureFormat(int aSignatureFormat)
	{
		signatureFormat = aSignatureFormat;
	}

	public byte[] sign(byte[] rgbHash) throws CryptographicException
	{
		if (rgbHash == null)
		{
			throw new ArgumentNullException("rgbHash");
		}
		if (generator == null)
		{
			throw new CryptographicException("DSA parameters not set.");
		}
		if (privateKey == null)
		{
			throw new CryptographicException("Cannot sign without a private key.");
		}

		// This is the width of one half of a raw signature. For example, a 160-bit q gives 20
		// bytes.
		int halfBytes = subgroupOrder.bitLength() / 8;

		while (true)
		{
			// The nonce k is drawn from halfBytes random bytes and redrawn until 0 < k < q.
			byte[] rgbRand = CryptoHelper.randomBytes(halfBytes);
			BigInteger k = new BigInteger(1, rgbRand);

			// k < q
			if ((k.equals(BigInteger.ZERO)) || ((k.compareTo(subgroupOrder) >= 0)))
				continue;

			// The hash is cut to its leftmost q-bit-length bits. For example, a 32-byte SHA-256
			// hash with a 160-bit q is shifted right by 256 - 160 = 96 bits.
			BigInteger h = new BigInteger(1, rgbHash).shiftRight(Math.max(0, rgbHash.length * 8 - subgroupOrder.bitLength()));

			// r = (g^k mod p) mod q, and s = k^-1 (h + x r) mod q.
			BigInteger r = generator.modPow(k, prime).mod(subgroupOrder);
			BigInteger s = (k.modInverse(subgroupOrder)).multiply(h.add(privateKey.multiply(r))).mod(subgroupOrder);

			byte[] r2 = CryptoHelper.toUnsignedBytes(r);
			byte[] s2 = CryptoHelper.toUnsignedBytes(s);

			// Both values must fill exactly halfBytes bytes. If r encodes to 19 bytes for a
			// 20-byte q, the loop retries with a new k, so raw output always has length 2 *
			// halfBytes.
			if ((r2.length != halfBytes) || (s2.length != halfBytes))
				continue;

			byte[] rgbResult = null;
			if (signatureFormat == 0)
			{
				rgbResult = new byte[r2.length + s2.length];
				System.arraycopy(r2, 0, rgbResult, 0, r2.length);
				System.arraycopy(s2, 0, rgbResult, r2.length, s2.length);
			}
			else if(signatureFormat == 1) //DER
			{
				// DER integers use two's complement, so a value whose top bit is set gains a
				// leading zero byte. For example, a 20-byte r becomes 21 bytes.
				r2 = r.toByteArray();
				s2 = s.toByteArray();
				// The 6 extra bytes are the SEQUENCE tag and length plus a tag and length byte for
				// each INTEGER.
				rgbResult = new byte[6 + r2.length + s2.length];
				int pos = 0;

				rgbResult[pos++] = 0x30;
				// Each length is written as a single byte. The sequence length adds 4 for the two
				// inner tag/length pairs; for example, 21 + 21 + 4 = 46.
				rgbResult[pos++] = (byte)((r2.length + s2.length + 4) & 0xFF);

				rgbResult[pos++] = 0x02;
				rgbResult[pos++] = (byte)(r2.length & 0xFF);

				System.arraycopy(r2, 0, rgbResult, pos, r2.length);
				pos += r2.length;

				rgbResult[pos++] = 0x02;
				rgbResult[pos++] = (byte)(s2.length & 0xFF);

				System.arraycopy(s2, 0, rgbResult, pos, s2.length);
			}
			else
			{
				throw new CryptographicException("Unknown signature format");
			}

			return rgbResult;
		}
	}

	private void generateParameters() throws CryptographicException
	{
		BigInteger qMin, qMax, pMin, pMax;
				
		Random rand = new SecureRandom();
		int qBits = 0;

		// The q size follows the key size: below 2048 bits it is 160, below 3072 it is 224,
		// otherwise 256. For example, a 1024-bit key gives a 160-bit q.
		if( keySizeValue >= 512 && keySizeValue <= 4096 && keySizeValue % 64 == 0 )
		{
			if( keySizeValue < 2048 )
				qBits = 160;
			else if( keySizeValue < 3072)
				qBits = 224;
			else qBits = 256;
		}

		// These bounds make q exactly qBits bits long and p exactly keySizeValue bits long.
		qMin = TWO.pow(qBits-1);
		qMax = TWO.pow(qBits).subtract(BigInteger.ONE);
		pMin = TWO.pow(keySizeValue-1);
		pMax = TWO.pow(keySizeValue).subtract(BigInteger.ONE);

		while( true )
		{
			subgroupOrder = CryptoHelper.generatePrime(qMin,qMax,BigInteger.ZERO,BigInteger.ONE,rand);
			prime = CryptoHelper.generatePrime(pMin,pMax,BigInteger.ONE,subgroupOrder,rand);

			// When generatePrime returns null for p, the loop starts over with a fresh q.
			if( prime != null )
				break;
		}
			
		BigInteger h = TWO;
		// The generator is g = h^((p-1)/q) mod p for h = 2, 3, ..., taking the first result
		// greater than 1.
		BigInteger pow = (prime.subtract(BigInteger.ONE)).divide(subgroupOrder);

		// generator
		while( h.compareTo(prime.subtract(BigInteger.ONE)) < 0 )
		{
			generator = h.modPow(pow,prime);
			if( generator.compareTo(BigInteger.ONE) > 0 )
				break;
			h = h.add(BigInteger.ONE);
		}

		// private key
		privateKey = new BigInteger(qBits,rand);

		// x is resampled until 0 < x < q.
		while( privateKey.compareTo(BigInteger.ZERO) <= 0 || privateKey.compareTo(subgroupOrder) >= 0 )
			privateKey = new BigInteger(qBits,rand);

		// public key
		publicKey = generator.modPow(privateKey,prime);
	}

	public DsaKeyData2 getKeyParameters(boolean includePrivate) throws CryptographicException
	{
		// Parameters and a fresh key pair are generated only when none are set yet.
		if (generator == null)
			generateParameters();

		DsaKeyData2 parameters = new DsaKeyData2();

		parameters.p = CryptoHelper.toUnsignedBytes(prime);
		parameters.q = CryptoHelper.toUnsignedBytes(subgroupOrder);
		parameters.g = CryptoHelper.toUnsignedBytes(generator);

		if (publicKey != null)
			parameters.y = CryptoHelper.toUnsignedBytes(publicKey);

		// x is exported only on request, while y is exported whenever it is set.
		if (includePrivate)
			parameters.x = CryptoHelper.toUnsignedBytes(privateKey);

		return parameters;
	}

	public void setKeyParameters(DsaKeyData2 parameters) throws CryptographicException
	{
		BigInteger tmpPrime = null;
		BigInteger tmpOrder = null;
		// The input is rejected if p, q or g is missing, or if both y and x are absent. The zero
		// tests use intValue(), which looks only at the low 32 bits.
		if ((parameters.p == null) || ((tmpPrime = new BigInteger(1, parameters.p)).intValue() == 0)
				|| (parameters.q == null) || ((tmpOrder = new BigInteger(1, parameters.q)).intValue() == 0)
				|| (parameters.g == null) || ((parameters.y == null) && (parameters.x == null)))
			throw new CryptographicException("Specified DSA parameters are invalid.");

		// Size checking applies only when the constructor received validateKeys = true.
		if (validateKeySizes && !CryptoHelper.isLegalKeySize(legalKeySizes, tmpPrime.bitLength()))
			CryptoHelper.rejectKeySize(legalKeySizes);

		keySizeValue = tmpPrime.bitLength();

		prime = tmpPrime;
		subgroupOrder = tmpOrder;
		generator = new BigInteger(1, parameters.g);

		// A supplied y is used as given. Otherwise y is derived as g^x mod p.
		if (parameters.y != null)
			publicKey = new BigInteger(1, parameters.y);
		else
			publicKey = generator.modPow(new BigInteger(1, parameters.x), prime);

		// x is cleared when absent, so a later sign call throws.
		if (parameters.x != null)
			privateKey = new BigInteger(1, parameters.x);
		else
			privateKey = null;
	}


	public byte[] signWithHash(byte[] HashValue, String HashAlgorithm) throws CryptographicException
	{
		if (HashValue == null)
		{
			throw new ArgumentNullException("rgbHash");
		}

		// Names and dotted OIDs are both accepted, except RIPEMD160, which is matched by name
		// only. The hash bytes themselves are not checked here.
		if ((HashAlgorithm == null) || (!(HashAlgorithm.equals("SHA1"))
				&& !(HashAlgorithm.equals("1.3.14.3.2.26"))
				&& !(HashAlgorithm.equals("SHA256"))
				&& !(HashAlgorithm.equals("2.16.840.1.101.3.4.2.1"))
				&& !(HashAlgorithm.equals("SHA384"))
				&& !(HashAlgorithm.equals("2.16.840.1.101.3.4.2.2"))
				&& !(HashAlgorithm.equals("SHA512"))
				&& !(HashAlgorithm.equals("2.16.840.1.101.3.4.2.3"))
				&& !(HashAlgorithm.equals("SHA224"))
				&& !(HashAlgorithm.equals("2.16.840.1.101.3.4.2.4"))
				&& !(HashAlgorithm.equals("RIPEMD160"))))
			throw new CryptographicException(
					"DSA signatures require SHA1" + ", SHA256" + ", SHA384" + ", SHA512" + ", SHA224" + ", or RIPEMD160" + ".");

		return sign(HashValue);
	}

	public boolean verifyWithHash(byte[] rgbHash, String str, byte[] rgbSignature) throws CryptographicException
	{
		if (rgbHash == null)
		{
			throw new ArgumentNullException("rgbHash");
		}

		if ((str == null) || (!(str.equals("SHA1")) && !(str.equals("1.3.14.3.2.26"))
				&& !(str.equals("SHA256")) && !(str.equals("2.16.840.1.101.3.4.2.1"))
				&& !(str.equals("SHA384")) && !(str.equals("2.16.840.1.101.3.4.2.2"))
				&& !(str.equals("SHA512")) && !(str.equals("2.16.840.1.101.3.4.2.3"))
				&& !(str.equals("SHA224")) && !(str.equals("2.16.840.1.101.3.4.2.4"))
				&& !(str.equals("RIPEMD160"))))
			throw new CryptographicException(
					"DSA signatures require SHA1" + ", SHA256" + ", SHA384" + ", SHA512" + ", SHA224" + ", or RIPEMD160" + ".");

		return verify(rgbHash, rgbSignature);
	}

	public boolean verify(byte[] rgbHash, byte[] rgbSignature) throws CryptographicException
	{
		if (rgbHash == null)
		{
			throw new ArgumentNullException("rgbHash");
		}
		if (rgbSignature == null)
		{
			throw new ArgumentNullException("rgbSignature");
		}
		if (generator == null)
		{
			throw new CryptographicException("DSA parameters not set.");
		}

		// In raw form r takes as many bytes as q, so a raw signature shorter than that cannot
		// hold both halves.
		int qLen = subgroupOrder.bitLength() / 8;
		if (rgbSignature.length < qLen && !looksLikeDerSignature(rgbSignature))
			return false;

		byte[] rgbR = null;
		byte[] rgbS = null;
		// The DER path reads one-byte lengths and checks that each INTEGER fits in the array. It
		// also checks that the sequence length equals r + s + 4, as sign writes it.
		if( looksLikeDerSignature(rgbSignature) )
		{
			int pos = 0;
			pos++;
			int seqLen = rgbSignature[pos++] & 0xFF;
			pos++;
			int len = rgbSignature[pos++] & 0xFF;
			if( len <= 0 || pos + len > rgbSignature.length )
				return false;
			rgbR = new byte[len];			
			System.arraycopy(rgbSignature,pos,rgbR,0,rgbR.length);
			// The extra 1 steps past both r's content and the second INTEGER tag byte.
			pos += (rgbR.length+1);
			if( pos >= rgbSignature.length )
				return false;
			len = rgbSignature[pos++] & 0xFF;
			if( len <= 0 || pos + len > rgbSignature.length )
				return false;
			rgbS = new byte[len];		
			System.arraycopy(rgbSignature,pos,rgbS,0,rgbS.length);

			if( seqLen != rgbS.length + rgbR.length + 4 )
				return false;
		}
		else
		{
			// In raw form r is taken to be as long as q and s takes the rest.
			rgbR = new byte[qLen];
			System.arraycopy(rgbSignature, 0, rgbR, 0, qLen);
			int len = rgbSignature.length - qLen;
			if( len <= 0 )
				return false;
			rgbS = new byte[len];
			System.arraycopy(rgbSignature, qLen, rgbS, 0, rgbSignature.length - qLen);
		}

		BigInteger r = new BigInteger(1, rgbR);
		BigInteger s = new BigInteger(1, rgbS);

		// r and s must each lie in [1, q-1], or the signature is rejected.
		if ((BigInteger.ZERO.compareTo(r) >= 0) || (subgroupOrder.compareTo(r) <= 0) || (BigInteger.ZERO
				.compareTo(s) >= 0) || (subgroupOrder.compareTo(s) <= 0))
			return false;

		BigInteger h = new BigInteger(1, rgbHash).shiftRight(Math.max(0, rgbHash.length * 8 - subgroupOrder.bitLength()));
		// This is the standard check: w = s^-1, u1 = h w, u2 = r w, and v = (g^u1 y^u2 mod p) mod
		// q. The signature is valid only when v == r.
		BigInteger w = s.modInverse(subgroupOrder);

		BigInteger u1 = h.multiply(w).mod(subgroupOrder);
		BigInteger u2 = r.multiply(w).mod(subgroupOrder);
		BigInteger t1 = generator.modPow(u1, prime);
		BigInteger t2 = publicKey.modPow(u2, prime);
		BigInteger k = t1.multiply(t2).mod(prime).mod(subgroupOrder);

		return k.equals(r);
	}

	/**
	 * Performs a structural test only: a 0x30 tag whose length fits, an INTEGER tag, a skip over
	 * that first value, then a second INTEGER tag. Anything shorter than 6 bytes is treated as
	 * raw.
	 */
	private static boolean looksLikeDerSignature(byte[] data)
	{
		if( data == null || data.length < 6 )
			return false;
		
		int pos = 0;
		
		// tag 'SEQUENCE'
		if( data[pos++] != 0x30 )
			return false;
		// length of sequence
		int len = data[pos] & 0xFF;
		if( pos + len > data.length )
			return false;
		pos++;
		
		// tag 'INTEGER'
		if( data[pos++] != 0x02 )
			return false;
		// length of first value
		len = data[pos] & 0xFF;
		
		// This skips the length byte and r's content, landing on where the second tag should be.
		pos += len+1;
		if( pos + 1 >= data.length )
			return false;

		// tag 'INTEGER' again
		if( data[pos++] != 0x02 )
			return false;

		// length of second value
		len = data[pos] & 0xFF;
		
		// check that the second integer value allows the correct length
		if( pos + len < data.length )
		{
			return true;
		}
		
		return false;
	}
}
