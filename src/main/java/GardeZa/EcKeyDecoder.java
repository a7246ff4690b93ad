/*
 * Builds an elliptic-curve key from two packet buffers, curve and public point from the first,
 * private value from the second, then imports it; any decoding error becomes code 280.
 */
package GardeZa;

import java.math.BigInteger;

class EcKeyDecoder extends EcKeyBase {

    public EcKeyDecoder(PacketBuffer2 b1, PacketBuffer2 b2, String comment) {
        try {
            String curveName = curveNameToOid(b1.readString());

            this.curveSpec = getCurveSpec(curveName);
            this.publicPoint = decodePoint(b1.readLengthPrefixed(), curveName);
            this.privateValue = new BigInteger(1, b2.readLengthPrefixed());
        } catch (Exception e) {
            throw new CodedException2(280, "Error decoding key: password was incorrect.");
        }

        importKey(comment);
    }
}
