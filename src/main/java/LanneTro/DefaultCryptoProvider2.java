/*
 * Resolves lowercased algorithm names to new algorithm instances in five groups. getDigest serves
 * asymmetric algorithms, getCipher serves hashes and getMac delegates to getCipher. getSignature
 * serves keyed hashes, getKeyPairGenerator random sources and getKeyAgreement symmetric ciphers.
 * Each call constructs a fresh object, and a name outside a method's group throws CryptoException2
 * naming that group. The constructor fills one name list per group, but the factory methods also
 * accept names absent from those lists, such as "sha-1", "ecdsa" or "twofish".
 */
package LanneTro;

import java.util.List;
import java.util.Vector;

class DefaultCryptoProvider2
    extends CryptoProvider2 {

  private List asymmetricNames = new Vector();

  private List hashNames = new Vector();

  private List keyedHashNames = new Vector();

  private List randomNames = new Vector();

  private List symmetricNames = new Vector();

  public DefaultCryptoProvider2() {

    asymmetricNames.add("rsa");
    asymmetricNames.add("dsa");
    asymmetricNames.add("elgamal");
    asymmetricNames.add("ecc");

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

    keyedHashNames.add("hmacsha1");
    keyedHashNames.add("hmacsha256");
    keyedHashNames.add("hmacmd5");
    keyedHashNames.add("hmacsha224");
    keyedHashNames.add("hmacsha384");
    keyedHashNames.add("hmacsha512");
    keyedHashNames.add("hmacripemd160");

    randomNames.add("rng");
    randomNames.add("rc4");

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
  public String getName() {

    return "Acme Default Crypto Provider";
  }

  @Override
  public CursorBase getDigest(String name)
      throws CryptoException2 {

    // Matching is exact after lowercasing with the default locale, so a padded or suffixed name
    // such as "rsa-oaep" is rejected. A null name throws NullPointerException.
    String str = name.toLowerCase();
    if (str.equals("rsa")) {
      return new RsaAlgorithm();
    }
    if (str.equals("dsa")) {
      return new DsaSigner();
    }
    if (str.equals("elgamal")) {
      return new ElGamalAlgorithm();
    }

    // All five EC aliases yield an EcEngine with setFlag(false) applied; the alias itself is not
    // passed on to it.
    if ( (str.equals("ecc")) || (str.equals("ecdsa")) ||
        (str.equals("ecdh")) || (str.equals("ecies")) ||
        (str.equals("eddsa"))) {
      EcEngine engine = new EcEngine();
      engine.setFlag(false);
      return engine;
    }

    throw new CryptoException2("Could not create asymmetric algorithm: " + "\"" + name + "\" not supported.");
  }

  @Override
  public Digest getCipher(String name)
      throws CryptoException2 {

    String str = name.toLowerCase();
    // Most hashes accept both the bare and the hyphenated spelling, for example "sha256" and
    // "sha-256". SHA-3 variants accept an underscore or a hyphen, and "md160" is an extra alias
    // for RIPEMD-160.
    if ( (str.equals("sha1")) || (str.equals("sha-1"))) {
      return new Sha1Algorithm();
    }
    if (str.equals("md2")) {
      return new Md2Algorithm();
    }
    if (str.equals("md4")) {
      return new Md4Algorithm();
    }
    if (str.equals("md5")) {
      return new Md5Digest3();
    }
    if (str.equals("md5sha1")) {
      return new CombinedDigest();
    }
    if ( (str.equals("sha224")) || (str.equals("sha-224"))) {
      return new Sha224Digest3();
    }
    if ( (str.equals("sha256")) || (str.equals("sha-256"))) {
      return new Sha256Algorithm();
    }
    if ( (str.equals("sha384")) || (str.equals("sha-384"))) {
      return new Sha384Algorithm();
    }
    if ( (str.equals("sha512")) || (str.equals("sha-512"))) {
      return new Sha512Algorithm();
    }
    if ( (str.equals("sha512/224")) || (str.equals("sha-512/224"))) {
      return new Sha512_224Algorithm();
    }
    if ( (str.equals("sha512/256")) || (str.equals("sha-512/256"))) {
      return new Sha512_256Algorithm();
    }
    if ( (str.equals("ripemd160")) ||
        (str.equals("ripemd-160")) ||
        (str.equals("md160"))) {
      return new Ripemd160Algorithm();
    }

    if ( (str.equals("sha3_224")) || (str.equals("sha3-224"))) {
      return new Sha3Digest224();
    }
    if ( (str.equals("sha3_256")) || (str.equals("sha3-256"))) {
      return new Sha3_256Algorithm();
    }
    if ( (str.equals("sha3_384")) || (str.equals("sha3-384"))) {
      return new Sha384Digest7();
    }
    if ( (str.equals("sha3_512")) || (str.equals("sha3-512"))) {
      return new KeccakDigest();
    }
    // SHAKE names are accepted only without a hyphen.
    if (str.equals("shake256")) {
      return new Sha3Digest();
    }
    if (str.equals("shake128")) {
      return new HashParams256();
    }

    throw new CryptoException2("Could not create hash algorithm: " + "\"" + name + "\" not supported.");
  }

  /**
   * Names resolve against getCipher's hash names, so an "hmac..." name is rejected here and is
   * served only by getSignature.
   */
  @Override
  public Digest getMac(String name)
      throws CryptoException2 {

    return getCipher(name);
  }

  @Override
  public ByteArrayHolder getSignature(String name)
      throws CryptoException2 {

    // Only the seven unhyphenated "hmac" names also listed in the constructor are accepted.
    String str = name.toLowerCase();
    if (str.equals("hmacsha1")) {
      return new HmacSha1();
    }
    if (str.equals("hmacmd5")) {
      return new HmacMd5Algorithm();
    }
    if (str.equals("hmacsha256")) {
      return new Sha256Digest();
    }
    if (str.equals("hmacsha224")) {
      return new Sha224Digest2();
    }
    if (str.equals("hmacsha384")) {
      return new Sha384Digest6();
    }
    if (str.equals("hmacsha512")) {
      return new SHA512Hash();
    }
    if (str.equals("hmacripemd160")) {
      return new RipeMd160Digest();
    }

    throw new CryptoException2("Could not create keyed hash algorithm: " + "\"" + name + "\" not supported.");
  }

  @Override
  public ByteSink5 getKeyPairGenerator(String name)
      throws CryptoException2 {

    String str = name.toLowerCase();
    if (str.equals("rng")) {
      return new SecureRandomSource();
    }
    // "rc4" here returns Rc4Cipher3, while the same name in getKeyAgreement returns XorHelper2.
    if (str.equals("rc4")) {
      return new Rc4Cipher3();
    }
    throw new CryptoException2("Could not create random number generator: " + "\"" + name + "\" not supported.");
  }

  @Override
  public SymmetricAlgorithm getKeyAgreement(String name)
      throws CryptoException2 {

    // Compound names must match exactly, for example "aes-gcm" and "chacha20-poly1305". "3des" and
    // "tripledes" share one class, as do "cast5" and "cast128".
    String str = name.toLowerCase();

    if (str.equals("aes")) {
      return new AesAlgorithm2();
    }
    if ( (str.equals("3des")) ||
        (str.equals("tripledes"))) {
      return new AesCipher2();
    }
    if (str.equals("des")) {
      return new DesAlgorithm();
    }
    if (str.equals("rc2")) {
      return new Rc2Algorithm();
    }
    if ( (str.equals("cast5")) ||
        (str.equals("cast128"))) {
      return new Cast5Cipher();
    }
    if (str.equals("blowfish")) {
      return new BlowfishCipher2();
    }
    if (str.equals("twofish")) {
      return new TwofishAlgorithm();
    }
    if (str.equals("idea")) {
      return new IdeaAlgorithm();
    }
    if ( (str.equals("rc4")) ||
        (str.equals("arcfour"))) {
      return new XorHelper2();
    }

    if (str.equals("tea")) {
      return new XteaCipher2();
    }
    if ( (str.equals("xtea")) ||
        (str.equals("blocktea"))) {
      return new XteaEngine2();
    }
    if ( (str.equals("xxtea")) ||
        (str.equals("correctedblocktea"))) {
      return new XteaEngine();
    }

    if (str.equals("rijndael")) {
      return new RijndaelAlgorithm();
    }
    if (str.equals("aes-gcm")) {
      return new AesGcm();
    }
    if (str.equals("chacha20")) {
      return new AesParamsFactory();
    }
    if (str.equals("chacha20-poly1305")) {
      return new AeadCipher3();
    }

    throw new CryptoException2("Could not create symmetric algorithm: " + "\"" + name + "\" not supported.");
  }
}
