/*
 * Raw RSA block encryption and decryption with PKCS #1 v1.5 style padding, using BigInteger.modPow
 * for the arithmetic. Encryption builds a block the size of the modulus laid out as 00, type,
 * fill, 00, data, then exponentiates it and pads the result to the modulus length. Decryption
 * exponentiates, checks the type byte and the fill, and strips everything through the first zero
 * delimiter. Errors raise CodedException2 with code 220.
 */
package GardeZa;

import java.math.BigInteger;

public class ArrayUtils2 {
    /**
     * Despite the parameter names, the three arrays are taken as ciphertext, modulus and exponent,
     * which is how rsaDecrypt calls it.
     */
    public static byte[] decryptBlock(byte[] key, byte[] data, byte[] modulus) throws CodedException2 {
        return decryptBigInt(key, new BigInteger(1, data), new BigInteger(1, modulus));
    }

    /**
     * Decrypts with the private exponent and the modulus, given in that order.
     */
    public static byte[] rsaDecrypt(byte[] data, byte[] exponent, byte[] modulus) throws CodedException2 {
        return decryptBlock(data, modulus, exponent);
    }

    private static byte[] decryptBigInt(byte[] data, BigInteger key, BigInteger modulus) throws CodedException2 {
        int useLen = (key.bitLength() + 7) / 8;
        BigInteger value = new BigInteger(1, data);
        if (value.compareTo(key) != -1) {
            throw new CodedException2(220, "RSA Error: Encrypted data is greater than modulus.");
        }
        // toByteArray drops the leading zero byte, so a well-formed block comes back one byte
        // shorter than the modulus and starts at the type byte.
        byte[] dest = value.modPow(modulus, key).toByteArray();
        if (dest.length == useLen - 1) {
            if (dest[0] > 2) {
                throw new CodedException2(220, "RSA Error: Incorrect encryption-block formatting.");
            }
            int marker = 1;
            while (marker < dest.length && dest[marker] != 0) {
                marker++;
            }
            // With a 128-byte modulus, a 127-byte result of 02, eight or more nonzero bytes, 00
            // and then the message passes. A delimiter before index 9 means there were fewer than
            // eight fill bytes.
            if (marker < 9) {
                throw new CodedException2(220, "RSA Error: Inadequate amount of padding in encrypted message.");
            }
            if (marker == dest.length) {
                throw new CodedException2(220, "RSA Error: No delimiter between padding and encrypted data found.");
            }
            byte[] newDest = new byte[(dest.length - marker) - 1];
            System.arraycopy(dest, marker + 1, newDest, 0, newDest.length);
            return newDest;
        }
        // A result of any other length is returned unchanged only when it is at least 11 bytes
        // shorter than the modulus.
        if (dest.length <= useLen - 11) {
            return dest;
        }
        String err = "RSA Error: Inadequate amount of padding in encrypted message.";
        if (dest[0] > 2) {
            err = "RSA Error: cipher text may not have been created using the public key corresponding to the specified private key data.";
        }
        throw new CodedException2(220, err);
    }

    public static byte[] encryptBlock(byte[] data, byte[] modulus, byte[] type2Block, boolean type1) throws CodedException2 {
        return encryptBigInt(data, new BigInteger(1, modulus), new BigInteger(1, type2Block), type1);
    }

    public static byte[] signRaw(byte[] data, byte[] modulus, byte[] exponent, boolean type1) throws CodedException2 { return encryptBlock(data, modulus, exponent, type1); }

    private static byte[] encryptBigInt(byte[] data, BigInteger modulus, BigInteger type2Block, boolean type1) throws CodedException2 {
        int size = (modulus.bitLength() + 7) / 8;
        // The three fixed bytes leave padLen for fill and data. With at least eight fill bytes
        // required, data may be at most size minus 11 bytes.
        int padLen = size - 3;
        byte[] paddedData = new byte[size];
        paddedData[0] = 0;
        if (padLen - data.length >= 8) {
            if (type1) {
                paddedData[1] = 1;
                for (int i = 0; i < padLen - data.length; i++) {
                    paddedData[2 + i] = -1;
                }
            } else {
                paddedData[1] = 2;
                SecureRandomWrapper rnd = new SecureRandomWrapper();
                for (int i = 0; i < padLen - data.length; i++) {
                    paddedData[2 + i] = (byte) (1 + rnd.nextInt(255));
                }
            }
            // Example: size 128 and 20 data bytes put the fill at indices 2 to 106, the delimiter
            // at 107 and the data at 108 to 127.
            paddedData[2 + (padLen - data.length)] = 0;
            System.arraycopy(data, 0, paddedData, 3 + (padLen - data.length), data.length);
            byte[] ret = new BigInteger(1, paddedData).modPow(type2Block, modulus).toByteArray();
            // toByteArray can add a sign byte to the modPow result or drop its leading zeros, and
            // both cases are brought back to size bytes here.
            if (ret.length == size + 1) {
                if (ret[0] == 0) {
                    byte[] tmp = new byte[ret.length - 1];
                    System.arraycopy(ret, 1, tmp, 0, tmp.length);
                    ret = tmp;
                }
            } else if (ret.length < size) {
                byte[] temp = new byte[size];
                for (int i = 0; i < size - ret.length; i++) {
                    temp[i] = 0;
                }
                System.arraycopy(ret, 0, temp, size - ret.length, ret.length);
                ret = temp;
            } else if (ret.length > size) {
                throw new CodedException2(220, "Length mismatch!");
            }
            return ret;
        }
        throw new CodedException2(220, "Cannot apply RSA encryption: data is too long.");
    }
}
