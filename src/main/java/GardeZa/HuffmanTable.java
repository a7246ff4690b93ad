/*
 * Builds a lookup table for canonical prefix codes from per-symbol code lengths and decodes one
 * symbol at a time from a bit reader. The first 512 entries are indexed directly by the next 9
 * input bits, and codes longer than 9 bits go through subtables stored after them. Each entry
 * packs symbol << 4 | length, while a negative entry points to a subtable as -offset << 4 |
 * longest length.
 */
package GardeZa;

class HuffmanTable {
    private short[] table;

    static HuffmanTable fixedLiteralTable() {
        try {
            byte[] codeLengths = new byte[288];

            int i;
            for(i = 0; i < 144; ++i) {
                codeLengths[i] = 8;
            }

            for(i = 144; i < 256; ++i) {
                codeLengths[i] = 9;
            }

            for(i = 256; i < 280; ++i) {
                codeLengths[i] = 7;
            }

            for(i = 280; i < 288; ++i) {
                codeLengths[i] = 8;
            }

            // These lengths add up exactly (24·2^9 + 152·2^8 + 112·2^7 = 65536), so the 101 branch
            // is not reached for this table.
            return new HuffmanTable(codeLengths);
        } catch (CodedException2 ex) {
            if (ex.getErrorCode() == 101) {
                return null;
            } else {
                throw ex;
            }
        }
    }

    static HuffmanTable fixedDistanceTable() {
        try {
            byte[] codeLengths = new byte[32];

            for(int i = 0; i < 32; ++i) {
                codeLengths[i] = 5;
            }

            return new HuffmanTable(codeLengths);
        } catch (CodedException2 ex) {
            if (ex.getErrorCode() == 101) {
                return null;
            } else {
                throw ex;
            }
        }
    }

    HuffmanTable(byte[] codeLengths) throws CodedException2 {
        this.build(codeLengths);
    }

    private void build(byte[] codeLengths) throws CodedException2 {
        int[] bl_count = new int[16];

        int i;
        for(i = 0; i < 16; ++i) {
            bl_count[i] = 0;
        }

        int[] next_code = new int[16];

        for(i = 0; i < 16; ++i) {
            next_code[i] = 0;
        }

        for(i = 0; i < codeLengths.length; ++i) {
            if (codeLengths[i] > 0) {
                ++bl_count[codeLengths[i]];
            }
        }

        i = 0;
        int size = 512;

        int code;
        for(code = 1; code <= 15; ++code) {
            next_code[code] = i;
            // Codes are left-aligned in 16 bits: a code of length len takes 2^(16-len) of the
            // space, and next_code[len] holds the first code of that length.
            i += bl_count[code] << 16 - code;
            if (code >= 10) {
                // The mask keeps bits 7 and up, the 9-bit prefix; each prefix this length spans
                // adds 2^(len-9) subtable slots.
                int start = i & 130944;
                int end = next_code[code] & 130944;
                size += start - end >> 16 - code;
            }
        }

        // A complete set of codes sums to exactly 65536, whose low 15 bits are zero; sums with any
        // of those bits set are rejected.
        if ((i & 32767) != 0) {
            throw new CodedException2(101, "Code lengths don't add up ");
        } else {
            this.table = new short[size];
            int start = 512;

            // Longest lengths go first, so a prefix shared by several lengths is assigned once, to
            // the longest, and gets a subtable of 2^(len-9) entries.
            for(code = 15; code >= 10; --code) {
                int end = i & 130944;
                i -= bl_count[code] << 16 - code;

                for(int bits = i & 130944; bits < end; bits += 128) {
                    this.table[BaseExtension.reverseBits(bits)] = (short)(-start << 4 | code);
                    start += 1 << code - 9;
                }
            }

            for(int n = 0; n < codeLengths.length; ++n) {
                int len = codeLengths[n];
                if (len != 0) {
                    int code2 = next_code[len];
                    int rev = BaseExtension.reverseBits(code2);
                    if (len <= 9) {
                        do {
                            // A code of len ≤ 9 bits leaves 9 - len bits free, so its entry
                            // repeats every 2^len slots; a 7-bit code fills 4 of the 512.
                            this.table[rev] = (short)(n << 4 | len);
                            rev += 1 << len;
                        } while(rev < 512);
                    } else {
                        // The primary entry for the low 9 bits holds the subtable offset and its
                        // longest length, and the remaining bits (rev >> 9) index the subtable.
                        short entry = this.table[rev & 511];
                        int maxRev = 1 << (entry & 15);
                        int subStart = -(entry >> 4);

                        do {
                            this.table[subStart | rev >> 9] = (short)(n << 4 | len);
                            rev += 1 << len;
                        } while(rev < maxRev);
                    }

                    next_code[len] = code2 + (1 << 16 - len);
                }
            }

        }
    }

    public int decodeSymbol(BitReader pInput) {
        int lookahead = pInput.peekBits(9);
        int symb;
        if (lookahead >= 0) {
            symb = this.table[lookahead];
            if (symb >= 0) {
                pInput.skipBits(symb & 15);
                return symb >> 4;
            }

            int subtable = -(symb >> 4);
            int bitlen = symb & 15;
            lookahead = pInput.peekBits(bitlen);
            if (lookahead >= 0) {
                symb = this.table[subtable | lookahead >> 9];
                pInput.skipBits(symb & 15);
                return symb >> 4;
            }

            bitlen = pInput.availableBits();
            lookahead = pInput.peekBits(bitlen);
            symb = this.table[subtable | lookahead >> 9];
            // Near the end of input only the bits present are peeked, and the symbol is accepted
            // only if its code fits in them; otherwise the method falls through to -1.
            if ((symb & 15) <= bitlen) {
                pInput.skipBits(symb & 15);
                return symb >> 4;
            }
        } else {
            int bitlen = pInput.availableBits();
            lookahead = pInput.peekBits(bitlen);
            symb = this.table[lookahead];
            if (symb >= 0 && (symb & 15) <= bitlen) {
                pInput.skipBits(symb & 15);
                return symb >> 4;
            }
        }

        return -1;
    }
}
