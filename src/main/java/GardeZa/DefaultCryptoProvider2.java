/*
 * Factory that turns an algorithm name into a new engine object in five categories: asymmetric,
 * hash, keyed hash, random and symmetric. Each create method lowercases the name and compares it
 * against a fixed chain of accepted spellings. It returns a fresh instance on the first match and
 * otherwise throws CryptoException3. The constructor separately fills five name lists, one per
 * category, built anew for each provider instance.
 */
package GardeZa;

import java.util.List;
import java.util.Vector;

class DefaultCryptoProvider2 extends CryptoProvider2
{
  /**
   * Name lists filled once in the constructor, with a Vector as the List behind each.
   */
  private List asymmetricAlgorithms;
  private List hashAlgorithms;
  private List keyedHashAlgorithms;
  private List randomAlgorithms;
  private List symmetricAlgorithms;
  
  public DefaultCryptoProvider2()
  {
    this.asymmetricAlgorithms = new Vector();
    this.hashAlgorithms = new Vector();
    this.keyedHashAlgorithms = new Vector();
    this.randomAlgorithms = new Vector();
    this.symmetricAlgorithms = new Vector();
    
    // The lists hold lowercase names, and some algorithms appear under both an undashed and a
    // dashed spelling, such as sha256 and sha-256.
    this.asymmetricAlgorithms.add("rsa");
    this.asymmetricAlgorithms.add("dsa");
    this.asymmetricAlgorithms.add("elgamal");
    this.asymmetricAlgorithms.add("ecc");
    
    this.hashAlgorithms.add("sha1");
    this.hashAlgorithms.add("sha256");
    this.hashAlgorithms.add("sha-256");
    this.hashAlgorithms.add("sha384");
    this.hashAlgorithms.add("sha-384");
    this.hashAlgorithms.add("sha512");
    this.hashAlgorithms.add("sha-512");
    this.hashAlgorithms.add("sha224");
    this.hashAlgorithms.add("sha-224");
    this.hashAlgorithms.add("md2");
    this.hashAlgorithms.add("md4");
    this.hashAlgorithms.add("md5");
    this.hashAlgorithms.add("md5sha1");
    
    this.keyedHashAlgorithms.add("hmacsha1");
    this.keyedHashAlgorithms.add("hmacsha256");
    this.keyedHashAlgorithms.add("hmacmd5");
    this.keyedHashAlgorithms.add("hmacsha224");
    this.keyedHashAlgorithms.add("hmacsha384");
    this.keyedHashAlgorithms.add("hmacsha512");
    this.keyedHashAlgorithms.add("hmacripemd160");
    
    this.randomAlgorithms.add("rng");
    this.randomAlgorithms.add("rc4");
    
    this.symmetricAlgorithms.add("aes");
    this.symmetricAlgorithms.add("aesgcm");
    this.symmetricAlgorithms.add("3des");
    this.symmetricAlgorithms.add("tripledes");
    this.symmetricAlgorithms.add("des");
    this.symmetricAlgorithms.add("cast5");
    this.symmetricAlgorithms.add("cast128");
    this.symmetricAlgorithms.add("blowfish");
    this.symmetricAlgorithms.add("arcfour");
    this.symmetricAlgorithms.add("chacha20-poly1305");
  }
  
  @Override
  public String getProviderName()
  {
    return "Acme Default Crypto Provider";
  }
  
  @Override
  public AsymmetricAlgorithm createAsymmetricAlgorithm(String algorithmName)
    throws CryptoException3
  {
    // Names are lowercased before matching, so "RSA" and "rsa" give the same result; a null name
    // throws NullPointerException instead of CryptoException3.
    String name = algorithmName.toLowerCase();
    if (name.equals("rsa")) {
      return new RsaEngine();
    }
    if (name.equals("dsa")) {
      return new DsaSignature();
    }
    if (name.equals("elgamal")) {
      return new ElGamalCipher3();
    }
    // Five elliptic-curve names share one engine: ecc, ecdsa, ecdh, ecies and eddsa all return a
    // TableMetadataBase with native mode switched off before it is handed out.
    if ((name.equals("ecc")) || (name.equals("ecdsa")) || 
      (name.equals("ecdh")) || (name.equals("ecies")) || 
      (name.equals("eddsa")))
    {
      TableMetadataBase ecc = new TableMetadataBase();
      ecc.setNativeMode(false);
      return ecc;
    }
    // Unknown names fail with CryptoException3 that echoes the caller's original spelling, not the
    // lowercased form.
    throw new CryptoException3("Could not create asymmetric algorithm: \"" + 
      algorithmName + "\" not supported.");
  }
  
  @Override
  public HashAlgorithm createHashAlgorithm(String algorithmName)
    throws CryptoException3
  {
    // Matching is exact after lowercasing. "SHA-256" becomes "sha-256" and returns Sha256Digest,
    // while "sha 256" or a name with surrounding spaces falls through to the exception.
    String name = algorithmName.toLowerCase();
    if ((name.equals("sha1")) || (name.equals("sha-1"))) {
      return new Sha1Digest4();
    }
    // MD2, MD5 and the four SHA-3 sizes are served by MessageDigestAlgorithm given a digest name,
    // while the other hashes each have their own class.
    if (name.equals("md2")) {
      return new MessageDigestAlgorithm("MD2");
    }
    if (name.equals("md4")) {
      return new Md4Digest();
    }
    if (name.equals("md5")) {
      return new MessageDigestAlgorithm("MD5");
    }
    if (name.equals("md5sha1")) {
      return new ConcatDigest();
    }
    if ((name.equals("sha224")) || (name.equals("sha-224"))) {
      return new Sha224Digest3();
    }
    if ((name.equals("sha256")) || (name.equals("sha-256"))) {
      return new Sha256Digest();
    }
    if ((name.equals("sha384")) || (name.equals("sha-384"))) {
      return new WideDigest384();
    }
    if ((name.equals("sha512")) || (name.equals("sha-512"))) {
      return new LongWordDigest();
    }
    // The truncated SHA-512 variants are matched with the slash in the name. For example,
    // "SHA-512/256" lowercases to "sha-512/256" and returns LongStateDigest.
    if ((name.equals("sha512/224")) || (name.equals("sha-512/224"))) {
      return new StateBlock();
    }
    if ((name.equals("sha512/256")) || (name.equals("sha-512/256"))) {
      return new LongStateDigest();
    }
    if ((name.equals("ripemd160")) || (name.equals("ripemd-160")) || 
      (name.equals("md160"))) {
      return new Ripemd160Hash();
    }
    // SHA-3 names accept either an underscore or a dash between the family and the size.
    if ((name.equals("sha3_224")) || (name.equals("sha3-224"))) {
      return new MessageDigestAlgorithm("SHA3-224");
    }
    if ((name.equals("sha3_256")) || (name.equals("sha3-256"))) {
      return new MessageDigestAlgorithm("SHA3-256");
    }
    if ((name.equals("sha3_384")) || (name.equals("sha3-384"))) {
      return new MessageDigestAlgorithm("SHA3-384");
    }
    if ((name.equals("sha3_512")) || (name.equals("sha3-512"))) {
      return new MessageDigestAlgorithm("SHA3-512");
    }
    if (name.equals("shake256")) {
      return new SpongeDigest();
    }
    if (name.equals("shake128")) {
      return new DefaultSpongeDigest();
    }
    throw new CryptoException3("Could not create hash algorithm: \"" + 
      algorithmName + "\" not supported.");
  }
  
  @Override
  public HashAlgorithm createHashAlgorithmAlias(String algorithmName)
    throws CryptoException3
  {
    // Aliases are resolved by the same chain, so exactly the names createHashAlgorithm accepts are
    // accepted here, and unknown names throw the same message.
    return createHashAlgorithm(algorithmName);
  }
  
  @Override
  public BinaryValue4 createKeyedHashAlgorithm(String algorithmName)
    throws CryptoException3
  {
    // Only the joined hmac names match, with no dashed forms. "HmacSHA256" returns Sha256Hmac,
    // while "HMAC-SHA256" throws.
    String name = algorithmName.toLowerCase();
    if (name.equals("hmacsha1")) {
      return new Sha1Digest5();
    }
    if (name.equals("hmacmd5")) {
      return new Md5Hmac();
    }
    if (name.equals("hmacsha256")) {
      return new Sha256Hmac();
    }
    if (name.equals("hmacsha224")) {
      return new Sha224Digest();
    }
    if (name.equals("hmacsha384")) {
      return new Sha384Digest();
    }
    if (name.equals("hmacsha512")) {
      return new HmacSha512();
    }
    if (name.equals("hmacripemd160")) {
      return new RipeMd160Digest();
    }
    throw new CryptoException3("Could not create keyed hash algorithm: \"" + 
      algorithmName + "\" not supported.");
  }
  
  @Override
  public RandomGenerator createRandomGenerator(String algorithmName)
    throws CryptoException3
  {
    // Only "rng" and "rc4" are accepted as random generator names, each giving its own class.
    String name = algorithmName.toLowerCase();
    if (name.equals("rng")) {
      return new SecureRandomGenerator();
    }
    if (name.equals("rc4")) {
      return new Rc4Cipher2();
    }
    throw new CryptoException3("Could not create random number generator: \"" + 
      algorithmName + "\" not supported.");
  }
  
  @Override
  public BlockCipher2 createSymmetricAlgorithm(String algorithmName)
    throws CryptoException3
  {
    // Several names map to one engine: 3des and tripledes, cast5 and cast128, rc4 and arcfour,
    // xtea and blocktea, and xxtea and correctedblocktea. By contrast, "aes" and "rijndael" return
    // different classes.
    String name = algorithmName.toLowerCase();
    if (name.equals("aes")) {
      return new AesCipher();
    }
    if ((name.equals("3des")) || (name.equals("tripledes"))) {
      return new TripleDesCipher();
    }
    if (name.equals("des")) {
      return new DesCipher();
    }
    if (name.equals("rc2")) {
      return new Rc2Cipher();
    }
    if ((name.equals("cast5")) || (name.equals("cast128"))) {
      return new Cast5Cipher();
    }
    if (name.equals("blowfish")) {
      return new TableCipherHelper();
    }
    if (name.equals("twofish")) {
      return new BlockCipherSpec();
    }
    if (name.equals("idea")) {
      return new IdeaCipher3();
    }
    if ((name.equals("rc4")) || (name.equals("arcfour"))) {
      return new XorCipher();
    }
    if (name.equals("tea")) {
      return new BlockCipherSpec3();
    }
    if ((name.equals("xtea")) || (name.equals("blocktea"))) {
      return new OperationKind();
    }
    if ((name.equals("xxtea")) || (name.equals("correctedblocktea"))) {
      return new XteaCipher4();
    }
    if (name.equals("rijndael")) {
      return new OperationDefinition();
    }
    // Only the dashed spelling "aes-gcm" reaches this branch.
    if (name.equals("aes-gcm")) {
      return new AesGcmCipher4();
    }
    if (name.equals("chacha20")) {
      return new ChaCha20Cipher();
    }
    if (name.equals("chacha20-poly1305")) {
      return new GcmCipherFactory();
    }
    throw new CryptoException3("Could not create symmetric algorithm: \"" + 
      algorithmName + "\" not supported.");
  }
}
