package LanneTro;

class ZeroRunEncoder extends RowReader {
  byte[] codes;
  int[] extraValues;
  int[] extraBits;

  int codeCount = 0;

  public ZeroRunEncoder(int bytes, int offsetBytes) {
    super(bytes, offsetBytes);
    codeCount = 0;
  }

  private int countRun(int value, int index, int max) {
    int count = 0;
    // index is post-incremented even on the failing compare, but only matches are counted.
    while(index < data.length && count < max && data[index++] == value)
      count++;
    return count;
  }

  /**
   * Encode with several run length codes:
   *   Code 0-15 is for a byte of that value.
   *   Code 16   repeats the prior value; 2 extra bits hold the run length minus 4.
   *   Code 17   is a run of zeros; 3 extra bits hold the run length minus 3.
   *   Code 18   is a run of zeros; 7 extra bits hold the run length minus 11.
   * Trailing zeros are not encoded.
   */
  public void encode() {
    int i = 0;
    codes = new byte[data.length];
    extraValues = new int[data.length];
    extraBits = new int[data.length];

    while(i < data.length) {
      byte value = data[i];

      int run = 0;
      if(value == 0) {
        // The run is capped at 138, the most that code 18 can hold with 7 extra bits (138 - 11 =
        // 127).
        run = 1 + countRun(0, 1 + i, 10 + (1 << 7) - 1);
        if(i + run == data.length) {
          // An all-zero input still emits one code 0 so the output is never empty.
          if(codeCount == 0)
            codes[codeCount++] = 0;
          return;
        } else if(run >= 11) { // x7
          extraBits[codeCount] = 7;
          extraValues[codeCount] = run - 11;
          codes[codeCount++] = 18;
          i += run;
          continue;
        } else if(run >= 3) { // x3
          extraBits[codeCount] = 3;
          extraValues[codeCount] = run - 3;
          codes[codeCount++] = 17;
          i += run;
          continue;
        } else {
          // One or two zeros are written as literal codes, since code 17 needs at least 3.
          codes[codeCount++] = value;
          i++;
          continue;
        }
      }
      // Next, try to find runs of a single value:
      run = 1 + countRun(value, 1 + i, 3 + (1 << 2) - 1);

      // The value itself is written first; code 16 only repeats the prior one.
      codes[codeCount++] = value;
      i++;
      if(run < 4)
        continue;

      // x2 more reps:
      extraValues[codeCount] = (byte)(run - 4);
      extraBits[codeCount] = 2;
      codes[codeCount++] = 16;
      // The loop already advanced by one, so run - 1 more bytes are skipped, e.g. run 7 gives
      // value, then 16 with extra value 3.
      i += run - 1;
    }
  }

  public void writeTo(JsonBuilder buffer, RowReader reader) {
    reader.writeHeader(buffer);
    for(int i = 0; i < codeCount; i++) {
      reader.writeCode(codes[i]);
      // Only codes 16 to 18 carry extra bits.
      if(codes[i] > 15) {
        buffer.writeBits(extraValues[i], extraBits[i]);
      } // else, code byte already written above.
    }
  }

  public void countCodes(RowReader reader) {
    for(int i = 0; i < codeCount; i++) {
      // Codes are used directly as indices, so counts needs at least 19 slots.
      reader.counts[codes[i]]++;
    }
  }
}
