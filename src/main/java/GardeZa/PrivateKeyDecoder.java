package GardeZa;

import java.math.BigInteger;

class PrivateKeyDecoder extends EcKeyBase2 {
    public PrivateKeyDecoder(byte[] key, String password) {
        ByteStream stream;
        String curve;

        try {
            // Extract the curve name; a failure here means the password was
            // incorrect.
            stream = new ByteStream(key);
            // The curve name is the third element. Any failure up to here is reported as a wrong
            // password, code 280.
            stream.skipElement();
            stream.skipElement();
            curve = stream.readString();
            curve = curveNameToOid(curve);
        }
        catch (Exception ex) {
            throw new ProtocolException(
                280,
                "Error decoding key: password was incorrect.");
        }

        // This call sits outside the try, so curve lookup errors are not reported as a wrong
        // password.
        curveParams = getCurveSpec(curve);

        // Extract the ECC scalar of the key.
        try {
            // Signum 1 reads the bytes as an unsigned magnitude, so a set high bit never makes the
            // scalar negative.
            privateValue = new BigInteger(1, stream.readBytes());
        }
        catch (Exception ex) {
            throw new ProtocolException(
                280,
                "Error decoding key: password was incorrect.");
        }

        // Use the password we were given.
        loadKeyData(password);
    }
}
