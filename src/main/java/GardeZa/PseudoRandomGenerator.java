/*
 * Generates pseudo random ints in batches of 256 from a 256-word internal memory. The constructors
 * fill that memory through mix, either from a fixed constant alone or with up to 256 seed words
 * folded in. generate then rewrites memory and refills results, and nextValue hands out results
 * from the top index down, regenerating when the batch is used up. addEntropy XORs extra words
 * into memory and forces a fresh batch.
 */
package GardeZa;

// ISAAC-style pseudo random number generator.
public class PseudoRandomGenerator
{
	protected static final int LOG_SIZE = 8;
	protected static final int SIZE = 1<<LOG_SIZE;

	/**
	 * Counts down through results; after mix it starts at SIZE, so the first read is results[255].
	 */
	private int index;
	private int[] results;
	private int[] memory = new int[SIZE];
	/**
	 * Running accumulators and a batch counter, carried across generate calls; all start at zero.
	 */
	private int mixA;
	private int mixB;
	private int count;

	public PseudoRandomGenerator()
	{
		results = new int[SIZE];
		mix(false);
	}
	
	public PseudoRandomGenerator(int[] seed)
	{
		results = new int[SIZE];
		// Up to 256 seed words are copied; a shorter seed leaves the remaining words zero, and a
		// longer one is cut off.
		System.arraycopy(seed, 0, results, 0, (results.length < seed.length ? results.length : seed.length));
		mix(true);
	}

	public int nextValue() 
	{
		// Post-decrement: when index was already 0, a new batch is generated and reading resumes
		// at index 255.
		if (index-- == 0) 
		{
			generate();
			index = SIZE - 1;
		}
		return results[index];
	}

	public void addEntropy(int[] entropy)
	{
		int i = 0;
		for (i = 0; i < entropy.length; i++)
		{
			// Indices wrap modulo 256, so entropy longer than 256 words folds back onto the start;
			// an empty array just triggers a new batch.
			memory[i % SIZE] ^= entropy[i];
		}

		generate();
		// Unlike mix, this sets 255, so the next nextValue call returns results[254].
		index = SIZE-1;
	}

	private void mix(boolean flag)
	{
		int a = 0x9e3779b9, b = 0x9e3779b9, c = 0x9e3779b9, d = 0x9e3779b9, e = 0x9e3779b9, f = 0x9e3779b9, g = 0x9e3779b9, h = 0x9e3779b9;
		int i;

		// Four warm-up rounds scramble the eight equal starting words before any memory is
		// written.
		for (i = 0; i < 4; i++) 
		{

			a ^= b << 11; d += a; b += c;
			b ^= c >>> 2; e += b; c += d;
			c ^= d << 8; f += c; d += e;
			d ^= e >>> 16; g += d; e += f;
			e ^= f << 10; h += e; f += g;
			f ^= g >>> 4; a += f; g += h;
			g ^= h << 8; b += g; h += a;
			h ^= a >>> 9; c += h; a += b;

		}

		if (flag) 
		{
			for (i = 0; i < SIZE; i += 8) 
			{
				a += results[i  ]; b += results[i+1];
				c += results[i+2]; d += results[i+3];
				e += results[i+4]; f += results[i+5];
				g += results[i+6]; h += results[i+7];

				a ^= b << 11; d += a; b += c;
				b ^= c >>> 2; e += b; c += d;
				c ^= d << 8; f += c; d += e;
				d ^= e >>> 16; g += d; e += f;
				e ^= f << 10; h += e; f += g;
				f ^= g >>> 4; a += f; g += h;
				g ^= h << 8; b += g; h += a;
				h ^= a >>> 9; c += h; a += b;

				memory[i  ] = a; memory[i+1] = b;
				memory[i+2] = c; memory[i+3] = d;
				memory[i+4] = e; memory[i+5] = f;
				memory[i+6] = g; memory[i+7] = h;
			}

			// The second pass starts from accumulators that already depend on the whole seed, so
			// every memory word it writes depends on every seed word.
			for (i = 0; i < SIZE; i += 8) 
			{
				a += memory[i  ]; b += memory[i+1];
				c += memory[i+2]; d += memory[i+3];
				e += memory[i+4]; f += memory[i+5];
				g += memory[i+6]; h += memory[i+7];

				a ^= b << 11; d += a; b += c;
				b ^= c >>> 2; e += b; c += d;
				c ^= d << 8; f += c; d += e;
				d ^= e >>> 16; g += d; e += f;
				e ^= f << 10; h += e; f += g;
				f ^= g >>> 4; a += f; g += h;
				g ^= h << 8; b += g; h += a;
				h ^= a >>> 9; c += h; a += b;

				memory[i  ] = a; memory[i+1] = b;
				memory[i+2] = c; memory[i+3] = d;
				memory[i+4] = e; memory[i+5] = f;
				memory[i+6] = g; memory[i+7] = h;
			}
		} 
		else 
		{
			// Without a seed, memory is filled from the scrambled constants alone, so every
			// unseeded instance produces the same sequence.
			for (i = 0; i < SIZE; i += 8) 
			{
				a ^= b << 11;     d += a;     b += c;
				b ^= c >>> 2;     e += b;     c += d;
				c ^= d << 8;      f += c;     d += e;
				d ^= e >>> 16;    g += d;     e += f;
				e ^= f << 10;     h += e;     f += g;
				f ^= g >>> 4;     a += f;     g += h;
				g ^= h << 8;      b += g;     h += a;
				h ^= a >>> 9;     c += h;     a += b;

				memory[i  ] = a; memory[i+1] = b;
				memory[i+2] = c; memory[i+3] = d;
				memory[i+4] = e; memory[i+5] = f;
				memory[i+6] = g; memory[i+7] = h;
			}
		}

		generate();
		index = SIZE;
	}
    
	private void generate() 
	{
		int x = 0, y;
		int a = SIZE/2;

		int i;

		// The counter grows once per batch and is added to mixB, so consecutive batches differ
		// even from identical memory.
		count++;
		mixB += count;

		// the first half of memory is mixed with the second half, then the second half with the first
		int b1 = a, b2 = 0;
		
		// a shift by SIZE (256) is a shift by 0 in Java
		for (i = 0; i < a; i++) 
		{
			// Each pass handles four words: i is advanced three times inside the body and once by
			// the loop, and the mixA shift cycles through 13, 6, 2 and 16.
			x = memory[i  ];
			mixA  = ( mixA^( mixA<<13) ) + memory[b1++];
			// The mask (SIZE-1)<<2 is 1020, so bits 2 to 9 of x pick an index from 0 to 255; for
			// example, x = 0x1234 gives 0x234 >>> 2 = 141.
			y     = mixA + mixB + memory[(x & ((SIZE-1)<<2))>>>2];

			memory[i  ] = y;
			
			// The shift by LOG_SIZE brings bits 10 to 17 of y into the masked range.
			mixB  = memory[((y >>> LOG_SIZE) & ((SIZE-1)<<2))>>>2] + x;
			// Each output word is a looked-up memory word plus the old value x, and it also feeds
			// the next step through mixB.
			results[i  ] = mixB;


			x = memory[++i];
			mixA ^= mixA >>> 6;
			mixA += memory[b1++];
			y     = mixA + mixB + memory[(x & ((SIZE-1)<<2))>>>2];

			memory[i  ] = y;

			mixB  = memory[((y >>> LOG_SIZE) & ((SIZE-1)<<2))>>>2] + x;
			results[i  ] = mixB;

			x = memory[++i];
			mixA ^= mixA<<2;
			mixA += memory[b1++];
			y     = mixA + mixB + memory[(x & ((SIZE-1)<<2))>>>2];

			memory[i  ] = y;
			
			mixB  = memory[((y >>> LOG_SIZE) & ((SIZE-1)<<2))>>>2] + x;
			results[i  ] = mixB;

			x = memory[++i];
			mixA ^= mixA >>> 16;
			mixA += memory[b1++];
			y     = mixA + mixB + memory[(x & ((SIZE-1)<<2))>>>2];

			memory[i  ] = y;

			mixB  = memory[((y >>> LOG_SIZE) & ((SIZE-1)<<2))>>>2] + x;
			results[i  ] = mixB;
		}

		// i continues through the second half of memory
		for (; b2 < a; i++) 
		{
			// Here i runs over words 128 to 255, while b2 supplies partners from words 0 to 127.
			x = memory[i  ];
			mixA  = ( mixA^( mixA<<13) ) + memory[b2++];
			y     = mixA + mixB + memory[(x & ((SIZE-1)<<2))>>>2];

			memory[i  ] = y;

			mixB  = memory[((y >>> LOG_SIZE) & ((SIZE-1)<<2))>>>2] + x;
			results[i  ] = mixB;

			x = memory[++i];
			mixA ^= mixA >>> 6;
			mixA += memory[b2++];
			y     = mixA + mixB + memory[(x & ((SIZE-1)<<2))>>>2];

			memory[i  ] = y;

			mixB  = memory[((y >>> LOG_SIZE) & ((SIZE-1)<<2))>>>2] + x;
			results[i  ] = mixB;

			x = memory[++i];
			mixA ^= mixA<<2;
			mixA += memory[b2++];
			y     = mixA + mixB + memory[(x & ((SIZE-1)<<2))>>>2];

			memory[i  ] = y;

			mixB  = memory[((y >>> LOG_SIZE) & ((SIZE-1)<<2))>>>2] + x;
			results[i  ] = mixB;
	
			x = memory[++i];
			mixA ^= mixA >>> 16;
			mixA += memory[b2++];
			y     = mixA + mixB + memory[(x & ((SIZE-1)<<2))>>>2];

			memory[i  ] = y;

			mixB  = memory[((y >>> LOG_SIZE) & ((SIZE-1)<<2))>>>2] + x;
			results[i  ] = mixB;
		}
	}
}
