/*
 * Builds a two-level lookup table for canonical Huffman codes from per-symbol code lengths, then
 * uses it to decode symbols from a bit reader. The first 512 entries are indexed by the next 9
 * input bits, reversed. Each holds symbol << 4 | length, or, for longer codes, a negative subtable
 * start << 4 | maximum length. The two factories return null when construction fails with code
 * 101.
 */
package LanneTro;

class HuffmanTree {

	private short[] table;

	static HuffmanTree fixedLiteralTree() {
		try {
			// The runs fill the 16-bit code space exactly: 152 eight-bit, 112 nine-bit and 24
			// seven-bit codes sum to 65536.
			byte[] codeLengths = new byte[288];
			for (int i = 0; i < 144; i++) {
				codeLengths[i] = 8;
			}
			for (int i = 144; i < 256; i++) {
				codeLengths[i] = 9;
			}
			for (int i = 256; i < 280; i++) {
				codeLengths[i] = 7;
			}
			for (int i = 280; i < 288; i++) {
				codeLengths[i] = 8;
			}
			return new HuffmanTree(codeLengths);
		} catch (PgpException ex) {
			if (ex.getCode() == 101)
				return null;
			throw ex;
		}
	}
	

	static HuffmanTree fixedDistanceTree() {
		try {
			// Thirty-two 5-bit codes give 32 << 11 = 65536, a full space needing no subtables.
			byte[] codeLengths = new byte[32];
			for (int i = 0; i < 32; i++) {
				codeLengths[i] = 5;
			}

			return new HuffmanTree(codeLengths);
		} catch (PgpException ex) {
			if (ex.getCode() == 101)
				return null;
			throw ex;
		}
	}

	HuffmanTree(byte[] codeLengths) throws PgpException {
		buildTable(codeLengths);
	}

	private void buildTable(byte[] codeLengths) throws PgpException {
		int[] blCount = new int[16];
		for (int i = 0; i < 16; i++) {
			blCount[i] = 0;
		}
		int[] nextCode = new int[16];
		for (int i = 0; i < 16; i++) {
			nextCode[i] = 0;
		}

		for (int i = 0; i < codeLengths.length; i++) {
			if (codeLengths[i] > 0) {
				blCount[codeLengths[i]]++;
			}
		}

		int code = 0;
		int tableSize = 512;
		for (int bits = 1; bits <= 15; bits++) {
			nextCode[bits] = code;
			// Codes are left-aligned in 16 bits, so each code of this length advances by 1 << (16
			// - bits).
			code += blCount[bits] << (16 - bits);
			if (bits >= 10) {
				// Adds 1 << (bits - 9) subtable entries per new 9-bit prefix reached.
				tableSize += ((code & 0x0001ff80) - (nextCode[bits] & 0x0001ff80)) >> (16 - bits);
			}
		}

		// A complete set ends at exactly 1 << 16; leftover low bits reject the lengths.
		if ((code & 0x00007fff) != 0) {
			throw new PgpException(101,
					"Code lengths don't add up ");
		}

		this.table = new short[tableSize];

		int ptr = 512;
		// Longest lengths go first, so each prefix's subtable is sized for the longest code under
		// it.
		for (int bits = 15; bits >= 10; bits--) {
			int cstart = code & 0x0001ff80;
			int cend = code - (blCount[bits] << (16 - bits));
			for (int j = cend & 0x0001ff80; j < cstart; j += 1 << 7) {
				this.table[HuffmanEncoder.reverse16(j)] = (short) (-ptr << 4 | bits);
				ptr += 1 << (bits - 9);
			}
			code = cend;
		}

		for (int i = 0; i < codeLengths.length; i++) {
			int bits = codeLengths[i];
			if (bits == 0) {
				continue;
			}
			code = nextCode[bits];
			int revcode = HuffmanEncoder.reverse16(code);
			if (bits <= 9) {
				do {
					// A 7-bit code fills 4 of the 512 slots.
					this.table[revcode] = (short) (i << 4 | bits);
					revcode += 1 << bits;
				} while (revcode < 512);
			} else {
				int subTree = this.table[revcode & 0x01ff];
				int treeLen = 1 << (subTree & 0x0f);
				subTree = -(subTree >> 4);
				do {
					this.table[subTree | (revcode >> 9)] = (short) (i << 4 | bits);
					revcode += 1 << bits;
				} while (revcode < treeLen);
			}
			nextCode[bits] = code + (1 << (16 - bits));
		}
	}

	public int decode(BitReader3 input) {
		// try with one lookup
		int lookahead = input.peekBits(9);
		if (lookahead >= 0) {
			int sym = this.table[lookahead];

			int b = sym & 15;
			if (sym >= 0) {
				input.skipBits(b);
				// this is the next symbol
				return sym >> 4;
			}
			int subtree = -(sym >> 4);
			// lookup in tree again
			int bitlen = sym & 0x0f;
			// Bits past the first 9 index the subtable.
			lookahead = input.peekBits(bitlen);
			if (lookahead >= 0) {
				sym = this.table[subtree | (lookahead >> 9)];
				b = sym & 15;
				input.skipBits(b);
				return sym >> 4;
			} else {
				int bits = input.availableBits();
				lookahead = input.peekBits(bits);
				sym = this.table[subtree | (lookahead >> 9)];
				if ((sym & 15) > bits) {
					// we run out of input
					return -1;
				}
				b = sym & 15;
				input.skipBits(b);
				return sym >> 4;
			}
		} else {
			// With under 9 bits left, only a direct entry that fits is accepted.
			int bits = input.availableBits();
			lookahead = input.peekBits(bits);
			int sym = this.table[lookahead];
			if (sym >= 0 && (sym & 15) <= bits) {
				int b = sym & 15;
				input.skipBits(b);
				return sym >> 4;
			} else {
				// run out of input
				return -1;
			}
		}
	}
}
