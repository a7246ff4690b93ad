/*
 * Creates algorithm objects from names, with one factory method for each family: asymmetric,
 * digest, keyed hash, random source and symmetric. Each method lower-cases its argument and
 * compares it against a chain of literal names, where several spellings can share one class. A
 * match returns a newly constructed object; any other name throws CryptoException with the
 * original spelling in its message. The constructor fills five name lists once per instance.
 * createCipher hands its name to createMac, so both accept exactly the same names.
 */
package GardeZa;

import java.util.List;
import java.util.Vector;

class DefaultCryptoProvider extends CryptoProviderRegistry
{

	// List of default asymmetric algorithm names.
	private List asymmetricNames = new Vector();
	// List of default message digest names.
	private List hashNames = new Vector();
	// List of default keyed hash names.
	private List macNames = new Vector();
	// List of default random number generator names.
	private List randomNames = new Vector();
	// List of default symmetric algorithm names.
	private List cipherNames = new Vector();

	/**
	 * Each list records names that a factory method below also accepts, often with both spellings,
	 * such as sha256 and sha-256.
	 */
	public DefaultCryptoProvider()
	{
		// Each of these four reaches a branch of createHash.
		asymmetricNames.add("rsa");
		asymmetricNames.add("dsa");
		asymmetricNames.add("elgamal");
		asymmetricNames.add("ecc");

		// Every entry here matches a branch of createMac.
		hashNames.add("sha1");
		hashNames.add("sha256");
		hashNames.add("sha-256");
		hashNames.add("sha384");
		hashNames.add("sha-384");
		hashNames.add("sha512");
		hashNames.add("sha-512");
		hashNames.add("sha224");
		hashNames.add("sha-224");
		hashNames.add("md2");
		hashNames.add("md4");
		hashNames.add("md5");
		hashNames.add("md5sha1");

		// Every entry here matches a branch of createSignature.
		macNames.add("hmacsha1");
		macNames.add("hmacsha256");
		macNames.add("hmacmd5");
		macNames.add("hmacsha224");
		macNames.add("hmacsha384");
		macNames.add("hmacsha512");
		macNames.add("hmacripemd160");

		// These two are the only names createKeyFactory accepts.
		randomNames.add("rng");
		randomNames.add("rc4");

		cipherNames.add("aes");
		cipherNames.add("aesgcm");
		cipherNames.add("3des");
		cipherNames.add("tripledes");
		cipherNames.add("des");
		cipherNames.add("cast5");
		cipherNames.add("cast128");
		cipherNames.add("blowfish");
		cipherNames.add("arcfour");
		cipherNames.add("chacha20-poly1305");
	}

	/**
	 * Returns a fixed display string that does not depend on the lists.
	 */
	@Override
	public String getName()
	{
		return "Sample Vendor Default Crypto Provider";
	}
	
	/* Asymmetric key algorithms */
	@Override
	public AsymmetricAlgorithm createHash(
		String algName)
		throws CryptoException
	{
		// Lower-casing makes the match case-insensitive: "RSA" becomes "rsa" and returns an
		// RsaEngine. A null algName fails here with a NullPointerException rather than a
		// CryptoException.
		String name = algName.toLowerCase();
		if (name.equals("rsa"))
			return new RsaEngine();
		else if (name.equals("dsa"))
			return new DsaSignature();
		else if (name.equals("elgamal"))
			return new ElGamalCipher3();
		else if (name.equals("ecc") || name.equals("ecdsa") || name.equals("ecdh") || name.equals("ecies") || name.equals("eddsa"))
		{
			// The five elliptic-curve names ecc, ecdsa, ecdh, ecies and eddsa all return a
			// CurveRegistry, with legacy mode switched off before it is returned.
			CurveRegistry ecc = new CurveRegistry();
			ecc.setLegacyMode(false);
			return ecc;
		}
		else
		throw new CryptoException("Could not create asymmetric algorithm: \"" + algName + "\" not supported.");
	}

	@Override
	public HashAlgorithm createMac(
		String algName)
		throws CryptoException
	{
		String name = algName.toLowerCase();
		
		// Hyphenated and unhyphenated spellings reach the same class: "SHA-256" lower-cases to
		// "sha-256" and returns a Sha256Digest. The chain also accepts names that are not in
		// hashNames, such as the sha3 and shake variants. MessageDigestAlgorithm receives an
		// upper-case name such as "MD5".
		if (name.equals("sha1") || name.equals("sha-1"))
			return new Sha1Digest4();
		else if (name.equals("md2"))
			return new MessageDigestAlgorithm("MD2");
		else if (name.equals("md4"))
			return new Md4Digest();
		else if (name.equals("md5"))
			return new MessageDigestAlgorithm("MD5");
		else if (name.equals("md5sha1"))
			return new ConcatDigest();
		else if (name.equals("sha224") || name.equals("sha-224"))
			return new Sha224Digest3();
		else if (name.equals("sha256") || name.equals("sha-256"))
			return new Sha256Digest();
		else if (name.equals("sha384") || name.equals("sha-384"))
			return new WideDigest384();
		else if (name.equals("sha512") || name.equals("sha-512"))
			return new LongWordDigest();
		else if (name.equals("sha512/224") || name.equals("sha-512/224"))
			return new StateBlock();
		else if (name.equals("sha512/256") || name.equals("sha-512/256"))
			return new LongStateDigest();
		else if (name.equals("ripemd160") || name.equals("ripemd-160") || name.equals("md160"))
			return new Ripemd160Hash();
		else if (name.equals("sha3_224") || name.equals("sha3-224"))
			return new MessageDigestAlgorithm("SHA3-224");
		else if (name.equals("sha3_256") || name.equals("sha3-256"))
			return new MessageDigestAlgorithm("SHA3-256");
		else if (name.equals("sha3_384") || name.equals("sha3-384"))
			return new MessageDigestAlgorithm("SHA3-384");
		else if (name.equals("sha3_512") || name.equals("sha3-512"))
			return new MessageDigestAlgorithm("SHA3-512");
		else if (name.equals("shake256"))
			return new SpongeDigest();
		else if (name.equals("shake128"))
			return new DefaultSpongeDigest();
		else
			throw new CryptoException("Could not create hash algorithm: \"" + algName + "\" not supported.");
	}

	@Override
	public HashAlgorithm createCipher(
		String algName)
		throws CryptoException
	{
		// Delegating means "md5" passed here returns the same type as createMac("md5"), and
		// unknown names throw with the hash-algorithm message.
		return createMac(algName);
	}

	@Override
	public BinaryValue4 createSignature(
		String algName)
		throws CryptoException
	{
		String name = algName.toLowerCase();
		

		// Only the exact joined spellings match, so "hmac-sha256" falls through to the exception.
		if (name.equals("hmacsha1"))
			return new Sha1Digest5();
		else if (name.equals("hmacmd5"))
			return new Md5Hmac();
		else if (name.equals("hmacsha256"))
			return new Sha256Hmac();
		else if (name.equals("hmacsha224"))
			return new Sha224Digest();
		else if (name.equals("hmacsha384"))
			return new Sha384Digest();
		else if (name.equals("hmacsha512"))
			return new HmacSha512();
		else if (name.equals("hmacripemd160"))
			return new RipeMd160Digest();
		else
			throw new CryptoException("Could not create keyed hash algorithm: \"" + algName + "\" not supported.");
	}

	@Override
	public ByteTransformer createKeyFactory(
		String algName)
		throws CryptoException
	{
		String name = algName.toLowerCase();
	
		// "rc4" here returns an Rc4Cipher, while createKeyGenerator maps the same name to a
		// CipherUtil4.
		if (name.equals("rng"))
			return new SecureRandomSource();
		else if (name.equals("rc4"))
			return new Rc4Cipher();
		else
			throw new CryptoException("Could not create random number generator: \"" + algName + "\" not supported.");
	}

	@Override
	public BlockCipher2 createKeyGenerator(
		String algName)
		throws CryptoException
	{
		String name = algName.toLowerCase();
		
		// Accepts names absent from cipherNames, such as rc2, twofish, idea and tea. Pairs such as
		// xtea and blocktea share one class.
		if (name.equals("aes"))
			return new AesCipher();
		else if (name.equals("3des") || name.equals("tripledes"))
			return new DataTypeUtil();
		else if (name.equals("des"))
			return new DesCipher();
		else if (name.equals("rc2"))
			return new Rc2Cipher();
		else if (name.equals("cast5") || name.equals("cast128"))
			return new Cast5Cipher();
		else if (name.equals("blowfish"))
			return new TableCipherHelper();
		else if (name.equals("twofish"))
			return new BlockCipherSpec();
		else if (name.equals("idea"))
			return new IdeaCipher3();
		else if (name.equals("rc4") || name.equals("arcfour"))
			return new CipherUtil4();
		else if (name.equals("tea"))
			return new CipherEngine3();
		else if (name.equals("xtea") || name.equals("blocktea"))
			return new OperationKind();
		else if (name.equals("xxtea") || name.equals("correctedblocktea"))
			return new XteaCipher6();
		else if (name.equals("rijndael"))
			return new OperationDefinition();
		else if (name.equals("aes-gcm"))
			return new AesGcmCipher();
		else if (name.equals("chacha20"))
		    return new ChaCha20Cipher();
		else if (name.equals("chacha20-poly1305"))
		    return new ChaCha20Poly1305();
		else
			throw new CryptoException("Could not create symmetric algorithm: \"" + algName + "\" not supported.");
	}
}
