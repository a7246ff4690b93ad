package LanneTro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.PriorityQueue;

/**
 * Compresses what is written into a BZip2 stream (OpenPGP compression algorithm 3) on the
 * underlying stream: run-length coding, the Burrows-Wheeler block sort, move-to-front coding and
 * Huffman coding, in blocks of 100k times the block size level. Closing writes the last block and
 * the end-of-stream marker.
 */
class BzipArchiveOutput extends OutputStream
{
	private static final int MAX_CODE_LENGTH = 17;
	private static final int GROUP_SIZE = 50;
	private static final int[] CRC_TABLE = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			int c = i << 24;
			for (int k = 0; k < 8; k++)
				c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04c11db7 : c << 1;
			CRC_TABLE[i] = c;
		}
	}

	private OutputStream out;
	private byte[] buffer;
	private int bufferLength = 0;
	private int blockSize100k;
	private byte[] block;
	private int blockLength = 0;
	private boolean[] inUse = new boolean[256];
	private int blockCrc = -1;
	private int streamCrc = 0;
	private int runByte = -1;
	private int runLength = 0;
	private int bitBuffer = 0;
	private int bitCount = 0;
	private boolean started = false;
	private boolean closed = false;

	/**
	 * bufferSize is the size of the buffer compressed bytes are collected in before they go to
	 * out; blockSize100k is the block size level from 1 to 9, null for 9.
	 */
	public BzipArchiveOutput(OutputStream out, int bufferSize, Integer blockSize100k)
	{
		this.out = out;
		this.buffer = new byte[bufferSize];
		this.blockSize100k = blockSize100k == null ? 9 : blockSize100k;
		this.block = new byte[this.blockSize100k * 100000];
	}

	@Override
	public void write(int b) throws IOException
	{
		if (closed)
			throw new IOException("Output stream was already closed.");
		b &= 0xff;
		// Runs of 4 to 255 equal bytes are written as four bytes and a count of the rest.
		if (b == runByte && runLength < 255)
		{
			runLength++;
			return;
		}
		endRun();
		runByte = b;
		runLength = 1;
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException
	{
		for (int i = 0; i < length; i++)
			write(data[offset + i]);
	}

	@Override
	public void flush() throws IOException
	{
		flushBuffer();
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		if (closed)
			return;
		endRun();
		if (blockLength > 0)
			writeBlock();
		startStream();
		writeBits(24, 0x177245);
		writeBits(24, 0x385090);
		writeBits(16, streamCrc >>> 16);
		writeBits(16, streamCrc & 0xffff);
		if (bitCount > 0)
			writeBits(8 - bitCount, 0);
		flushBuffer();
		closed = true;
		out.close();
	}

	private void endRun() throws IOException
	{
		if (runLength == 0)
			return;
		// a run adds at most five bytes to the block
		if (blockLength + 5 > block.length)
			writeBlock();
		for (int i = 0; i < runLength; i++)
			blockCrc = (blockCrc << 8) ^ CRC_TABLE[((blockCrc >>> 24) ^ runByte) & 0xff];
		inUse[runByte] = true;
		for (int i = 0; i < Math.min(runLength, 4); i++)
			block[blockLength++] = (byte) runByte;
		if (runLength >= 4)
		{
			block[blockLength++] = (byte) (runLength - 4);
			inUse[runLength - 4] = true;
		}
		runLength = 0;
	}

	private void startStream() throws IOException
	{
		if (started)
			return;
		started = true;
		writeBits(8, 'B');
		writeBits(8, 'Z');
		writeBits(8, 'h');
		writeBits(8, '0' + blockSize100k);
	}

	private void writeBits(int count, int value) throws IOException
	{
		bitBuffer = (bitBuffer << count) | (value & ((1 << count) - 1));
		bitCount += count;
		while (bitCount >= 8)
		{
			bitCount -= 8;
			if (bufferLength == buffer.length)
				flushBuffer();
			buffer[bufferLength++] = (byte) (bitBuffer >>> bitCount);
		}
	}

	private void flushBuffer() throws IOException
	{
		if (bufferLength > 0)
			out.write(buffer, 0, bufferLength);
		bufferLength = 0;
	}

	/** Sorts the rotations of the block by prefix doubling; gives the start of each in order. */
	private int[] sortRotations(int n)
	{
		int[] order = new int[n];
		int[] rank = new int[n];
		int[] next = new int[n];
		int[] count = new int[Math.max(256, n) + 1];
		for (int i = 0; i < n; i++)
			count[block[i] & 0xff]++;
		for (int i = 1; i < 256; i++)
			count[i] += count[i - 1];
		for (int i = n - 1; i >= 0; i--)
			order[--count[block[i] & 0xff]] = i;
		int classes = 0;
		for (int i = 0; i < n; i++)
		{
			if (i > 0 && block[order[i]] != block[order[i - 1]])
				classes++;
			rank[order[i]] = classes;
		}
		for (int k = 1; k < n && classes < n - 1; k <<= 1)
		{
			// order by the second half first, then a stable counting sort by the first half
			for (int i = 0; i < n; i++)
				next[i] = (order[i] - k + n) % n;
			java.util.Arrays.fill(count, 0, classes + 2, 0);
			for (int i = 0; i < n; i++)
				count[rank[i] + 1]++;
			for (int i = 1; i <= classes + 1; i++)
				count[i] += count[i - 1];
			for (int i = 0; i < n; i++)
				order[count[rank[next[i]]]++] = next[i];
			next[order[0]] = 0;
			classes = 0;
			for (int i = 1; i < n; i++)
			{
				int a = order[i], b = order[i - 1];
				if (rank[a] != rank[b] || rank[(a + k) % n] != rank[(b + k) % n])
					classes++;
				next[a] = classes;
			}
			int[] t = rank;
			rank = next;
			next = t;
		}
		return order;
	}

	/** Code lengths of a Huffman code for the frequencies, scaled down until none exceeds 17. */
	private static int[] codeLengths(int[] freq, int size)
	{
		int[] weight = new int[size];
		for (int i = 0; i < size; i++)
			weight[i] = Math.max(freq[i], 1);
		while (true)
		{
			int[] parent = new int[size * 2];
			long[] w = new long[size * 2];
			PriorityQueue<Integer> queue = new PriorityQueue<Integer>(size,
					(a, b) -> w[a] != w[b] ? Long.compare(w[a], w[b]) : Integer.compare(a, b));
			for (int i = 0; i < size; i++)
			{
				w[i] = weight[i];
				queue.add(i);
			}
			int nodes = size;
			while (queue.size() > 1)
			{
				int a = queue.poll(), b = queue.poll();
				w[nodes] = w[a] + w[b];
				parent[a] = nodes;
				parent[b] = nodes;
				queue.add(nodes++);
			}
			int[] lengths = new int[size];
			boolean tooLong = false;
			for (int i = 0; i < size; i++)
			{
				int len = 0;
				for (int j = i; j != nodes - 1; j = parent[j])
					len++;
				lengths[i] = len;
				tooLong |= len > MAX_CODE_LENGTH;
			}
			if (!tooLong)
				return lengths;
			for (int i = 0; i < size; i++)
				weight[i] = 1 + weight[i] / 2;
		}
	}

	private void writeBlock() throws IOException
	{
		startStream();
		int n = blockLength;
		int crc = ~blockCrc;
		streamCrc = ((streamCrc << 1) | (streamCrc >>> 31)) ^ crc;

		int[] order = sortRotations(n);
		int origin = 0;
		int[] byteToSymbol = new int[256];
		int used = 0;
		for (int i = 0; i < 256; i++)
			if (inUse[i])
				byteToSymbol[i] = used++;

		// move-to-front coding of the last column, with zero runs written as RUNA/RUNB
		int[] symbols = new int[n + 1];
		int symbolCount = 0;
		int endOfBlock = used + 1;
		int[] freq = new int[used + 2];
		byte[] mtf = new byte[used];
		for (int i = 0; i < used; i++)
			mtf[i] = (byte) i;
		int zeros = 0;
		for (int i = 0; i <= n; i++)
		{
			int index = 0;
			if (i < n)
			{
				if (order[i] == 0)
					origin = i;
				int s = byteToSymbol[block[(order[i] + n - 1) % n] & 0xff];
				while ((mtf[index] & 0xff) != s)
					index++;
				System.arraycopy(mtf, 0, mtf, 1, index);
				mtf[0] = (byte) s;
				if (index == 0)
				{
					zeros++;
					continue;
				}
			}
			if (zeros > 0)
			{
				zeros--;
				while (true)
				{
					int run = zeros & 1;
					symbols[symbolCount++] = run;
					freq[run]++;
					if (zeros < 2)
						break;
					zeros = (zeros - 2) / 2;
				}
				zeros = 0;
			}
			int symbol = i < n ? index + 1 : endOfBlock;
			symbols[symbolCount++] = symbol;
			freq[symbol]++;
		}

		int alphaSize = used + 2;
		int[] lengths = codeLengths(freq, alphaSize);
		int[] codes = new int[alphaSize];
		for (int len = 1, code = 0; len <= MAX_CODE_LENGTH; len++, code <<= 1)
			for (int s = 0; s < alphaSize; s++)
				if (lengths[s] == len)
					codes[s] = code++;

		writeBits(24, 0x314159);
		writeBits(24, 0x265359);
		writeBits(16, crc >>> 16);
		writeBits(16, crc & 0xffff);
		writeBits(1, 0);
		writeBits(24, origin);
		int ranges = 0;
		for (int i = 0; i < 16; i++)
			for (int j = 0; j < 16; j++)
				if (inUse[i * 16 + j])
					ranges |= 0x8000 >>> i;
		writeBits(16, ranges);
		for (int i = 0; i < 16; i++)
		{
			if ((ranges & (0x8000 >>> i)) == 0)
				continue;
			int bits = 0;
			for (int j = 0; j < 16; j++)
				if (inUse[i * 16 + j])
					bits |= 0x8000 >>> j;
			writeBits(16, bits);
		}
		// two tables (the least the format allows), both the same, and every selector picks the first
		int selectors = (symbolCount + GROUP_SIZE - 1) / GROUP_SIZE;
		writeBits(3, 2);
		writeBits(15, selectors);
		for (int i = 0; i < selectors; i++)
			writeBits(1, 0);
		for (int t = 0; t < 2; t++)
		{
			int current = lengths[0];
			writeBits(5, current);
			for (int s = 0; s < alphaSize; s++)
			{
				for (; current < lengths[s]; current++)
					writeBits(2, 2);
				for (; current > lengths[s]; current--)
					writeBits(2, 3);
				writeBits(1, 0);
			}
		}
		for (int i = 0; i < symbolCount; i++)
			writeBits(lengths[symbols[i]], codes[symbols[i]]);

		blockLength = 0;
		blockCrc = -1;
		inUse = new boolean[256];
	}
}
