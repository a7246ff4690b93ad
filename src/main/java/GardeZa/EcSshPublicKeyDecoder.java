package GardeZa;

/**
 * ECDSA public key of an SSH public key blob: the curve name and then the encoded point, read
 * after the "ecdsa-sha2-" name.
 */
class EcSshPublicKeyDecoder extends EcKeyBase {

    public EcSshPublicKeyDecoder(PacketBuffer2 packet, String password) {
        String oid;
        try {
            oid = curveNameToOid(packet.readString());
        } catch (Exception ex) {
            // Any read failure is reported as a wrong password.
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }
        curveSpec = getCurveSpec(oid);
        try {
            publicPoint = decodePoint(packet.readLengthPrefixed(), oid);
        } catch (Exception ex) {
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }
        importKey(password);
    }
}
