/*
 * Eight-byte block cipher driven by CipherStreamBase. The constructor derives 18 round keys and
 * four 256-entry tables from input through BcryptHash.initTables. Each nextBlock call passes the
 * current block and those tables to BcryptHash.cipherBlock.
 */
package GardeZa;

class TableBlockCipher extends CipherStreamBase {

    private int[] roundKeys = new int[18];

    private int[] sbox1 = new int[256];

    private int[] sbox2 = new int[256];

    private int[] sbox3 = new int[256];

    private int[] sbox4 = new int[256];

    TableBlockCipher(byte[] input, byte[] address, int mode, int keyOffset) {
        super(address, 8, 8, mode, keyOffset);
        // Must run before nextBlock is used, because every block reads these tables.
        BcryptHash.initTables(input, this.roundKeys, this.sbox1, this.sbox2,
                this.sbox3, this.sbox4);
        this.finished = true;
        this.closed = true;
    }

    @Override
    protected void nextBlock() throws Exception {
        BcryptHash.cipherBlock(block, this.roundKeys, this.sbox1, this.sbox2,
                this.sbox3, this.sbox4);
    }
}
