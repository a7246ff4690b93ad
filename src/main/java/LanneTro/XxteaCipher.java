/*
 * Performs XXTEA encryption and decryption in place over a whole byte array, treating it as
 * big-endian 32-bit words and using a four-word key.
 */
package LanneTro;

public class XxteaCipher extends CipherSpec3
{
	private static int readInt(byte[] buffer, int offset)
	{
		// Masking each shifted byte stops sign extension from a negative byte from setting higher
		// bits.
		return (0xff000000 & (buffer[offset] << 24)) |
					 (0x00ff0000 & (buffer[offset + 1] << 16)) |
					 (0x0000ff00 & (buffer[offset + 2] << 8)) |
					 (0x000000ff & buffer[offset + 3]);
	}

	private static void writeInt(int x, byte[] buffer, int offset)
	{
		buffer[offset] = (byte) (x >>> 24);
		buffer[offset + 1] = (byte) (x >>> 16);
		buffer[offset + 2] = (byte) (x >>> 8);
		buffer[offset + 3] = (byte) x;
	}

	/*
	 * Loads a 128-bit key from the first 16 bytes.
	 */
	static void loadKey(byte x[], int[] key)
	{
	 for(int i=0; i<4; ++i)
		key[i]=readInt(x, 4*i);
	}
	 
	/*
	 * XXTEA block encryption, in place.
	 */
	static void encrypt(byte[] x, int k[])
	{    
		// Only whole words are processed; bytes past the last multiple of four are left unchanged.
		int n=x.length>>>2;
		if (n<2)
			throw new IllegalArgumentException("XXTEA needs at least 8 bytes of data");
		// The round count falls as the block grows: 2 words give 32 rounds and 4 words give 19.
		int q=6+52/n;
		int y, z;
		int delta=0x9e3779b9, sum = 0, e;
		int p;
		int v[]=new int[n];
		for(int i=0; i<v.length; ++i)
			v[i]=readInt(x,4*i);
	 
		z=v[n-1];
		do{
			sum += delta;
			e=sum>>>2&3;
			for (p=0; p<n-1; p++) {
				y=v[p+1]; 
				// The key word is chosen by (p&3)^e, because & binds tighter than ^.
				v[p] += ((z>>>5^y<<2)+(y>>>3^z<<4))^(sum^y)+(k[p&3^e]^z); 
				z=v[p];
			}
			y=v[0]; 
			z=v[n-1] += ((z>>>5^y<<2)+(y>>>3^z<<4))^(sum^y)+(k[p&3^e]^z);
		} while (--q>0);         

		for(int i=0; i<n; ++i)
			writeInt(v[i], x, i*4);
	}

	/*
	 * XXTEA block decryption, in place.
	 */
	static void decrypt(byte[] x, int ky[])
	{
		int n=x.length>>>2;     
		int q=6+52/n;
		// sum starts at delta times q, wrapping in int arithmetic, and delta is subtracted each
		// round until sum reaches zero, replaying encrypt's sums in reverse.
		int v, z, y, sum=0x9e3779b9*q, e, p;
		int k[] = ky;
		int []ur=new int[n];
		for(int i=0;i<ur.length;++i)
			ur[i]=readInt(x,4*i);
			y=ur[0];
			do{      
				e=(sum>>>2)&3;
				for(p=n-1;p>0;--p){
					z=ur[p-1];      
					v=ur[p]-=((z>>>5^y<<2)+(y>>>3^z<<4))^(sum^y)+(k[p&3^e]^z);
					y=v;
				} 
				z=ur[n-1];
				y=ur[0]-=((z>>>5^y<<2)+(y>>>3^z<<4))^(sum^y)+(k[p&3^e]^z);
				sum-=0x9e3779b9;   
			}while(sum!=0);
		for(int i=0;i<n;++i)
			writeInt(ur[i], x, i*4);
	}
}
