package GardeZa;

/**
 * Block cipher on ModeEngine that expands the key once during construction. In modes 3 and 4 each
 * block goes through CipherCore.transformChained, and in every other mode it goes through
 * CipherCore.transform.
 */
class KeyScheduleCipher extends ModeEngine 
{

	private int[] keyWords;

	KeyScheduleCipher(byte[] key,byte[] iv,int paddingMode, int mode)
	{
		super(iv,8,8,paddingMode,mode);
		
		if(this.mode != 4 && this.mode != 3)  
			keyWords = CipherCore.expandKey(key);
		else
			keyWords = CipherCore.expandKey(key);
		finalised = true;
		closed = true;
	}
	
	

	@Override
	protected void processBlock() throws Exception
	{
		if(mode != 4 && mode != 3)  
			CipherCore.transform(inputBuffer,keyWords);
		else
			CipherCore.transformChained(inputBuffer,keyWords);
	}
	
	
	
}
