/*
 * Adapts OperationKind's block routines to CipherBlockMode. The constructor expands the key once
 * into a four-int schedule and sets both the key and IV flags. processBlock then transforms the
 * current block using the stored rounds and mode.
 */
package GardeZa;

/**
 * Handles symmetric encryption.
 */

class BlockCipherFilter
    extends CipherBlockMode
{
    private int key[] = new int[4];
    private int rounds = 32;
    private int mode = 0;
	
    BlockCipherFilter(byte mKey[], byte mIV[], int mEnc, int mBlocks, int mRounds, int mMode)
    {
        super (mIV, 8, 8, mEnc, mBlocks);
        OperationKind.expandKey(mKey, key);
        rounds = mRounds;
        mode = mMode;
        hasKey = true;
        hasIv = true;
    }

    @Override
    protected void processBlock()
        throws Exception 
    {
        // transforms 4 and 3 encrypt, all others decrypt
        if (transform==4 || transform==3)
            OperationKind.encrypt(block, key, rounds, mode);
        else
            OperationKind.decrypt(block, key, rounds, mode);
    }
}
