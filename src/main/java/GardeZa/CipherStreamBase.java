/*
 * Block-cipher mode routines built around one abstract step, nextBlock, which a subclass
 * implements to transform the inherited block buffer in place. Each routine moves input through
 * block. The chaining routines start from iv and write their last block back into iv, so a later
 * call continues the chain. doFinal checks bounds and then takes one of three paths: bypass runs
 * the whole input through nextBlock once, mode 5 goes to processCts, and other input is padded
 * (except in modes 3 and 4) before it goes to dispatch.
 */
package GardeZa;

abstract class CipherStreamBase extends BlockCipherMode
{

    protected CipherStreamBase(byte[] iv,int blockSize,int tagSize,int mode,int feedbackSize)

    {

        super(iv,blockSize,tagSize,mode,feedbackSize);

    }



    /**
     * Each pass moves exactly blockSize bytes through nextBlock, with no chaining and no use of
     * iv, so inLen is consumed in whole blocks.
     */
    @Override
    protected void encryptBlocks(byte[] in,int inOff,int inLen,byte[] out,int outOff)throws Exception

    {


            while (inLen > 0)

            {

                System.arraycopy(in,inOff,block,0,blockSize);

                inOff += blockSize;

                nextBlock();

                System.arraycopy(block,0,out,outOff,blockSize);

                outOff += blockSize;

                inLen -= blockSize;

            }


    }

    @Override
    protected void decryptBlocks(byte[] in,int inOff,int inLen,byte[] out,int outOff)throws Exception

    {



            // Each output block is nextBlock applied to the input block XORed with the previous
            // output; the first XOR uses iv.
            System.arraycopy(iv,0,block,0,blockSize);

            while (inLen > 0)

            {

                for (int i = 0;i < blockSize;i++)

                    block[i] ^= in[inOff++];

                nextBlock();

                System.arraycopy(block,0,out,outOff,blockSize);

                outOff += blockSize;

                inLen -= blockSize;

            }

            // Saving the last block in iv lets the next call continue the same chain.
            System.arraycopy(block,0,iv,0,blockSize);


    }

    @Override
    protected void encryptStream(byte[] in,int inOff,int inLen,byte[] out,int outOff)throws Exception

    {



            // The input is never written into block here, so the keystream is nextBlock applied
            // again and again to iv; input is only XORed into out.
            System.arraycopy(iv,0,block,0,blockSize);

            while (inLen > 0)

            {

                nextBlock();


                // A short final chunk uses only the first len keystream bytes; inLen may then go
                // negative, which simply ends the loop.
                for (int i = 0,len = Math.min(inLen,blockSize);i < len;i++)

                    out[outOff++] = (byte)(block[i] ^ in[inOff++]);

                // For example, with blockSize 16 and inLen 20 the first pass uses 16 bytes and
                // leaves 4, and the second uses 4 and leaves -12.
                inLen -= blockSize;

            }

            System.arraycopy(block,0,iv,0,blockSize);


    }

    @Override
    protected void decryptStream(byte[] in,int inOff,int inLen,byte[] out,int outOff)throws Exception

    {



            // Works one byte at a time as a shift register. tmp keeps the register as it was
            // before nextBlock, and the first transformed byte XORs one input byte. The register
            // then shifts left by one byte, and the transformed byte, not the input byte, enters
            // at the end.
            System.arraycopy(iv,0,block,0,blockSize);

            byte[] tmp = new byte[blockSize];

            while (inLen > 0)

            {

                System.arraycopy(block,0,tmp,0,blockSize);

                nextBlock();

                out[outOff++] = (byte)(block[0] ^ in[inOff++]);

                inLen--;

                // This write must come before the copy below, which fills only indexes 0 to
                // blockSize - 2 from tmp.
                block[blockSize - 1] = block[0];

                System.arraycopy(tmp,1,block,0,blockSize - 1);

            }

            System.arraycopy(block,0,iv,0,blockSize);


    }

    @Override
    protected void encryptCounter(byte[] in,int inOff,int inLen,byte[] out,int outOff)throws Exception

    {



            // After the XOR the block holds the output bytes, so the next pass runs nextBlock on
            // the previous output. On a short final chunk only its first len bytes are replaced.
            System.arraycopy(iv,0,block,0,blockSize);

            while (inLen > 0)

            {

                nextBlock();


                for (int i = 0,len = Math.min(inLen,blockSize);i < len;i++)

                {

                    block[i] = (byte)(block[i] ^ in[inOff++]);

                    out[outOff++] = block[i];

                }

                inLen -= blockSize;

            }

            System.arraycopy(block,0,iv,0,blockSize);


    }

    @Override
    protected void decryptCounter(byte[] in,int inOff,int inLen,byte[] out,int outOff)throws Exception

    {



            // The same byte-wise shift register as decryptStream, except that the byte fed back
            // into the last position is the output byte (keystream XOR input).
            System.arraycopy(iv,0,block,0,blockSize);

            byte[] tmp = new byte[blockSize];

            while (inLen > 0)

            {

                System.arraycopy(block,0,tmp,0,blockSize);

                nextBlock();

                block[blockSize - 1] = (byte)(block[0] ^ in[inOff++]);

                out[outOff++] = block[blockSize - 1];

                inLen--;

                System.arraycopy(tmp,1,block,0,blockSize - 1);

            }

            System.arraycopy(block,0,iv,0,blockSize);


    }

    @Override
    protected void processBypass(byte[] in,int inOff,int inLen,byte[] out,int outOff)throws Exception

    {


            // block is resized to the whole input, and nextBlock then runs once over all of it;
            // blockSize is not used here.
            if (block == null || block.length != inLen)

                block = new byte[inLen];

            System.arraycopy(in,inOff,block,0,inLen);

            nextBlock();

            System.arraycopy(block,0,out,outOff,inLen);


    }

    /**
     * processPending writes rc bytes to buff and holds pendingLength bytes back in pending. More
     * than one block must remain, since the last two blocks are reordered.
     */
    protected byte[] processCts(byte[] data,int inOff,int inLen)throws Exception

    {

        byte[] buff = new byte[inLen + pendingLength];

        int rc = this.processPending(data, inOff, inLen, buff, 0);


        if (pendingLength <= blockSize)

        {
            throw new Exception("CTS require the plaintext to be longer than one block.");

        }

        byte[] block1 = new byte[blockSize];

        // decryptBlocks chains through iv and updates it, so the second call below continues from
        // block1's result.
        this.decryptBlocks(this.pending, 0, blockSize, block1, 0);

        // The partial second block is zero-filled past pendingLength before it is processed.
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

        System.arraycopy(block1, 0, result, rc + block2.length, pendingLength - blockSize);

        return result;
    }

    protected abstract void nextBlock() throws Exception;



    public byte[] doFinal(byte[] data,int inOff,int inLen)throws Exception

    {

        // Rejects a range that ends past the end of data, before any processing.
        if (inOff + inLen > data.length)

            throw new Exception("Offset and length combination goes beyond bounds of array.");

        byte[] result;


        // Bypass ignores mode and padding and returns exactly inLen bytes.
        if (bypass)

        {

            result = new byte[inLen];

            processBypass(data, inOff, inLen, result, 0);

            return result;

        }


        if (mode == 5)

        {

            return processCts(data, inOff, inLen);

        }

        int mod = inLen % blockSize;

        // Modes 3 and 4 accept any length and pass through unpadded.
        if (mode != 4 && mode != 3)

        {
            // padding 1 means no padding, so the input must already be block-aligned.
            if (mod > 0 && padding == 1)

                throw new Exception("Length is not a multiple of InputBlockSize and Padding is set to None.");

            // a full block of padding is added when the length is already aligned
            int x = blockSize - mod;

            // Because mod is below blockSize, x always lies between 1 and blockSize, so only the
            // padding test decides. For example, blockSize 16 with inLen 20 gives mod 4 and x 12,
            // while inLen 32 gives x 16.
            if (padding != 1 && x > 0)

            {

                byte[] expandedBuff = new byte[inLen + x];

                System.arraycopy(data, inOff, expandedBuff, 0, inLen);

                byte paddingByte = 0;

                int i;

                // Padding 2, 4 and 5 use x itself as the pad value, so x 12 pads with 0x0C;
                // padding 3 and any unlisted value pad with 0.
                switch (padding)

                {

                    case 2:

                    case 4:

                    case 5: paddingByte = (byte)x;

                        break;

                    case 3: paddingByte = 0;

                        break;

                    default:

                        break;

                }
                byte[] rndBlock = BinaryCodec.randomBytes(blockSize);

                int blk = inLen;

                // padding 4 fills all but the last byte with zeros, padding 5 with random bytes
                for (i = blk;i < blk + x;i++)

                {

                    byte b = paddingByte;

                    if (i < blk + x - 1)

                    {
                        if (padding == 4)

                            b = 0;

                        // i % blockSize picks the random byte by its position within its block.
                        if (padding == 5)

                            b = rndBlock[i % blockSize];

                    }

                    expandedBuff[i] = b;

                }

                // The padded copy replaces data, so dispatch sees offset 0 and the padded length.
                data = expandedBuff;

                inOff = 0;

                inLen += x;

            }

        }
        // The output is the same size as the input, padded or not.
        result = new byte[inLen];

        dispatch(data, inOff, inLen, result, 0);

        return result;
    }

 
}
