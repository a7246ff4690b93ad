/*
 * Runs an 8-byte block cipher inside BlockCipherMode3. The key is expanded once into an 18-entry
 * schedule and four 256-entry tables, and processBlock changes workingBlock in place: it encrypts
 * for modes 3 and 4 and decrypts otherwise.
 */
package LanneTro;

class TableCipherEngine
    extends BlockCipherMode3
{
    private int[] schedule = new int[18];
    private int[] table0 = new int[256];
    private int[] table1 = new int[256];
    private int[] table2 = new int[256];
    private int[] table3 = new int[256];

    TableCipherEngine(
        byte[] key,
        byte[] iv,
        int blockMode,
        int blockSize)
    {
        super(iv, 8, 8, blockMode, blockSize);
        XorUtil.expandKey(key, schedule, table0, table1, table2, table3);

        started = true;
        finished = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        if (mode == 4 || mode == 3)
        {
            XorUtil.encryptBlock(workingBlock, schedule,
                    table0, table1, table2, table3);
            return;
        }
        XorUtil.decryptBlock(workingBlock, schedule,
                table0, table1, table2, table3);
    }
}
