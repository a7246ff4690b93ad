/*
 * Decrypts data block by block using KeySchedule2. The constructor expands the key into a table
 * for the given block size. processBlock then hands the inherited buffer, that table and the
 * length returned by expandKey to decryptBlock.
 */
package GardeZa;

class BlockDecoder2
    extends CipherStreamBase
{
    private int[]   table = new int[120];
    private int     blockSize = KeySchedule2.DEFAULT_BLOCK_SIZE,
                    outLength = 10;

    BlockDecoder2(byte[] keyData, byte[] inputBuffer,
        int offsetIn, int inputDataLen, int blockSize)
    {
        super(inputBuffer, blockSize, blockSize, offsetIn, inputDataLen);

        int[] tableL2 = new int[120];

        this.blockSize = blockSize;
        // The value returned by expandKey becomes outLength, which every later decryptBlock call
        // receives.
        this.outLength = KeySchedule2.expandKey(keyData, blockSize,
            table, tableL2);
        initialized = true;
        decrypting = true;
    }

    protected void processBlock() throws Exception
    {
        KeySchedule2.decryptBlock(buffer, table, outLength, blockSize);
        return;
    }
}
