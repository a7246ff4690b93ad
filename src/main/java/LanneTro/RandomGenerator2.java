/*
 * Pseudo-random integer generator that keeps 256 words of internal memory and refills a 256-word
 * results buffer in batches. A constructor seeds memory either from a fixed constant alone or from
 * caller words placed in results, then runs one batch. nextValue hands out results from the top
 * index downward and starts a new batch when the buffer is used up. mixSeed folds more words into
 * memory and restarts the batch. The fields counter, state and accumulator carry over between
 * batches, so each output depends on all earlier batches.
 */
package LanneTro;

public class RandomGenerator2 {
	/**
	 * SIZE is 1 << 8 = 256 words; LOG_SIZE is also the shift that generate uses.
	 */
	protected static final int LOG_SIZE = 8;

	protected static final int SIZE = 1 << LOG_SIZE;

	private int   counter;

	private int[] memory;

	private int   state;

	private int   accumulator;

	private int[] results;

	private int   position;

	public RandomGenerator2() {
		this.memory  = new int[SIZE];
		this.results = new int[SIZE];

		initialize(false);
	}

	/**
	 * Copies at most 256 seed words into results; a shorter seed leaves the rest zero, a longer
	 * one is cut off, and a null seed throws NullPointerException.
	 */
	public RandomGenerator2(int[] seed) {
		this.memory  = new int[SIZE];
		this.results = new int[SIZE];

		System.arraycopy(seed, 0, this.results, 0,
			this.results.length < seed.length
				?  this.results.length
				:  seed.length);

		initialize(true);
	}

	public int nextValue() {
		// The post-decrement walks position from 255 down to 0; when it is already 0, a new batch
		// is made and results[255] is returned next.
		if (this.position-- == 0) {
			generate();
			this.position = SIZE - 1;
		}
		return this.results[this.position];
	}

	public void mixSeed(int[] seed) {
		for (int i = 0; i < seed.length; i++) {
			// Seed word i is XORed into memory[i & 255], so a seed longer than 256 words wraps and
			// folds onto the same words again.
			this.memory[i & (SIZE - 1)] ^= seed[i];
		}
		generate();
		this.position = SIZE - 1;
	}

	private void initialize(boolean flag) {
		// All eight mixers start from the same constant and are scrambled four times before any
		// memory word is written.
		final int GOLDEN_RATIO = 0x9E3779B9;

		int h, g, f, e, d, c, b, a;
		h = g = f = e = d = c = b = a = GOLDEN_RATIO;

		for (int i = 0; i < 4; i++) {
			// Scramble it.
			a ^= b << 11;
			d += a;
			b += c;
			b ^= c >>> 2;
			e += b;
			c += d;
			c ^= d << 8;
			f += c;
			d += e;
			d ^= e >>> 16;
			g += d;
			e += f;
			e ^= f << 10;
			h += e;
			f += g;
			f ^= g >>> 4;
			a += f;
			g += h;
			g ^= h << 8;
			b += g;
			h += a;
			h ^= a >>> 9;
			c += h;
			a += b;
		}

		// With a seed, two passes run: the first adds the result words into the mixers, and the
		// second adds the memory words the first pass wrote, so each word depends on the whole
		// seed. Without a seed, memory comes from the scrambled mixers alone, so every instance
		// made by the no-argument constructor produces the same sequence.
		if (flag) {
			// Initialize using the contents
			// of results[] as the seed.

			for (int i = 0; i < SIZE; i += 8) {
				a += this.results[ i            ];
				// The offsets (1 << 0) through their sum, 7, address the eight words of each
				// group, so at i = 248 the last index is 255.
				b += this.results[ i + (1 << 0) ];
				c += this.results[ i + (1 << 1) ];
				d += this.results[ i + (1 << 1) + (1 << 0) ];
				e += this.results[ i + (1 << 2) ];
				f += this.results[ i + (1 << 2) + (1 << 0) ];
				g += this.results[ i + (1 << 2) + (1 << 1) ];
				h += this.results[ i + (1 << 2) + (1 << 1) + (1 << 0) ];

				// Scramble it.
				a ^= b << 11;
				d += a;
				b += c;
				b ^= c >>> 2;
				e += b;
				c += d;
				c ^= d << 8;
				f += c;
				d += e;
				d ^= e >>> 16;
				g += d;
				e += f;
				e ^= f << 10;
				h += e;
				f += g;
				f ^= g >>> 4;
				a += f;
				g += h;
				g ^= h << 8;
				b += g;
				h += a;
				h ^= a >>> 9;
				c += h;
				a += b;

				this.memory[ i            ] = a;
				this.memory[ i + (1 << 0) ] = b;
				this.memory[ i + (1 << 1) ] = c;
				this.memory[ i + (1 << 1) + (1 << 0) ] = d;
				this.memory[ i + (1 << 2) ] = e;
				this.memory[ i + (1 << 2) + (1 << 0) ] = f;
				this.memory[ i + (1 << 2) + (1 << 1) ] = g;
				this.memory[ i + (1 << 2) + (1 << 1) + (1 << 0) ] = h;
			}

			// Do a second pass to make all bits affect
			// all other bits.
			for (int i = 0; i < SIZE; i += 8) {
				a += this.memory[ i            ];
				b += this.memory[ i + (1 << 0) ];
				c += this.memory[ i + (1 << 1) ];
				d += this.memory[ i + (1 << 1) + (1 << 0) ];
				e += this.memory[ i + (1 << 2) ];
				f += this.memory[ i + (1 << 2) + (1 << 0) ];
				g += this.memory[ i + (1 << 2) + (1 << 1) ];
				h += this.memory[ i + (1 << 2) + (1 << 1) + (1 << 0) ];

				// Scramble it.
				a ^= b << 11;
				d += a;
				b += c;
				b ^= c >>> 2;
				e += b;
				c += d;
				c ^= d << 8;
				f += c;
				d += e;
				d ^= e >>> 16;
				g += d;
				e += f;
				e ^= f << 10;
				h += e;
				f += g;
				f ^= g >>> 4;
				a += f;
				g += h;
				g ^= h << 8;
				b += g;
				h += a;
				h ^= a >>> 9;
				c += h;
				a += b;

				this.memory[ i            ] = a;
				this.memory[ i + (1 << 0) ] = b;
				this.memory[ i + (1 << 1) ] = c;
				this.memory[ i + (1 << 1) + (1 << 0) ] = d;
				this.memory[ i + (1 << 2) ] = e;
				this.memory[ i + (1 << 2) + (1 << 0) ] = f;
				this.memory[ i + (1 << 2) + (1 << 1) ] = g;
				this.memory[ i + (1 << 2) + (1 << 1) + (1 << 0) ] = h;
			}
		} else {
			for (int i = 0; i < SIZE; i += 8) {
				// Scramble it.
				a ^= b << 11;
				d += a;
				b += c;
				b ^= c >>> 2;
				e += b;
				c += d;
				c ^= d << 8;
				f += c;
				d += e;
				d ^= e >>> 16;
				g += d;
				e += f;
				e ^= f << 10;
				h += e;
				f += g;
				f ^= g >>> 4;
				a += f;
				g += h;
				g ^= h << 8;
				b += g;
				h += a;
				h ^= a >>> 9;
				c += h;
				a += b;

				this.memory[ i            ] = a;
				this.memory[ i + (1 << 0) ] = b;
				this.memory[ i + (1 << 1) ] = c;
				this.memory[ i + (1 << 1) + (1 << 0) ] = d;
				this.memory[ i + (1 << 2) ] = e;
				this.memory[ i + (1 << 2) + (1 << 0) ] = f;
				this.memory[ i + (1 << 2) + (1 << 1) ] = g;
				this.memory[ i + (1 << 2) + (1 << 1) + (1 << 0) ] = h;
			}
		}

		// One batch is produced now, and position is set to SIZE so that the first nextValue
		// returns results[255].
		generate();
		this.position = SIZE;
	}

	private void generate() {
		// b is half of SIZE, 128, the split point: i walks the first half while j reads the second
		// half, then j restarts at 0 while i finishes the second half.
		int  a = 0,       b = SIZE >> 1;
		int  i = 0,       j = b;
		int  k = 0;

		int  index;

		// counter rises by one each batch and is added into accumulator before any word is
		// produced.
		this.counter++;
		this.accumulator += this.counter;

		// index is 255 << 2 = 1020, so (k & index) >>> 2 keeps bits 2 to 9 of k as a word offset
		// from 0 to 255; for example k = 0x404 gives 0x404 & 0x3FC = 4, and 4 >>> 2 = 1.
		index = ( (SIZE - 1) << 2 );

		// Each pass of the loop applies four shift-xor steps to state, in the order <<13, >>>6,
		// <<2, >>>16, and updates four consecutive words, so 128 words take 32 passes.
		while ( i < b ) {
			this.state ^= this.state << 13;
			this.state += this.memory[ j++ ];
			k = this.memory[ i ];
			// The new memory word is the word looked up with the old word k, plus state and
			// accumulator; the output then looks up memory using bits of that new word and adds k.
			this.memory[ i ] = a = this.memory[ (k & index) >>> 2 ] + this.state + this.accumulator;
			// The shift by LOG_SIZE brings bits 10 to 17 of a into the masked range.
			this.results[ i ] = this.accumulator = this.memory[ (a >>> LOG_SIZE & index) >>> 2 ] + k;
			i++;

			this.state ^= this.state >>> 6;
			this.state += this.memory[ j++ ];
			k = this.memory[ i ];
			this.memory[ i ] = a = this.memory[ (k & index) >>> 2 ] + this.state + this.accumulator;
			this.results[ i ] = this.accumulator = this.memory[ (a >>> LOG_SIZE & index) >>> 2 ] + k;
			i++;

			this.state ^= this.state << 2;
			this.state += this.memory[ j++ ];
			k = this.memory[ i ];
			this.memory[ i ] = a = this.memory[ (k & index) >>> 2 ] + this.state + this.accumulator;
			this.results[ i ] = this.accumulator = this.memory[ (a >>> LOG_SIZE & index) >>> 2 ] + k;
			i++;

			this.state ^= this.state >>> 16;
			this.state += this.memory[ j++ ];
			k = this.memory[ i ];
			this.memory[ i ] = a = this.memory[ (k & index) >>> 2 ] + this.state + this.accumulator;
			this.results[ i ] = this.accumulator = this.memory[ (a >>> LOG_SIZE & index) >>> 2 ] + k;
			i++;
		}

		j = 0;
		// The second half runs i from 128 to 255, while j rereads the first half, which the loop
		// above has already updated.
		while ( j < b ) {
			this.state ^= this.state << 13;
			this.state += this.memory[ j++ ];
			k = this.memory[ i ];
			this.memory[ i ] = a = this.memory[ (k & index) >>> 2 ] + this.state + this.accumulator;
			this.results[ i ] = this.accumulator = this.memory[ (a >>> LOG_SIZE & index) >>> 2 ] + k;
			i++;

			this.state ^= this.state >>> 6;
			this.state += this.memory[ j++ ];
			k = this.memory[ i ];
			this.memory[ i ] = a = this.memory[ (k & index) >>> 2 ] + this.state + this.accumulator;
			this.results[ i ] = this.accumulator = this.memory[ (a >>> LOG_SIZE & index) >>> 2 ] + k;
			i++;

			this.state ^= this.state << 2;
			this.state += this.memory[ j++ ];
			k = this.memory[ i ];
			this.memory[ i ] = a = this.memory[ (k & index) >>> 2 ] + this.state + this.accumulator;
			this.results[ i ] = this.accumulator = this.memory[ (a >>> LOG_SIZE & index) >>> 2 ] + k;
			i++;

			this.state ^= this.state >>> 16;
			this.state += this.memory[ j++ ];
			k = this.memory[ i ];
			this.memory[ i ] = a = this.memory[ (k & index) >>> 2 ] + this.state + this.accumulator;
			this.results[ i ] = this.accumulator = this.memory[ (a >>> LOG_SIZE & index) >>> 2 ] + k;
			i++;
		}
	}
}
