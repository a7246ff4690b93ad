package GardeZa;

import java.math.BigInteger;

/**
 * EC private key with encryption support.
 */
class EncryptedPrivateKey extends EcKeyBase
 {
  /**
   * Creates the private key from decoded key data.
   *
   * @param keyData the key data
   * @param keyText the text passed on to importKey
   */
  public EncryptedPrivateKey(byte[] keyData, String keyText)
   {
    // Declared outside the try so the buffer, positioned after the curve name, can be read again
    // below.
    PacketBuffer3 buffer = null;
    String curveName = null;

     try
      {
       buffer = new PacketBuffer3(keyData);
       // The two leading ints are read and discarded only to move past them.
       buffer.readInt();
       buffer.readInt();
       curveName = curveNameToOid(buffer.readString());
      }
     catch (Exception decodeException)
      {
       // Any failure while decoding the header is reported as a wrong password, with code 280.
       throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
      }

     curveSpec = getCurveSpec(curveName);

     try
      {
       // Signum 1 makes the value non-negative whatever its leading bit.
       privateValue = new BigInteger(1, buffer.readBitBytes());
      }
     catch (Exception valueException)
      {
       throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
      }

    // Called last, once curveSpec and privateValue are set.
    importKey(keyText);
   }
 }
