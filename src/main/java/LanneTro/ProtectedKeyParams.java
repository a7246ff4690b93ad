/*
 * Fills key fields from a binary blob: after a leading integer, it reads six unsigned big-endian
 * numbers in a fixed order, then passes the password to loadKeys. Any read failure becomes a
 * DriverException with code 280.
 */
package LanneTro;

import java.math.BigInteger;

class ProtectedKeyParams extends RsaKeyData
{
	public ProtectedKeyParams(byte[] blob, String password)
    {
        try {
            PacketBuffer buffer = new PacketBuffer(blob);
            // The leading integer is read only to move past it.
            buffer.readInt();
            this.publicExponent = new BigInteger(1, buffer.readBitArray());
            this.privateExponent = new BigInteger(1, buffer.readBitArray());
            this.modulus = new BigInteger(1, buffer.readBitArray());
            this.crtCoefficient = new BigInteger(1, buffer.readBitArray());
            this.primeQ = new BigInteger(1, buffer.readBitArray());
            this.primeP = new BigInteger(1, buffer.readBitArray());
        } catch (Exception ex) {
        	throw new DriverException(280, "Error decoding key: password was incorrect.");
        }

        loadKeys(password);
    }
}
