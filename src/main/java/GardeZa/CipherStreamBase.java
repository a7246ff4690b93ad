package GardeZa;

/**
 * Shared block-cipher mode logic; subclasses supply nextBlock, which transforms the bytes in block
 * in place.
 */
abstract class CipherStreamBase extends BlockCipherMode
{

    protected CipherStreamBase(byte[] param0,int param1,int param2,int param3,int param4)

    {

        super(param0,param1,param2,param3,param4);

    }



    @Override
    protected void encryptBlocks(byte[] param0,int param1,int param2,byte[] param3,int param4)throws Exception

    {


            // Assumes the length is a multiple of blockSize; a ragged tail would overrun the
            // source or the destination.
            while (param2 > 0)

            {

                System.arraycopy(param0,param1,block,0,blockSize);

                param1 += blockSize;

                nextBlock();

                System.arraycopy(block,0,param3,param4,blockSize);

                param4 += blockSize;

                param2 -= blockSize;

            }


    }

    @Override
    protected void decryptBlocks(byte[] param0,int param1,int param2,byte[] param3,int param4)throws Exception

    {



            // Each input block is XORed into the previous output before nextBlock, so the chain
            // starts from iv and the last output is saved back to iv for the next call.
            System.arraycopy(iv,0,block,0,blockSize);

            while (param2 > 0)

            {

                for (int i = 0;i < blockSize;i++)

                    block[i] ^= param0[param1++];

                nextBlock();

                System.arraycopy(block,0,param3,param4,blockSize);

                param4 += blockSize;

                param2 -= blockSize;

            }

            System.arraycopy(block,0,iv,0,blockSize);


    }

    @Override
    protected void encryptStream(byte[] param0,int param1,int param2,byte[] param3,int param4)throws Exception

    {



            // Output feedback of the whole block: block is only ever re-transformed, never mixed
            // with the input, so encryption and decryption are the same operation.
            System.arraycopy(iv,0,block,0,blockSize);

            while (param2 > 0)

            {

                nextBlock();


                // A short final chunk uses only the first len keystream bytes; param2 may then go
                // negative, which simply ends the loop.
                for (int i = 0,len = Math.min(param2,blockSize);i < len;i++)

                    param3[param4++] = (byte)(block[i] ^ param0[param1++]);

                param2 -= blockSize;

            }

            System.arraycopy(block,0,iv,0,blockSize);


    }

    @Override
    protected void decryptStream(byte[] param0,int param1,int param2,byte[] param3,int param4)throws Exception

    {



            System.arraycopy(iv,0,block,0,blockSize);

            // tmp keeps the register from before nextBlock so it can be shifted left by one byte
            // afterwards.
            byte[] tmp = new byte[blockSize];

            while (param2 > 0)

            {

                System.arraycopy(block,0,tmp,0,blockSize);

                nextBlock();

                // One byte per round: only block[0] of the transformed register is used as
                // keystream.
                param3[param4++] = (byte)(block[0] ^ param0[param1++]);

                param2--;

                // The shifted-in byte here is keystream, not ciphertext, unlike decryptCounter,
                // which feeds back the produced byte.
                block[blockSize - 1] = block[0];

                System.arraycopy(tmp,1,block,0,blockSize - 1);

            }

            System.arraycopy(block,0,iv,0,blockSize);


    }

    @Override
    protected void encryptCounter(byte[] param0,int param1,int param2,byte[] param3,int param4)throws Exception

    {



            System.arraycopy(iv,0,block,0,blockSize);

            while (param2 > 0)

            {

                nextBlock();


                for (int i = 0,len = Math.min(param2,blockSize);i < len;i++)

                {

                    // The ciphertext byte replaces the keystream byte in block, so the next round
                    // transforms the ciphertext (cipher feedback).
                    block[i] = (byte)(block[i] ^ param0[param1++]);

                    param3[param4++] = block[i];

                }

                param2 -= blockSize;

            }

            System.arraycopy(block,0,iv,0,blockSize);


    }

    @Override
    protected void decryptCounter(byte[] param0,int param1,int param2,byte[] param3,int param4)throws Exception

    {



            System.arraycopy(iv,0,block,0,blockSize);

            byte[] tmp = new byte[blockSize];

            while (param2 > 0)

            {

                System.arraycopy(block,0,tmp,0,blockSize);

                nextBlock();

                // Eight-bit feedback: the output byte is written into the last slot, then the old
                // register bytes 1..n-1 are copied over the front, giving a one-byte left shift.
                block[blockSize - 1] = (byte)(block[0] ^ param0[param1++]);

                param3[param4++] = block[blockSize - 1];

                param2--;

                System.arraycopy(tmp,1,block,0,blockSize - 1);

            }

            System.arraycopy(block,0,iv,0,blockSize);


    }

    @Override
    protected void processBypass(byte[] param0,int param1,int param2,byte[] param3,int param4)throws Exception

    {


            // block is resized to the whole input so nextBlock transforms everything in a single
            // call.
            if (block == null || block.length != param2)

                block = new byte[param2];

            System.arraycopy(param0,param1,block,0,param2);

            nextBlock();

            System.arraycopy(block,0,param3,param4,param2);


    }

    protected byte[] processCts(byte[] param0,int param1,int param2)throws Exception

    {

        // Room for the new input plus any bytes already held in pending.
        byte[] buff = new byte[param2 + pendingLength];

        int rc = this.processPending(param0, param1, param2, buff, 0);


        // Ciphertext stealing needs more than one full block left over; exactly one block or less
        // is rejected.
        if (pendingLength <= blockSize)

        {
            throw new Exception("CTS require the plaintext to be longer than one block.");

        }

        byte[] block1 = new byte[blockSize];

        this.decryptBlocks(this.pending, 0, blockSize, block1, 0);

        // Zero the unused tail of pending before the second block is processed.
        for (int i = this.pendingLength; i < this.pending.length; i++)

        {
            this.pending[i] = 0;

        }

        byte[] block2 = new byte[blockSize];

        this.decryptBlocks(this.pending, blockSize, blockSize, block2, 0);


        // the last two blocks are written in swapped order, the final one truncated
        byte[] result = new byte[rc + pendingLength];

        System.arraycopy(buff, 0, result, 0, rc);

        System.arraycopy(block2, 0, result, rc, block2.length);

        // Only pendingLength - blockSize bytes of block1 are kept; e.g. 16-byte blocks with 20
        // pending bytes keep 4.
        System.arraycopy(block1, 0, result, rc + block2.length, pendingLength - blockSize);

        return result;
    }

    protected abstract void nextBlock() throws Exception;



    public byte[] doFinal(byte[] param0,int param1,int param2)throws Exception

    {

        // Only the upper bound is checked; a negative offset or length is not rejected here.
        if (param1 + param2 > param0.length)

            throw new Exception("Offset and length combination goes beyond bounds of array.");

        byte[] result;


        if (bypass)

        {

            result = new byte[param2];

            processBypass(param0, param1, param2, result, 0);

            return result;

        }


        // Mode 5 takes the ciphertext-stealing path and skips the padding below.
        if (mode == 5)

        {

            return processCts(param0, param1, param2);

        }

        int mod = param2 % blockSize;

        // Modes 3 and 4 need no padding and take input of any length.
        if (mode != 4 && mode != 3)

        {
            // feedbackSize 1 means no padding, so the input must already be block-aligned.
            if (mod > 0 && feedbackSize == 1)

                throw new Exception("Length is not a multiple of InputBlockSize and Padding is set to None.");

            // a full block of padding is added when the length is already aligned
            int x = blockSize - mod;

            if (feedbackSize != 1 && x > 0)

            {

                byte[] expandedBuff = new byte[param2 + x];

                System.arraycopy(param0, param1, expandedBuff, 0, param2);

                byte paddingByte = 0;

                int i;

                switch (feedbackSize)

                {

                    case 2:

                    case 4:

                    // e.g. with 16-byte blocks and 10 input bytes, x is 6 and every pad byte is 6.
                    case 5: paddingByte = (byte)x;

                        break;

                    case 3: paddingByte = 0;

                        break;

                    default:

                        break;

                }
                // Random filler for padding 5, drawn even when another padding is in use.
                byte[] rndBlock = BinaryCodec.randomBytes(blockSize);

                int blk = param2;

                // padding 4 fills all but the last byte with zeros, padding 5 with random bytes
                for (i = blk;i < blk + x;i++)

                {

                    byte b = paddingByte;

                    if (i < blk + x - 1)

                    {
                        if (feedbackSize == 4)

                            b = 0;

                        if (feedbackSize == 5)

                            b = rndBlock[i % blockSize];

                    }

                    expandedBuff[i] = b;

                }

                param0 = expandedBuff;

                param1 = 0;

                param2 += x;

            }

        }
        result = new byte[param2];

        dispatch(param0, param1, param2, result, 0);

        return result;
    }

 
}
