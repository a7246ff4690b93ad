/*
 * Runs a block transform over byte ranges in several chaining and feedback arrangements, then
 * strips padding when a buffer is finished. Every routine shares the inherited workBlock and iv
 * buffers: input is copied into workBlock, the subclass's processBlock transforms workBlock in
 * place, and the result is copied out or mixed with input, with iv carrying feedback state between
 * calls. doFinal picks a route from the inherited streaming flag, mode and padding values.
 * decryptWithStealing handles a short final block by reordering the last two blocks.
 */
package GardeZa;

abstract class CipherBlockMode extends BlockCipherMode3 
{
	protected CipherBlockMode(byte[] iv, int blockSize, int bufferSize, int mode, int padding){
		super(iv, blockSize, bufferSize, mode, padding);
	}
	@Override
	protected void processCbc(byte[] inBytes, int inOffset, int length, byte[] outBytes, int outOffset)
	throws Exception {
		// Transforms each block on its own, with no link between blocks. Each step copies a full
		// blockSize, so length is expected to be a whole number of blocks.
		while(length > 0){
			System.arraycopy(inBytes, inOffset, workBlock, 0, blockSize);
			inOffset += blockSize;
			processBlock();
			System.arraycopy(workBlock, 0, outBytes, outOffset, blockSize);
			outOffset += blockSize;
            length -= blockSize;
		}
	}
	@Override
	protected void processEcb(byte[] inBytes, int inOffset, int length, byte[] outBytes, int outOffset)
	throws Exception  {
		while(length > 0){
			System.arraycopy(inBytes, inOffset, workBlock, 0, blockSize);
			processBlock();
			for(int i = 0; i < blockSize; i++){
				// After the transform, each byte is XORed with iv, and then iv takes the original
				// input byte, so the next block is combined with this block's input. Reading iv
				// before overwriting it is why both happen in the same loop.
				workBlock[i] = (byte)(workBlock[i] ^ iv[i]);
				iv[i] = inBytes[inOffset++];
			}
			System.arraycopy(workBlock, 0, outBytes, outOffset, blockSize);
			outOffset += blockSize;
            length -= blockSize;
		}
	}
	@Override
	protected void processCfbEncrypt(byte[] inBytes, int inOffset, int length, byte[] outBytes, int outOffset)
	throws Exception {
		// Starts the register from iv and transforms it again for every block, so the keystream
		// never depends on the input. A final partial block uses only the first count bytes of the
		// register.
		System.arraycopy(iv, 0, workBlock, 0, blockSize);
		while (length > 0){
			processBlock();
			int count = Math.min(length, blockSize);
			for(int x = 0; x < count; x++){
				outBytes[outOffset++] = (byte)(workBlock[x] ^ inBytes[inOffset++]);
                length--;
			}
		}
		// Saving the register lets a later call continue the same keystream.
		System.arraycopy(workBlock, 0, iv, 0, blockSize);
	}
	@Override
	protected void processCfbDecrypt(byte[] inBytes, int inOffset, int length, byte[] outBytes, int outOffset)
	throws Exception {
		System.arraycopy(iv, 0, workBlock, 0, blockSize);
		byte[] temp = new byte[blockSize];
		while(length > 0){
			// Works one byte per step. The register as it was before the transform is kept in temp
			// so it can be shifted afterwards.
			System.arraycopy(workBlock, 0, temp, 0, blockSize);
			processBlock();
			outBytes[outOffset++] = (byte)(workBlock[0] ^ inBytes[inOffset++]);
            length--;
			// The new register is the old one shifted left one byte, with the transformed first
			// byte placed at the end. With blockSize 8 it is temp[1..7] followed by that byte.
			// This write must come before the copy, which fills only indices 0 to blockSize-2.
			workBlock[blockSize - 1] = workBlock[0];
			System.arraycopy(temp, 1, workBlock, 0, blockSize - 1);
		}
		System.arraycopy(workBlock, 0, iv, 0, blockSize);
	}
	@Override
	protected void processOfbDecrypt(byte[] inBytes, int inOffset, int length, byte[] outBytes, int outOffset)
	throws Exception {
		System.arraycopy(iv, 0, workBlock, 0, blockSize);
		byte[] temp = new byte[blockSize];
		while(length > 0){
			System.arraycopy(workBlock, 0, temp, 0, blockSize);
			processBlock();
			byte result = (byte)(workBlock[0] ^ inBytes[inOffset]);
			// Here the byte fed back into the register is the input byte, not the transformed one.
			// The result is computed first because both lines read the same input index.
			workBlock[blockSize - 1] = inBytes[inOffset++];
			outBytes[outOffset++] = result;
            length--;
			System.arraycopy(temp, 1, workBlock, 0, blockSize - 1);
		}
		System.arraycopy(workBlock, 0, iv, 0, blockSize);
	}
	@Override
	protected void processOfbEncrypt(byte[] inBytes, int inOffset, int length, byte[] outBytes, int outOffset)
	throws Exception {
		System.arraycopy(iv, 0, workBlock, 0, blockSize);
		while (length > 0){
			processBlock();
			int count = Math.min(length, blockSize);
			for(int x = 0; x < count; x++){
				byte result = (byte)(workBlock[x] ^ inBytes[inOffset]);
				// Each keystream byte is replaced by the input byte it was XORed with, so the next
				// block's register is this block's input. A partial last block leaves the rest of
				// the register as transformed output.
				workBlock[x] = inBytes[inOffset++];
				outBytes[outOffset++] = result;
                length--;
			}
		}
		System.arraycopy(workBlock, 0, iv, 0, blockSize);
	}
	@Override
	protected void processStream(byte[] inBytes, int inOffset, int length, byte[] outBytes, int outOffset)
	throws Exception {
		// Sizes workBlock to exactly length so processBlock sees the whole input as one unit. The
		// resized buffer stays in place for later calls.
		if(workBlock == null || workBlock.length != length){
			workBlock = new byte[length];
		}
		System.arraycopy(inBytes, inOffset, workBlock, 0, length);
		processBlock();
		System.arraycopy(workBlock, 0, outBytes, outOffset, length);
	}
	protected byte[] decryptWithStealing(byte[] inBytes, int inOffset, int length) throws Exception {
		byte[] retVal = new byte[length + pendingLength];
		// Below, x is used as the count of finished bytes at the start of retVal, and
		// pending/pendingLength as the held-back tail.
		int x = bufferBlocks(inBytes, inOffset, length, retVal, 0);
		// The tail must be longer than one block, so that there is a full block plus a partial one
		// to swap.
		if (pendingLength <= blockSize) {
            throw new Exception("CTS require the cipher text to be longer than one block.");
        }
        byte[] temp2 = new byte[blockSize];
        System.arraycopy(iv, 0, temp2, 0, blockSize);
        // iv temporarily becomes the partial tail padded with zeros. With blockSize 16 and
        // pendingLength 21, that is 5 tail bytes followed by 11 zeros, and processEcb XORs the
        // first pending block's output with it.
        System.arraycopy(pending, blockSize, iv, 0, pendingLength - blockSize);
		for(int i = pendingLength - blockSize; i < blockSize; i++){
			iv[i] = 0;
		}
        byte[] temp1 = new byte[blockSize];
        processEcb(pending, 0, blockSize, temp1, 0);
        // The saved iv is restored for the second block, since processEcb replaced iv with its
        // input.
        System.arraycopy(temp2, 0, iv, 0, blockSize);
        byte[] temp3 = new byte[blockSize];
        // temp3 joins the tail bytes with the rest of temp1 from the same offset. In the 16/21
        // example that is 5 tail bytes, then temp1[5..15]. If pendingLength is above 2*blockSize,
        // the copy length is negative and arraycopy throws.
        System.arraycopy(pending, blockSize, temp3, 0, pendingLength - blockSize);
        System.arraycopy(temp1, pendingLength - blockSize, temp3, pendingLength - blockSize,
            2 * blockSize - pendingLength);
        byte[] temp4 = new byte[blockSize];
        processEcb(temp3, 0, blockSize, temp4, 0);
        // The output is the finished bytes, then temp4 as the next-to-last block, then the first
        // pendingLength-blockSize bytes of temp1. For 21 pending bytes that is 16 + 5.
        byte[] result = new byte[x + pendingLength];
        System.arraycopy(retVal, 0, result, 0, x);
        System.arraycopy(temp4, 0, result, x, temp4.length);
        System.arraycopy(temp1, 0, result, x + temp4.length, pendingLength - blockSize);
        return result;
    }
	protected abstract void processBlock() throws Exception;
	public void init(byte[] key, byte[] initializationVector, byte[] tweak, int mode){

	}
	public byte[] doFinal(byte[] inBytes, int inOffset, int length) throws Exception {
		// Checks only that the range ends inside inBytes.
		if (inOffset + length > inBytes.length){
			throw new Exception("Offset and length combination goes beyond bounds of array.");
        }
        // Streaming bypasses the block-length and padding rules.
        if (streaming) {
            byte[] retVal = new byte[length];
            processStream(inBytes, inOffset, length, retVal, 0);
            return retVal;
        }
		if (mode == 5) {
			return decryptWithStealing(inBytes, inOffset, length);
		}
		// Modes 3 and 4 accept any length, and they also skip padding removal below.
		if (mode != 4 && mode != 3 && length % blockSize != 0) {
			throw new Exception("Length must be a multiple of InputBlockSize.");
		}
		byte[] data = new byte[length];
		dispatch(inBytes, inOffset, length, data, 0);
		if (mode != 4 && mode != 3) {
            int padbytes = 0;
            switch (padding) {
			case 2:
			case 4:
			case 5:
				// The count comes from the last byte, so 16 bytes ending in 0x04 return 12 bytes.
				// Java bytes are signed, so a last byte of 0x80 or more gives a negative count and
				// nothing is removed.
				padbytes = data[data.length - 1];
                break;
            case 3:
                // Counts trailing zero bytes. An all-zero buffer is removed entirely and yields an
                // empty array.
                for (int i = 0; data.length > i &&
                     data[data.length - (1 + i)] == 0; i++) {
                    padbytes++;
                }
                break;
            default:
                break;
            }
            // A count larger than the buffer, such as a last byte of 0x20 in a 16-byte buffer,
            // cannot be real padding.
            if (padbytes > data.length) {
                throw new CryptoException3("Invalid padding. This may be an indication that the key is incorrect.");
            } 
            if (padbytes > 0) {
                byte[] pad = new byte[data.length - padbytes];
                System.arraycopy(data, 0, pad, 0, pad.length);
                data = pad;
            }
        }
		return data;
	}
}
