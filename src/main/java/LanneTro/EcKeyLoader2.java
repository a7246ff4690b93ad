/*
 * Parses a DER-encoded EC public key, checks the EC public key algorithm identifier, reads the
 * curve either from explicit parameters or from a named-curve OID, decodes the public point for
 * that curve, then imports the key with the given password.
 */
package LanneTro;

class EcKeyLoader2 extends Command {

    public EcKeyLoader2(byte[] key, String keyPassword) {
        DerEncoder in = new DerEncoder(key);
        try {
            in.truncateToContent();
        } catch (Exception e) {
            // A failure to reduce the input to its content is reported as a wrong password.
            throw new Asn1Exception(280, "Error decoding key: password was incorrect.");
        }

        DerEncoder keyReader = in.readSequence();
        if (!"1.2.840.10045.2.1".equals(keyReader.readOidString())) {
            throw new Asn1Exception(280, "Unknown EC public key format.");
        }

        String curveOid = null;
        // A SEQUENCE tag has bit 0x10 set and an OID tag does not, so this peek tells explicit
        // curve parameters apart from a named curve.
        int oidAlgId = keyReader.peekByte();
        boolean matches = (oidAlgId & 0x10) == 16;

        // Explicit curve parameters or a named curve OID
        if (matches) {
            byte[] paramBytes = keyReader.readContent();
            curveSpec = EcSecretKeyDecoder.parseEcParameters(paramBytes);
            curveOid = Command.indexToOid(Command.curveId(curveSpec));
        } else {
            curveOid = keyReader.readOidString();
            curveSpec = getCurveSpec(curveOid);
        }

        byte[] pointBytes = in.readBitString();

        publicPoint = decodePoint(pointBytes, curveOid);

        importKey(keyPassword);
    }
}
