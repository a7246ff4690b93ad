/*
 * Decodes a key blob by skipping two leading integers, mapping a curve name to curve parameters
 * and reading the private value, then passes the password to loadKey.
 */
package LanneTro;

import java.math.BigInteger;

class EncryptedKeyParser2 extends EcKeyData2 {
    public EncryptedKeyParser2(byte[] keyData, String password) {
        PacketBuffer buffer = null;

        String curveOid;
        try {
            buffer = new PacketBuffer(keyData);
            buffer.readInt();
            buffer.readInt();
            curveOid = this.oidForCurveName(buffer.readString());
        } catch (Exception e) {
            throw new DriverException(280, "Error decoding key: password was incorrect.");
        }

        this.curveParams = this.getCurveSpec(curveOid);

        try {
            // Signum 1 keeps the value non-negative even when the first byte has its top bit set.
            this.privateValue = new BigInteger(1, buffer.readBitArray());
        } catch (Exception e) {
            throw new DriverException(280, "Error decoding key: password was incorrect.");
        }

        this.loadKey(password);
    }
}
