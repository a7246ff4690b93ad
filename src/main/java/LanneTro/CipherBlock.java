/*
 * A block cipher that runs Cast5Cipher's block routine over the base class's working block, using
 * a key schedule built once in the constructor.
 */
package LanneTro;

class CipherBlock extends BlockCipherBase
{
    private int[] keyWords = new int[16];
    private byte[] keyBytes = new byte[16];
    private int rounds = 16;

    CipherBlock(byte[] data, byte[] key, int paddingMode, int cipherMode)
    {
        super(key, 8, 8, paddingMode, cipherMode);

        // expandKey fills keyWords and keyBytes from data and returns the round count used for
        // every block.
        this.rounds = Cast5Cipher.expandKey(data, keyWords, keyBytes);

        this.started = true;
        this.finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        Cast5Cipher.encryptBlock(this.workingBlock, keyWords, keyBytes, rounds);
    }
}
