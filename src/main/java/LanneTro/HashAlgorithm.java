/*
 * Base for digest algorithms that can also act as a pass-through block transform. getInstance
 * chooses a subclass by a case-insensitive name and throws ProcessingException for a null, empty
 * or unrecognised name. Subclasses supply reset, update and computeDigest. The one-shot methods
 * call reset, then update, then computeDigest, store the result in digest and return a copy of it.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

abstract class HashAlgorithm implements BlockTransform {


	protected int position = 0;
	/**
	 * Last computed digest; empty until process or one of the digest methods finishes one.
	 */
	protected byte[] digest = new byte[0];
	protected int bufferSize = 0;


	public static HashAlgorithm getInstance(String hashAlgorithm)
		throws ProcessingException {

		// Does the caller want a particular type?
		if(!StringUtil3.isNullOrEmpty(hashAlgorithm)) {
			// Upper-casing lets "sha256" and "Sha-256" reach the same branch as "SHA256".
			hashAlgorithm = hashAlgorithm.toUpperCase();
			if(hashAlgorithm.equals("SHA1"))
				return new Sha1Digest3();
			else if(hashAlgorithm.equals("MD5"))
				return new Md5Digest4();
			else if(hashAlgorithm.equals("SHA-256") || hashAlgorithm.equals("SHA256"))
                return new Sha256Digest2();
            else if(hashAlgorithm.equals("SHA-384") || hashAlgorithm.equals("SHA384"))
                return new Sha512Digest3();
            else if(hashAlgorithm.equals("SHA-512") || hashAlgorithm.equals("SHA512"))
                return new Sha512Base();
		}

		// No algorithm given, or not one of the supported ones.
		throw new ProcessingException("Hash algorithm " + hashAlgorithm +
			" is not supported.");
	}


	public int getInputSize() {
		return 0;
	}

	public int getOutputSize() {
		return 0;
	}

	public int getPosition() {
		return position;
	}

	public byte[] getDigest() {
		// Returns the stored array itself rather than a copy.
		return digest;
	}

	public int processInto(byte[] input, int offset, int length, byte[] output, int outOffset)
		throws ProcessingException {
		// Feed the input into the digest and pass it through unchanged.
		update(input, offset, length);
		// No digest is computed here, so getDigest keeps its earlier value until process or a
		// digest method finishes one.
		System.arraycopy(input, offset, output, outOffset, length);
		return length;
	}

	public byte[] process(byte[] input, int offset, int length)
		throws ProcessingException {
		// Update and compute the digest, then pass the input through.
		update(input, offset, length);
		// process calls no reset before update, unlike resetAndDigest and digestStream.
		digest = computeDigest();
		byte[] output = new byte[length];
		System.arraycopy(input, offset, output, 0, length);
		return output;
	}


	public abstract void reset()
		throws ProcessingException;

	public byte[] digest(byte[] message)
		throws ProcessingException {
		return resetAndDigest(message, 0, message.length);
	}

	public byte[] resetAndDigest(byte[] message, int offset, int length)
		throws ProcessingException {
		reset();
		update(message, offset, length);
		digest = computeDigest();
		return digest.clone();
	}

	public byte[] digestStream(InputStream stream)
		throws ProcessingException, IOException {
		reset();
		// Read the stream in chunks and feed each one into the digest.
		byte[] data = new byte[32768]; int length = 0;
		// Reads up to 32768 bytes per call, and the loop ends on the first read that returns 0 or
		// -1.
		while((length = stream.read(data, 0, data.length)) > 0)
			update(data, 0, length);
		digest = computeDigest();
		return digest.clone();
	}

	protected abstract void update(byte[] message, int offset, int length)
		throws ProcessingException;

	protected abstract byte[] computeDigest()
		throws ProcessingException;

}
