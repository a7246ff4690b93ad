package GardeZa;

import java.math.BigInteger;

class PasswordProtectedKey2 extends PasswordKeyBase {
    public PasswordProtectedKey2(byte[] bArr, String str) {
        try {
            KeyDataReader reader = new KeyDataReader(bArr);
            // The leading integer is read only to step past it.
            reader.readInt();
            this.publicExponent = new BigInteger(1, reader.readBitBytes());
            this.privateExponent = new BigInteger(1, reader.readBitBytes());
            this.modulus = new BigInteger(1, reader.readBitBytes());
            this.crtCoefficient = new BigInteger(1, reader.readBitBytes());
            this.primeP = new BigInteger(1, reader.readBitBytes());
            this.primeQ = new BigInteger(1, reader.readBitBytes());
        } catch (Exception e) {
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }
        // The label is set only after every key part decoded.
        setLabel(str);
    }
}
