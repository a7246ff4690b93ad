/*
 * Reads DSA parameters p, q and g and the private value x from BER data with BerCodec, then passes
 * the password to init. The data may be a plain structure or one whose tag has bit 0x10 set; in
 * that case an identifier precedes the inner contents. Every decoding failure is reported as
 * ApiException 280.
 */
package GardeZa;

import java.math.BigInteger;

/**
 * Decodes a DSA private key from DER-encoded data.
 */
class DsaKeyDecoder2 extends DsaKeyBase {

  DsaKeyDecoder2(byte[] data, String password) {
    try {
      byte[] op0 = null;
      byte[] op1 = null;

      BerCodec encoderenc = new BerCodec(data);

      BerCodec pkc8 = encoderenc;
      try {
        pkc8.trimToLength();
        op0 = pkc8.readContents();
      } catch (Exception ex) {
        throw new ApiException(280, "Error decoding key: password was incorrect.");
      }

      if ((pkc8.getTag() & 0x10) == 0x10) {
        // nested structure: skip the identifier, then read the inner contents
        BerCodec pkc5 = new BerCodec(op0);
        pkc5.readOid();

        pkc8 = new BerCodec(pkc5.readContents());
        op0 = pkc8.readContents();
      }

      // The tag test only checks that these bits are set, so any tag containing them is accepted,
      // not just an exact match.
      if ((pkc8.getTag() & 0x02) != 0x02) {
        throw new ApiException(280, "Unknown ASN.1 format for DSA key.");
      }

      p = new BigInteger(1, op0);
      q = new BigInteger(1, pkc8.readContents());
      g = new BigInteger(1, pkc8.readContents());

      op1 = encoderenc.readContents();

      // When both low tag bits are set, the value is unwrapped one more level before x is read
      // from the inner element.
      if ((encoderenc.getTag() & 0x03) == 0x03) {
        // skip the leading byte of the wrapped value
        byte zeroByte = op1[0];
        encoderenc = new BerCodec(ByteUtils.subArray(op1, 1, op1.length - 1));
        op1 = encoderenc.readContents();
      }

      if ((encoderenc.getTag() & 0x02) != 0x02) {
        throw new ApiException(280, "Unknown ASN.1 format for DSA key.");
      }

      x = new BigInteger(1, op1);
    } catch (Exception ex) {
      // This also replaces the format errors thrown above, so callers always see the same code 280
      // message.
      throw new ApiException(280, "Error decoding key: password was incorrect.");
    }

    // init runs only after all four values have been decoded without error.
    init(password);
  }
}
