/*
 * Raw RSA with PKCS #1 v1.5 style block padding over BigInteger, reading modulus and exponent as
 * unsigned big-endian bytes. encrypt builds a block of 00, a type byte, at least eight padding
 * bytes, 00 and the data, then raises it to exponent modulo modulus. decrypt reverses the
 * exponentiation, checks the block and strips the padding.
 */
package LanneTro;

import java.math.BigInteger;

public class RsaEngine {
	public static byte[] decrypt(byte[] data, byte[] modulus, byte[] exponent) throws PgpException {
		return decryptBlock(data, new BigInteger(1, modulus), new BigInteger(1, exponent));
	}

	private static byte[] decryptBlock(byte[] data, BigInteger modulus, BigInteger exponent) throws PgpException {
		// modulusLength is the modulus size in bytes rounded up, so a 1024-bit modulus gives 128.
		// The input must be below the modulus, or PgpException 220 is thrown.
		int modulusLength = (modulus.bitLength() + 7) / 8;
		BigInteger input = new BigInteger(1, data);
		if (input.compareTo(modulus) != -1) {
			throw new PgpException(220, "RSA Error: Encrypted data is greater than modulus.");
		}
		byte[] block = input.modPow(exponent, modulus).toByteArray();
		// a padded block loses its leading zero byte in toByteArray()
		if (block.length != modulusLength - 1) {
			if (block.length > modulusLength - 11) {
				String message;
				message = "RSA Error: Inadequate amount of padding in encrypted message.";
				if (block[0] > 2) {
					message = "RSA Error: cipher text may not have been created using the public key corresponding to the specified private key data.";
				}
				throw new PgpException(220, message);
			}
			return block;
		}
		if (block[0] > 2) {
			throw new PgpException(220, "RSA Error: Incorrect encryption-block formatting.");
		}
		// Scans from index 1 for the first zero. Finding it before index 9 means fewer than eight
		// padding bytes, and no zero at all means no data boundary. For a 127-byte block with the
		// zero at index 110, the result is the 16 bytes after it.
		int delimiter = 1;
		while (delimiter < block.length) {
			if (block[delimiter] == 0) {
				break;
			}
			delimiter++;
		}
		if (delimiter < 9) {
			throw new PgpException(220, "RSA Error: Inadequate amount of padding in encrypted message.");
		}
		if (delimiter == block.length) {
			throw new PgpException(220, "RSA Error: No delimiter between padding and encrypted data found.");
		}
		byte[] result = new byte[block.length - delimiter - 1];
		System.arraycopy(block, delimiter + 1, result, 0, result.length);
		return result;
	}

	public static byte[] encrypt(byte[] data, byte[] modulus, byte[] exponent, boolean fixedPadding) throws PgpException {
		return encryptBlock(data, new BigInteger(1, modulus), new BigInteger(1, exponent), fixedPadding);
	}

	private static byte[] encryptBlock(byte[] data, BigInteger modulus, BigInteger exponent, boolean fixedPadding) throws PgpException {
		int modulusLength = (modulus.bitLength() + 7) / 8;
		// Three bytes go to the leading 00, the type byte and the 00 delimiter. A 128-byte modulus
		// with 16 data bytes leaves 109 padding bytes, and fewer than 8 throws.
		int paddingLength = modulusLength - 3 - data.length;
		if (paddingLength < 8) {
			throw new PgpException(220, "Cannot apply RSA encryption: data is too long.");
		}
		byte[] block = new byte[modulusLength];
		block[0] = 0;
		// Type 1 uses 0xFF fill and type 2 uses random fill offset by 1. The padding must hold no
		// zero, because decryptBlock takes the first zero after the type byte as the end of
		// padding.
		if (fixedPadding) {
			block[1] = 1;
			for (int index = 0; index < paddingLength; index++) {
				block[2 + index] = -1;
			}
		} else {
			block[1] = 2;
			RandomSource2 random = new RandomSource2();
			for (int index = 0; index < paddingLength; index++) {
				block[2 + index] = (byte) (random.nextInt(255) + 1);
			}
		}
		block[2 + paddingLength] = 0;
		System.arraycopy(data, 0, block, 3 + paddingLength, data.length);
		byte[] output = new BigInteger(1, block).modPow(exponent, modulus).toByteArray();
		// toByteArray may add a leading sign byte or drop leading zeros, so the result is trimmed
		// or left-padded with zeros to modulusLength bytes; a longer result throws.
		if (output.length == modulusLength + 1) {
			if (output[0] == 0) {
				byte[] trimmed = new byte[output.length - 1];
				System.arraycopy(output, 1, trimmed, 0, trimmed.length);
				output = trimmed;
			}
		} else if (output.length < modulusLength) {
			byte[] padded = new byte[modulusLength];
			for (int index = 0; index < modulusLength - output.length; index++) {
				padded[index] = 0;
			}
			System.arraycopy(output, 0, padded, modulusLength - output.length, output.length);
			output = padded;
		} else if (output.length > modulusLength) {
			throw new PgpException(220, "Length mismatch!");
		}
		return output;
	}
}
