/*
 * Maps algorithm names to new algorithm objects, with one create method per family, and keeps name
 * lists that the getters hand out. Each create method lowercases its argument and compares it with
 * fixed strings in turn. It returns a fresh instance for the first match, or throws
 * CryptoException3 quoting the caller's spelling when nothing matches. The lists are filled once
 * in the constructor, and no create method reads them, so each family's accepted names come from
 * its if-chain alone.
 */
package LanneTro;

import java.util.List;
import java.util.Vector;

/**
 * Basic crypto provider with a set of general algorithms.
 */
class DefaultCryptoProvider3 extends CryptoProviderFactory {

    /**
     * Names registered per algorithm family; the cipher, hash and MAC lists answer the
     * is*Supported checks. Adding a name to a list does not make the matching create method
     * accept it.
     */
    private List asymmetricNames = new Vector(); 
    private List hashNames = new Vector();
    private List macNames = new Vector();
    /**
     * Only the cipher, hash and MAC lists have getters in this class.
     */
    private List randomNames = new Vector();
    private List symmetricNames = new Vector();
    
    /**
     * Default constructor for default crypto provider.
     */
    public DefaultCryptoProvider3()
    {
        // The lists are Vectors, so each add or read on them is synchronized.
        asymmetricNames.add("rsa");
        asymmetricNames.add("dsa");
        asymmetricNames.add("elgamal");
        asymmetricNames.add("ecc");
        
        // Dashed and undashed SHA-2 spellings are both registered, matching the pairs
        // createVerifier accepts.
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
        
        macNames.add("hmacsha1");
        macNames.add("hmacsha256");
        macNames.add("hmacmd5");
        macNames.add("hmacsha224");
        macNames.add("hmacsha384");
        macNames.add("hmacsha512");
        macNames.add("hmacripemd160");
        
        randomNames.add("rng");
        randomNames.add("rc4");
        
        // 3des/tripledes and cast5/cast128 are alias pairs that createKeyFactory maps to one class
        // each.
        symmetricNames.add("aes");
        symmetricNames.add("aesgcm");
        symmetricNames.add("3des");
        symmetricNames.add("tripledes");
        symmetricNames.add("des");
        symmetricNames.add("cast5");
        symmetricNames.add("cast128");
        symmetricNames.add("blowfish");
        symmetricNames.add("arcfour");
    }

	@Override
    public String getProviderName()
    {
        return "Acme Default Crypto Provider";
    }

	@Override
    public List getCipherNames()
    {
        // The live list is returned, not a copy, so a caller that adds or removes a name changes
        // what later calls to this getter see. The same holds for getHashNames and getMacNames.
        return symmetricNames;
    }

	@Override
    public List getHashNames()
    {
        return hashNames;
    }

	@Override
    public List getMacNames()
    {
        return macNames;
    }

	@Override
    public AsymmetricAlgorithm createSigner(String base) throws CryptoException3
    {
        // Lowercasing makes matching case-insensitive: "RSA" and "Rsa" both reach the first
        // branch. A null name throws NullPointerException before any branch runs.
        String algName = base.toLowerCase();
        
        if (algName.equals("rsa"))
        {
            return new RsaAlgorithm();
        }
        // Five elliptic-curve names share the Executor2 type, and setUseCng(false) is applied to
        // each new object before it is returned.
        if (algName.equals("ecc") || algName.equals("ecdsa") || 
        		algName.equals("ecdh") || algName.equals("ecies") || algName.equals("eddsa"))
        {
        	Executor2 key = new Executor2();
        	key.setUseCng(false);
            return key;
        }
        if (algName.equals("elgamal"))
        {
            return new ElGamalKeyGenerator();
        }
        if (algName.equals("dsa"))
        {
            return new DsaSigner3();
        }
        
        // The message quotes base rather than the lowercased name, so the caller sees its own
        // spelling.
        throw new CryptoException3("Could not create asymmetric algorithm: \"" + base + "\" not supported.");
    }

    @Override
	public DigestBase createVerifier(String base) throws CryptoException3
    {
        // Accepts more names than hashNames lists, including sha-1, the slash SHA-512 variants,
        // RIPEMD-160, SHA-3 and SHAKE. Matching is exact after lowercasing, so "sha 256" or
        // "sha_256" fall through to the exception.
        String algName = base.toLowerCase();
        
        if (algName.equals("sha1") || (algName.equals("sha-1")))
        {
            return new Sha1Digest7();
        }
        else if (algName.equals("md2"))
        {
            // Several branches build MessageDigestAlgorithm from a standard digest name such as
            // "MD5" or "SHA-512" instead of using a dedicated class.
            return new MessageDigestAlgorithm("MD2");
        }
        else if (algName.equals("md4"))
        {
            return new Md4Digest();
        }
        else if (algName.equals("md5"))
        {
            return new MessageDigestAlgorithm("MD5");
        }
        else if (algName.equals("md5sha1"))
        {
            return new CombinedDigest3();
        }
        else if (algName.equals("sha224") || (algName.equals("sha-224")))
        {
        	return new StateVectorDigest();
        }
        else if (algName.equals("sha256") || (algName.equals("sha-256")))
        {
            return new BaseDigest();
        }
        else if (algName.equals("sha384") || (algName.equals("sha-384")))
        {
            return new Sha384Digest4();
        }
        else if (algName.equals("sha512") || (algName.equals("sha-512")))
        {
            return new MessageDigestAlgorithm("SHA-512");
        }
        else if (algName.equals("sha512/224") || (algName.equals("sha-512/224")))
        {
        	return new MessageDigestAlgorithm("SHA-512/224");
        }
        else if (algName.equals("sha512/256") || (algName.equals("sha-512/256")))
        {
            return new MessageDigestAlgorithm("SHA-512/256");
        }
        else if (algName.equals("ripemd160") || (algName.equals("ripemd-160")) || (algName.equals("md160")))
        {
            return new Ripemd160DigestAlgorithm();
        }
        else if (algName.equals("sha3_224") || (algName.equals("sha3-224")))
        {
            return new MessageDigestAlgorithm("SHA3-224");
        }
        else if (algName.equals("sha3_256") || (algName.equals("sha3-256")))
        {
            return new Sha3_256Digest();
        }
        else if (algName.equals("sha3_384") || (algName.equals("sha3-384")))
        {
            return new MessageDigestAlgorithm("SHA3-384");
        }
        else if (algName.equals("sha3_512") || (algName.equals("sha3-512")))
        {
            return new MessageDigestAlgorithm("SHA3-512");
        }
        else if (algName.equals("shake256"))
        {
            return new ShakeDigest();
        }
        else if (algName.equals("shake128"))
        {
            return new ShakeDigest128();
        }
        
        throw new CryptoException3("Could not create hash algorithm: \"" + base + "\" not supported.");
    }

    /**
     *  Hashers and verifiers are created the same way by this provider.
     */
	@Override
    public DigestBase createHasher(String algName) throws CryptoException3
    {
        // createVerifier builds a new object on every branch, so a hasher and a verifier obtained
        // separately never share state.
        return createVerifier(algName);
    }

	@Override
    public KeyedHashAlgorithm createRandom(String base) throws CryptoException3
    {
        // Accepts exactly the seven hmac names in macNames, and each call returns a new
        // KeyedHashAlgorithm subtype.
        String algName = base.toLowerCase();
        
        if (algName.equals("hmacsha1"))
        {
            return new HmacSha1Key();
        }
        else if (algName.equals("hmacmd5"))
        {
            return new Md5Digest5();
        }
        else if (algName.equals("hmacsha256"))
        {
            return new Sha256Digest4();
        }
        else if (algName.equals("hmacsha224"))
        {
            return new HmacSha224Key();
        }
        else if (algName.equals("hmacsha384"))
        {
            return new Sha384Digest2();
        }
        else if (algName.equals("hmacsha512"))
        {
        	return new HmacSha512();
        }
        else if (algName.equals("hmacripemd160"))
        {
            return new RipeMd160Digest2();
        }
        
        throw new CryptoException3("Could not create keyed hash algorithm: \"" + base + "\" not supported.");
    }

	@Override
    public ByteCipher createKeyPairGen(String base) throws CryptoException3
    {
        // Accepts exactly the two names in randomNames, rng and rc4, and each call returns a new
        // ByteCipher.
        String name = base.toLowerCase();
        
        if (name.equals("rng"))
        {
            return new SecureRandomGenerator();
        }
        if (name.equals("rc4"))
        {
            return new Rc4Cipher7();
        }
        
        throw new CryptoException3("Could not create random number generator: \"" + base + "\" not supported.");
    }

	@Override
    public AbstractCipherSpec createKeyFactory(String base) throws CryptoException3
    {
        // Accepts names beyond symmetricNames as well, such as rc2, twofish, idea, the TEA family,
        // rijndael and chacha20.
        String name = base.toLowerCase();
        
        if (name.equals("aes"))
        {
            return new AesCipherSpec();
        }
        if (name.equals("3des") || name.equals("tripledes"))
        {
            return new BlockCipher3();
        }
        if (name.equals("des"))
        {
            return new DesAlgorithm();
        }
        if (name.equals("rc2"))
        {
            return new Rc2Algorithm();
        }
        if (name.equals("cast5") || name.equals("cast128"))
        {
            return new Cast5Cipher();
        }
        if (name.equals("blowfish"))
        {
            return new LookupTableKeyUtil();
        }
        if (name.equals("twofish"))
        {
            return new TwofishAlgorithm();
        }
        if (name.equals("idea"))
        {
            return new IdeaAlgorithm();
        }
        // rc4 also names a generator in createKeyPairGen, so the same word yields different
        // objects depending on which method is called.
        if (name.equals("rc4") || name.equals("arcfour"))
        {
        	return new XorHelper2();
        }
        if (name.equals("tea"))
        {
        	return new XteaCipher2();
        }
        // xtea/blocktea and the following xxtea/correctedblocktea are alias pairs, each mapping to
        // one class.
        if (name.equals("xtea") || name.equals("blocktea"))
        {
        	return new XteaEngine2();
        }
        if (name.equals("xxtea") || name.equals("correctedblocktea"))
        {
            return new XxteaCipher();
        }
        if (name.equals("rijndael"))
        {
            return new RijndaelAlgorithm();
        }
        if (name.equals("aes-gcm"))
        {
            return new GaloisCounterMode();
        }
        if (name.equals("chacha20"))
        {
            return new AesParamsFactory();
        }
        if (name.equals("chacha20-poly1305"))
        {
            return new AesGcmFactory();
        }
        
        throw new CryptoException3("Could not create symmetric algorithm: \"" + base + "\" not supported.");
    }
}
