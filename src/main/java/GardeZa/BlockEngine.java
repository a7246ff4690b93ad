/*
 * Wraps CipherKeyExpander as a block-mode engine. The constructor expands the key into a 16-word
 * schedule and a 16-byte block and keeps the returned round count, which processBlock passes with
 * every block it transforms.
 */
package GardeZa;

class BlockEngine extends CipherBlockMode
{
	private int [ ] words = new int [ 16 ] ;

	private byte [ ] block = new byte [ 16 ] ;

	private int rounds = 16 ;

	BlockEngine(byte [ ] key , byte [ ] iv , int direction , int sizeInBits)
	{
		super( iv , 8 , 8 , direction , sizeInBits ) ;

		rounds = CipherKeyExpander.expandKey( key , words , block ) ;

		canReuseTransform = true ;

		canTransformMultipleBlocks = true ;
	}

	@Override
	protected void processBlock() throws Exception
	{
		// Modes 3 and 4 always call encryptBlock, whatever direction was given to the constructor;
		// every other mode calls cryptBlock.
		if ( ( cipherMode == 4 ) || ( cipherMode == 3 ) )
		  {
			CipherKeyExpander.encryptBlock( data , words , block , rounds ) ;
		  }
		else
		  {
			CipherKeyExpander.cryptBlock( data , words , block , rounds ) ;
		  }
	}
}
