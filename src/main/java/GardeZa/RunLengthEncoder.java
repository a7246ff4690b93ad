/*
 * Turns the inherited lengths array into run-length symbols as DEFLATE does for code lengths,
 * stores them with their extra bits, and then counts or writes them through another
 * HuffmanEncoder. handleSingleSymbol must run first, since countSymbols and writeTo read the
 * arrays and symbolCount it fills.
 */
package GardeZa;

class RunLengthEncoder extends HuffmanEncoder {
   /**
    * Parallel arrays by symbol index; rleData and rleLengthBits are only read for symbols 16, 17
    * and 18.
    */
   byte[] encodedSymbols;
   int[] rleData;
   int[] rleLengthBits;
   int symbolCount = 0;

   public RunLengthEncoder(int symbolBits, int maxCodeLength) {
      super(symbolBits, maxCodeLength);
      this.symbolCount = 0;
   }

   // Counts the entries from start on that equal value, at most maxRun of them.
   private int scanRun(int value, int start, int maxRun) {
      int count = 0;

      for(; start < this.lengths.length && count < maxRun; ++count) {
         if(this.lengths[start++] != value) {
            return count;
         }
      }

      return count;
   }

   public void handleSingleSymbol() {
      int pos = 0;
      this.encodedSymbols = new byte[this.lengths.length];
      this.rleData = new int[this.lengths.length];
      this.rleLengthBits = new int[this.lengths.length];

      while(pos < this.lengths.length) {
         int runLength;
         int next;
         if(this.lengths[pos] == 0) {
            // Zero runs span at most 138 entries: 11 or more become 18 with run minus 11 in 7
            // bits, 3 to 10 become 17 with run minus 3 in 3 bits, shorter ones a plain 0.
            runLength = 1 + this.scanRun(0, pos + 1, 137);
            next = pos + runLength;
            // Trailing zeros are dropped; if nothing has been emitted yet, a single 0 symbol is
            // written instead.
            if(next == this.lengths.length) {
               if(this.symbolCount == 0) {
                  this.encodedSymbols[this.symbolCount++] = 0;
               }

               return;
            }

            if(runLength >= 11) {
               this.rleLengthBits[this.symbolCount] = 7;
               this.rleData[this.symbolCount] = runLength - 11;
               this.encodedSymbols[this.symbolCount++] = 18;
               pos += runLength;
            } else if(runLength >= 3) {
               this.rleLengthBits[this.symbolCount] = 3;
               this.rleData[this.symbolCount] = runLength - 3;
               this.encodedSymbols[this.symbolCount++] = 17;
               pos += runLength;
            } else {
               this.encodedSymbols[this.symbolCount++] = 0;
               pos += 1;
            }
         } else {
            // The length is emitted once, then 16 covers the repeats: for 5,5,5,5,5 the run is 5,
            // giving 5 then 16 with extra value 1, and pos advances by 5.
            runLength = 1 + this.scanRun(this.lengths[pos], pos + 1, 6);
            this.encodedSymbols[this.symbolCount++] = this.lengths[pos];
            next = pos + 1;
            if(runLength >= 4) {
               this.rleData[this.symbolCount] = (byte)(runLength - 4);
               this.rleLengthBits[this.symbolCount] = 2;
               this.encodedSymbols[this.symbolCount++] = 16;
               pos = next + runLength - 1;
            } else {
               pos = next;
            }
         }
      }
   }

   public void writeTo(BitOutputBuffer2 writer, HuffmanEncoder tree) {
      tree.setBitWriter(writer);

      for(int i = 0; i < this.symbolCount; ++i) {
         tree.writeSymbol(this.encodedSymbols[i]);
         if(this.encodedSymbols[i] > 15) {
            writer.writeBits(this.rleData[i], this.rleLengthBits[i]);
         }
      }

   }

   public void countSymbols(HuffmanEncoder tree) {
      for(int i = 0; i < this.symbolCount; ++i) {
         ++tree.frequencies[this.encodedSymbols[i]];
      }

   }
}
