/*
 * Base for message digests that also act as pass-through transforms. getInstance maps an
 * upper-cased algorithm name to a concrete digest, and getDefault asks for SHA1. Subclasses
 * implement initialize, update and finish. digest and digestStream run those three in order, keep
 * the result in digestValue and return a copy. transformBlock feeds bytes into the running hash
 * and copies them unchanged to the output, while processBytes also finishes the hash into
 * digestValue.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

public abstract class Digest2 implements BlockTransform2
{

    public static final String ALG_SHA224 = "SHA224";

    public static final String ALG_SHA256 = "SHA256";

    public static final String ALG_SHA384 = "SHA384";

    public static final String ALG_SHA512 = "SHA512";

    public static final String ALG_SHA1 = "SHA1";

    public static final String ALG_MD5 = "MD5";

    protected int count = 0;

    /**
     * Stays empty until the first finish call stores a result.
     */
    protected byte[] digestValue = new byte[0];

    protected int bufferLength = 0;

    public static Digest2 getDefault() throws ValidationException
    {
        return getInstance("SHA1");
    }

    public static Digest2 getInstance(String algorithm) throws ValidationException
    {
        // A name for which isNullOrEmpty holds falls through to the exception, as does any
        // unmatched name. The SHA-2 sizes accept a hyphen, but SHA1 accepts only the form without
        // one.
        if (!ByteUtil.isNullOrEmpty(algorithm))
        {

            algorithm = algorithm.toUpperCase();

            if (algorithm.equals("SHA1"))
            {
                return new Sha1Digest3();
            }

            if (algorithm.equals("MD5"))
            {
                return new Md5Digest();
            }

            if (algorithm.equals("SHA-256") || algorithm.equals("SHA256"))
            {
                return new Collation();
            }

            if (algorithm.equals("SHA-384") || algorithm.equals("SHA384"))
            {
                return new Sha384Digest();
            }

            if (algorithm.equals("SHA-512") || algorithm.equals("SHA512"))
            {
                return new LongWordDigest();
            }
        }

        throw new ValidationException("Hash algorithm " + algorithm + " is not supported.");
    }

    @Override
	public boolean isFinalised()
    {
        return true;
    }

    @Override
	public boolean isClosed()
    {
        return true;
    }

    @Override
	public int getBlockSize()
    {
        return 0;
    }

    @Override
	public int getOutputSize()
    {
        return 0;
    }

    public int getCount()
    {
        return count;
    }

    public byte[] getDigestValue()
    {
        return digestValue;
    }

    @Override
	public int transformBlock(byte[] inputBuffer, int offset, int length, byte[] outputBuffer, int outputOffset) throws ValidationException
    {

        update(inputBuffer, offset, length);
        System.arraycopy(inputBuffer, offset, outputBuffer, outputOffset, length);
        return length;
    }

    @Override
	public byte[] processBytes(byte[] inputBuffer, int offset, int length) throws ValidationException
    {

        update(inputBuffer, offset, length);
        // processBytes does not call initialize, so it finishes whatever state earlier update or
        // transformBlock calls left.
        digestValue = finish();

        byte[] passthroughCopy = new byte[length];
        System.arraycopy(inputBuffer, offset, passthroughCopy, 0, length);

        return passthroughCopy;
    }

    protected abstract void update(byte[] data, int offset, int length) throws ValidationException;

    protected abstract byte[] finish() throws ValidationException;

    public abstract void initialize() throws ValidationException;

    public byte[] digest(byte[] data) throws ValidationException
    {
        return digest(data, 0, data.length);
    }

    public byte[] digest(byte[] data, int offset, int length) throws ValidationException
    {
        initialize();
        update(data, offset, length);
        digestValue = finish();
        // Returns a clone so callers cannot change the stored digestValue.
        return (byte[]) (byte[]) digestValue.clone();
    }

    public byte[] digestStream(InputStream input) throws ValidationException, IOException
    {
        initialize();

        byte[] buffer = new byte[32768];
        int bytesRead = 0;

        // Stops at the first read returning 0 or -1; each chunk of up to 32768 bytes is hashed as
        // it arrives.
        while ((bytesRead = input.read(buffer, 0, buffer.length)) > 0)
        {
            update(buffer, 0, bytesRead);
        }

        digestValue = finish();
        return (byte[]) (byte[]) digestValue.clone();
    }
}
