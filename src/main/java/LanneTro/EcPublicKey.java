/*
 * Decodes a DER-encoded EC public key: it checks the algorithm identifier, takes the curve from
 * explicit parameters or a named-curve OID, decodes the public point from the bit string, then
 * calls buildKeys.
 */
package LanneTro;

class EcPublicKey extends EcKeyBase {

    public EcPublicKey(byte[] data, String type) {

        AsnCodec der = new AsnCodec(data);

        try {
            // Input that can't be trimmed to an element is reported as a wrong password, error
            // 280.
            der.trimToElement();
        } catch (Exception cause) {
            throw new EncodingException(280,
                    "Error decoding key: password was incorrect.");
        }

        AsnCodec pubKey = der.contentReader();

        String algOid = pubKey.readOidString();

        if (!"1.2.840.10045.2.1".equals(algOid)) {
            throw new EncodingException(280, "Unknown EC public key format.");
        }

        String curveOid = null;
        // Bit 0x10 set in the next tag byte means constructed explicit curve parameters; otherwise
        // a curve OID follows.
        if ((pubKey.peekByte() & 0x10) == 16) {

            curveSpec = EcPrivateKey4.parseParameters(pubKey.readContent());

            curveOid = EcEngine.curveOid(curveId(curveSpec));
        } else {
            curveOid = pubKey.readOidString();

            curveSpec = lookupCurveSpec(curveOid);
        }

        publicPoint = decodePoint(der.readBitString(), curveOid);

        buildKeys(type);
    }
}
