package LanneTro;

class ShakeDigest extends Keccak
{
	public ShakeDigest()
	{
		super();
		digestLength = 512;
		rateBits = 136;
	}

	public void setOutputLength(int lenBits) throws CryptoException3
	{
		digestLength = lenBits;
	}

	@Override
	protected byte[] finish()
	{
		byte[] paddedInput = pad(buffer, bufferLength);
		// Output length is digestLength/8, rounded down; squeezing repeats until that many bytes are
		// produced.
		digestValue = new byte[digestLength / 8];
		int outputLen = 0;
		while (outputLen < digestLength / 8)
		{
			absorbBlocks(paddedInput, rateBits);

			for (int y = 0; y < 5; y++)
			{
				for (int x = 0; x < 5; x++)
				{
					// Only the first rateBits/8 lanes are emitted per squeeze; with 136 bytes
					// that is 17 lanes.
					if (x + 5*y < rateBits / 8)
					{
						long z = state[x][y];
						for (int j = 0; j < 8 && outputLen < digestLength / 8; j++)
						{
							digestValue[outputLen++] = (byte)z;
							z >>= 8;
						}
					}
				}
			}

			// Later rounds absorb an all-zero block to permute the state before squeezing more.
			paddedInput = new byte[rateBits];
		}

		return digestValue;
	}

	private byte[] pad(byte[] input, int inputLen)
	{
		int padLen = rateBits;
		int blockNum = inputLen / padLen;

		byte[] paddedInput = new byte[padLen*(blockNum + 1)];
		System.arraycopy(input, 0, paddedInput, 0, inputLen);

		// SHAKE domain separation and start of padding, then the final
		// padding bit at the end of the first block
		paddedInput[inputLen] = 0x1f;
		// The 0x80 bit goes into the last byte of the first block only, which matches the block
		// end only when input is shorter than rateBits.
		paddedInput[padLen - 1] ^= 0x80;
		return paddedInput;
	}

	protected int securityBits = 256;
}
