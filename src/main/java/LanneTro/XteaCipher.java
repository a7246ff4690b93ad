/*
 * Runs XTEA-style rounds in place over an 8-byte block, read as two big-endian ints, with two
 * round variants selected by mode. loadKey must first fill a four-int key from 16 key bytes.
 */
package LanneTro;

public class XteaCipher extends CipherSpec {
	
	private static int readInt(byte[] data,int offset){
		// Each byte is shifted into place and masked so sign extension from one byte cannot spill
		// into the others; bytes 80 00 00 01 give 0x80000001.
		return (data[offset]<<24)&(~0xffffff) | (data[offset+1]<<16)&0xff0000
			 | (data[offset+2]<< 8)&  0xff00  | (data[offset+3]& 0xff);
	}
	
	private static void writeInt(int i,byte[] data,int offset){
		data[offset  ]=(byte)(i>>>24);
		data[offset+1]=(byte)(i>>>16);
		data[offset+2]=(byte)(i>>>8);
		data[offset+3]=(byte)i;
	}
	
	
	  static void loadKey(byte[] kb, int[] k) {
	    for (int i = 0; i < 4; i++) k[i] = readInt(kb,4*i);
	}

	  // mode 0 groups the shift terms differently from the standard XTEA round
	  static void encipher(byte[] b, int[] k, int number_rounds, int mode) {
	    // Because + binds tighter than ^, each step XORs with sum plus a key word chosen by sum's
	    // low two bits, then by bits 11 and 12.
	    int n = number_rounds, z = readInt(b,0), y = readInt(b,4), delta = 0x9e3779b9, sum = 0;
		if(mode==0){
		    while (n-- > 0) {
		        z += (y << 4) ^ ((y >>> 5) + y) ^ sum + k[sum & 3];
	    	    sum += delta;
	        	y += (z << 4) ^ ((z >>> 5) + z) ^ sum + k[(sum >>> 11) & 3]; 
		     }
		} else {
		    while (n-- > 0) {
		        z += (((y << 4) ^ (y >>> 5)) + y) ^ sum + k[sum & 3];
	    	    sum += delta;
	        	y += (((z << 4) ^ (z >>> 5)) + z) ^ sum + k[(sum >>> 11) & 3]; 
		     }			
			
		}
	    writeInt(z, b, 0); writeInt(y, b, 4);			
	}

	  static void decipher(byte[] b, int[] k, int number_rounds, int mode) {
	    int n = number_rounds, z = readInt(b,0), y = readInt(b,4), delta = 0x9e3779b9, sum;
	    // 0xc6ef3720 equals delta times 32 kept to 32 bits, so both branches start from the sum
	    // encipher ends with; the steps then run in reverse.
	    sum = number_rounds==32 ? 0xc6ef3720 : delta * number_rounds;
		if(mode==0){

		   	while (n-- > 0) {
			    y -= (z << 4) ^ ((z >>> 5) + z) ^ sum + k[(sum >>> 11) & 3];
		        sum -= delta;
		    	z -= (y << 4) ^ ((y >>> 5) + y) ^ sum + k[sum & 3];

		     }
		} else {

		   	while (n-- > 0) {
			    // Because + binds before ^, this parses the same as the mode 1 round in encipher,
			    // so it undoes that step.
			    y -= ((z << 4) ^ (z >>> 5)) + z ^ sum + k[(sum >>> 11) & 3];
		        sum -= delta;
		    	z -= ((y << 4) ^ (y >>> 5)) + y ^ sum + k[sum & 3];

		     }
			
		}
	    writeInt(z, b, 0); writeInt(y, b, 4);								
	}

}
