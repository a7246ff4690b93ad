package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * EC/DSA private key decoder.
 */
class EcPrivateKeyDecoder extends EcKeyData2 {
  /** Default ctor. */
  protected EcPrivateKeyDecoder() {
  }

  /**
   * Ctor.
   * @param keyBytes The key bytes.
   * @param domain The crypto domain.
   */
  public EcPrivateKeyDecoder(byte[] keyBytes, String domain) {
    // Decodes immediately, with no algorithm hint, so the curve must come from the key's own
    // parameters.
    decodeKey(keyBytes, domain, null);
  }

  /**
   * Parse EC Parameter specification.
   * @param derBytes The DER serialization of EC params.
   * @return An EC parameter block.
   */
  protected static ECParameterSpec parseEcParameters(byte[] derBytes) {
    ECParameterSpec result;

    // Reads the explicit ECParameters sequence: version, fieldID, curve, base point, order, then
    // an optional cofactor.
    BerCodec ecParams = new BerCodec(derBytes);
    ecParams.readInt();  // skip version

    // The fieldID sequence holds the field type OID followed by the prime p. Only a prime field is
    // built here.
    BerCodec fieldId = new BerCodec(ecParams.readBytes());
    fieldId.readOid();  // skip field type oid
    // Signum 1 keeps a leading 0x80+ byte from making p negative. The same applies to a, b, n and
    // the point coordinates.
    BigInteger p = new BigInteger(1, fieldId.readBytes());
    ECFieldFp field = new ECFieldFp(p);

    BerCodec curveSeq = new BerCodec(ecParams.readBytes());
    BigInteger a = new BigInteger(1, curveSeq.readBytes());
    BigInteger b = new BigInteger(1, curveSeq.readBytes());
    byte[] seed = null;
    // The seed BIT STRING is optional, so it is read only when bytes remain in the curve sequence.
    if (!curveSeq.atEnd())
      seed = curveSeq.readBitString();
    EllipticCurve curve = new EllipticCurve(field, a, b, seed);

    byte[] genBytes = ecParams.readBytes();
    // The generator is an octet string of one prefix byte plus X and Y of equal length. For
    // example, 65 bytes give (65 - 1) / 2 = 32 bytes per coordinate.
    int sz = (genBytes.length - 1) / 2;
    byte[] wx = new byte[sz];
    byte[] wy = new byte[sz];
    Executor2.decodePoint(genBytes, wx, wy);
    ECPoint g = new ECPoint(new BigInteger(1, wx), new BigInteger(1, wy));

    BigInteger n = new BigInteger(1, ecParams.readBytes());
    // The cofactor is optional and defaults to 1 when absent.
    int h = 1;
    if (!ecParams.atEnd())
      h = ecParams.readInt();

    result = new ECParameterSpec(curve, g, n, h);
    return result;
  }

  /**
   * Import key data.
   * @param keyBytes The key bytes.
   * @param domain The encryption domain.
   * @param alg The algorithm.
   */
  protected void decodeKey(byte[] keyBytes, String domain, String alg) {
    // Reads an EC private key sequence: version, private octets, then an optional [0] parameters
    // element and an optional [1] public key element.
    final BerCodec prvKey = new BerCodec(keyBytes);
    // holds the optional tagged elements in turn: [0] parameters, then [1] public key
    byte[] param = null;

    // Seq
    try {
      // A failure in the first elements is reported as a wrong password, because a bad decryption
      // shows up as unreadable DER.
      prvKey.trimToContent();
      prvKey.readInt();
    }
    catch (Exception e) {
      throw new DriverException(280, "Error decoding key: password was incorrect.");
    }

    try {
      privateValue = new BigInteger(1, prvKey.readBytes());
    }
    catch (Exception e) {
      throw new DriverException(280, "Error decoding key: password was incorrect.");
    }
    // The next element, if any, is held in param. The tag checks below decide whether it is [0] or
    // [1].
    if (!prvKey.atEnd())
      param = prvKey.readBytes();

    if (param != null) {
      // 0x20 marks a constructed tag, and a low nibble of 0 means the context tag [0] (curve
      // parameters).
      if ((prvKey.getTagByte() & 0x20) == 32 && (prvKey.getTagByte() & 0xf) == 0) {
        BerCodec explicitEc = new BerCodec(param);
        // A SEQUENCE tag means explicit curve parameters, which are mapped back to a named OID.
        // Otherwise the element is a named-curve OID.
        if ((explicitEc.peekByte() & 0x10) == 16) {
          curveParams = parseEcParameters(explicitEc.readBytes());
          alg = Executor2.oidFromCurveType(EcKeyData2.curveIdOf(curveParams));
        }
        else {
          alg = explicitEc.readOidString();
          curveParams = getCurveSpec(alg);
        }
        // After [0] has been consumed, the [1] public key may follow. If it does not, param still
        // holds the [0] bytes and the tag check below rejects them.
        if (!prvKey.atEnd())
          param = prvKey.readBytes();
      }
    }
    if (param != null) {
      // Context tag [1] holds the public point as a BIT STRING. It is decoded against the
      // algorithm found above, or null if there was no [0].
      if ((prvKey.getTagByte() & 0x20) == 32 && (prvKey.getTagByte() & 0xf) == 1) {
        BerCodec pbCodec = new BerCodec(param);
        publicPoint = decodePoint(pbCodec.readBitString(), alg);
      }
    }

    // Runs only after privateValue, curveParams and publicPoint have been filled in.
    loadKey(domain);
  }
}
