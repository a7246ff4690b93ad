/*
 * Groups integer constants under letter names for use within the package. There is a run of
 * single-byte codes, two codes above one byte and a separate run from 0 to 8. No value appears
 * twice.
 */
package GardeZa;

public class ProtocolCodes {
	static final int CODE_A = 0x8F;
	static final int CODE_B = 0xBF;
	
	static final int CODE_C = 0xC0;
	static final int CODE_D = 0xC1;
	static final int CODE_E = 0xC2;
	static final int CODE_F = 0xC3;
	static final int CODE_G = 0xC4;
	static final int CODE_H = 0xC5;
	static final int CODE_I = 0xC6;    

	static final int CODE_J = 0xC7;    
	static final int CODE_K = 0xDC;
	
	static final int CODE_L = 0xDD;
	static final int CODE_M = 0xDE;
	
	static final int CODE_N = 0xDF; 
	static final int CODE_O = 0xE4; 
	
	/**
	 * Unlike the codes above, these two values need more than one byte.
	 */
	static final int CODE_P = 0x1B0;
	static final int CODE_Q = 0x1F5;
	
	static final int CODE_R = 0xC9;
	static final int CODE_S = 0xCA; 
	static final int CODE_T = 0xCB;
	
	static final int CODE_U = 0xCC;
	 
	/**
	 * The values from here down run 0 to 8 in order, and none of them matches any code above.
	 */
	static final int CODE_V = 0;
	static final int CODE_W = 1;
	static final int CODE_X = 2;    
	static final int CODE_Y = 3;    
	static final int CODE_Z = 4;
	 
	static final int CODE_AA = 5;      
	static final int CODE_AB = 6;      
	static final int CODE_AC = 7; 

	static final int CODE_AD = 8; 
}
