/*
 * Builds RSA key data from a byte blob: after one leading int, six unsigned big integers are read
 * in a fixed order, and then buildKeys runs with the string.
 */
package GardeZa;

import java.math.BigInteger;

class PasswordProtectedKey2 extends RsaKeyData {
    public PasswordProtectedKey2(byte[] bArr, String str) {
        try {
            PacketBuffer3 reader = new PacketBuffer3(bArr);
            reader.readInt();
            this.publicExponent = new BigInteger(1, reader.readBitBytes());
            this.privateExponent = new BigInteger(1, reader.readBitBytes());
            this.modulus = new BigInteger(1, reader.readBitBytes());
            this.coefficient = new BigInteger(1, reader.readBitBytes());
            this.prime1 = new BigInteger(1, reader.readBitBytes());
            this.prime2 = new BigInteger(1, reader.readBitBytes());
        } catch (Exception e) {
            // Any failure while reading becomes error 280 with a wrong-password message; buildKeys
            // runs outside this handler.
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }
        buildKeys(str);
    }
}
