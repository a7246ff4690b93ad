package LanneTro;

/**
 * ECDSA public key of an SSH2 public key blob: the curve name and then the encoded point, read
 * after the "ecdsa-sha2-" name.
 */
class EcKeyWriter extends EcKeyBase
{
  public EcKeyWriter(ByteBuffer2 buf, String keyPassword)
  {
    try
    {
      String curveOid = curveNameToOid(buf.readString());
      curveSpec = lookupCurveSpec(curveOid);
      publicPoint = decodePoint(buf.readBytes(), curveOid);
    }
    catch (Exception ex)
    {
      throw new SshException(280, "Error decoding key: password was incorrect.");
    }
    buildKeys(keyPassword);
  }
}
