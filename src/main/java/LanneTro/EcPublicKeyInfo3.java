package LanneTro;

/**
 * Encodes a DER sequence (tag 48). It holds version 0, an algorithm identifier made of the EC key
 * OID and curveOid, and a part tagged 4. That part wraps an inner sequence of integer 1 and
 * publicPoint, also tagged 4.
 */
class EcPublicKeyInfo3 extends AbstractEncoder
{
    byte[] publicPoint;
    String curveOid;

    public EcPublicKeyInfo3() {tag = 48;}

    @Override
    public void encodeTo(DerEncoder buffer) throws SshException
    {
        // curveOid and publicPoint must be assigned before encodeTo, because the constructor
        // leaves them unset.
        DerEncoder bbAlgoId = new DerEncoder();
        bbAlgoId.markAsSequence();
        // ECC
        bbAlgoId.writeOid("1.2.840.10045.2.1");
        // Curve name
        bbAlgoId.writeOid(curveOid);

        DerEncoder bbECPoint = new DerEncoder();
        bbECPoint.markAsSequence();
        bbECPoint.writeIntegerValue(1);
        bbECPoint.writeTaggedBytes(publicPoint, 4);

        DerEncoder bbPublicKeyInfo = new DerEncoder();
        bbPublicKeyInfo.markAsSequence();
        bbPublicKeyInfo.writeIntegerValue(0);
        bbPublicKeyInfo.writeRawBytes(bbAlgoId.buildEncoded());
        bbPublicKeyInfo.writeTaggedBytes(bbECPoint.toBytes(), 4);
        buffer.writeRawBytes(bbPublicKeyInfo.buildEncoded());
    }
}
