/*
 * Computes a running Adler-32 checksum over bytes passed to update, keeping two sums modulo 65521
 * across calls, and packs them into one value or four big-endian bytes.
 */
package GardeZa;

/**
 * An implementation of a Checksum interface that does an Adler-32 checksum.
 */
public class Adler32Checksum implements Checksummer
{
	int modulus = 65521;
	int sum1 = 1;
	int sum2 = 0;
	
	public void update(byte[] bytes, int offset, int length)
	{
		for (int i = offset; i < offset + length; i++)
		{
			sum1 = (sum1 + (bytes[i] & 0xff)) % modulus;
			sum2 = (sum2 + sum1) % modulus;      
		}
	}

	public long getChecksumValue() 
	{
		return (((long)sum2) << 16) + sum1;
	}

	public byte[] toBytes()
	{
		  long checksum = getChecksumValue();
		  byte[] bytes = new byte[4]; 

		  for (int i = 0; i < 4; i++)
		  {   
			   // Input of no bytes gives 1, bytes 00 00 00 01.
			   bytes[i] = (byte)((checksum >> (24 - (8 * i))) & 0xFF);
		  }   
		  return bytes;
	}

	public byte[] getBytes() { return toBytes(); }
}
