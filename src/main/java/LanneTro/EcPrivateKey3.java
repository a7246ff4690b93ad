/*
 * Builds EC key data from a DER blob. It checks that the algorithm identifier holds the
 * id-ecPublicKey OID, resolves the curve from explicit parameters or a named OID, decodes the
 * public point from the following bit string, and then calls generateKeys.
 */
package LanneTro;

class EcPrivateKey3
        extends EccKeyData {
    public EcPrivateKey3(byte[] keyBlob, String providerName) {
        FieldWriter b = new FieldWriter(keyBlob);

        try {
            b.truncateToElement();
        } catch (Exception ex) {
            // Any failure to enter the outer element becomes service error 280, whatever the
            // cause.
            throw new ServiceException(280, "Error decoding key: password was incorrect.");
        }

        FieldWriter algorithm = b.nextChild();

        if (!"1.2.840.10045.2.1".equals(algorithm.readOidString())) {
            throw new ServiceException(280, "Unknown EC public key format.");
        }

        String curveOid = null;

        // explicit curve parameters are a constructed element, otherwise a named curve OID follows
        if ((algorithm.peekByte() & 0x10) == 16) {
            // Explicit parameters are matched back to a known curve index, so curveOid is still
            // set for decodePoint.
            curveSpec = EcPrivateKey.decodeParameterSpec(algorithm.readValue());
            curveOid = EccEngine.namedCurveOid(
                    getCurveIndex(curveSpec));
        } else {
            curveOid = algorithm.readOidString();
            curveSpec = getNamedCurveSpec(curveOid);
        }

        this.publicPoint = decodePoint(b.readBitString(), curveOid);

        generateKeys(providerName);
    }
}
