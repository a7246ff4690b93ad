/*
 * Computes an Adler-32 style checksum over byte ranges: update folds each unsigned byte into two
 * running sums modulo 65521, getValue packs them with sumB in the high bits, and getBytes writes
 * that value big-endian.
 */
package GardeZa;

public class Adler32Checksum2 implements Asn1Output
{
    int modulus = 65521;
    int sumA = 1;
    int sumB = 0;

	@Override
	public void update (byte[] buffer, int offset, int length) 
	{
        for (int i=offset; i < offset + length; i++) 
        {
            sumA = (sumA + (buffer[i] & 0xff)) % modulus;
            sumB = (sumB + sumA) % modulus;
        }
	}
	
	@Override
	public long getValue() 
	{
        return ((long) sumB << 16) + sumA;
	}
	
	@Override
	public byte[] getBytes()
	{
		long value = getValue();
		
		byte[] data = new byte[4];
		
		for (int i=0; i < 4; i++)
		{
			// Byte i takes the bits starting at 24 - 8i, so index 0 holds the most significant
			// byte.
			data[i] = (byte)((value >> ((24 - (8 * i))) & 0xff));
		}
		
		return data;
	}
}
