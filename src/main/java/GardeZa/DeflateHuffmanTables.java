/*
 * Supplies the fixed base and extra-bit tables for lengths and distances to the inherited
 * HuffmanInflater logic and starts a decoder with empty input, a 65536-byte window and no output.
 * In the DEFLATE scheme these tables follow, a decoded length or distance code indexes a base
 * value and an extra-bit count, and the value is the base plus a number read in that many bits.
 * Only the tables and the starting state are defined here; the decoding itself is inherited.
 */
package GardeZa;

public class DeflateHuffmanTables extends HuffmanInflater {

    // / <summary>
    // / Builds a new default table instance
    // / </summary>
    public DeflateHuffmanTables() {
        // Tables are filled first, then the decoding state is set to its start values; the
        // superclass must already have allocated the four arrays with at least 29 length and 32
        // distance slots.
        this.initTables();

        this.state = 0;
        this.bitsNeeded = 0;
        this.input = new BitBuffer2();
        // 65536 bytes cover the farthest distance the tables allow: base 49153 with 14 extra bits
        // all set gives 49153 + 16383 = 65536.
        this.window = new SlidingWindow2(65536);
        this.outputLength = 0;
    }

    // / <summary>
    // / Populates the Huffman tables with predefined data
    // / </summary>
    @Override
    protected void initTables() {
        // Each length range ends just below the next base: index 8 is 11 with 1 extra bit, giving
        // 11 or 12, and index 9 starts at 13.
        int lengthPos = 0;

        this.lengthBase[lengthPos++] = 3;
        this.lengthBase[lengthPos++] = 4;
        this.lengthBase[lengthPos++] = 5;
        this.lengthBase[lengthPos++] = 6;
        this.lengthBase[lengthPos++] = 7;
        this.lengthBase[lengthPos++] = 8;
        this.lengthBase[lengthPos++] = 9;
        this.lengthBase[lengthPos++] = 10;
        this.lengthBase[lengthPos++] = 11;
        this.lengthBase[lengthPos++] = 13;
        this.lengthBase[lengthPos++] = 15;
        this.lengthBase[lengthPos++] = 17;
        this.lengthBase[lengthPos++] = 19;
        this.lengthBase[lengthPos++] = 23;
        this.lengthBase[lengthPos++] = 27;
        this.lengthBase[lengthPos++] = 31;
        this.lengthBase[lengthPos++] = 35;
        this.lengthBase[lengthPos++] = 43;
        this.lengthBase[lengthPos++] = 51;
        this.lengthBase[lengthPos++] = 59;
        this.lengthBase[lengthPos++] = 67;
        this.lengthBase[lengthPos++] = 83;
        this.lengthBase[lengthPos++] = 99;
        this.lengthBase[lengthPos++] = 115;
        this.lengthBase[lengthPos++] = 131;
        this.lengthBase[lengthPos++] = 163;
        this.lengthBase[lengthPos++] = 195;
        this.lengthBase[lengthPos++] = 227;
        // The last entry, index 28, restarts at base 3 and pairs with 16 extra bits below,
        // spanning 3 to 3 + 65535 = 65538 instead of one fixed length.
        this.lengthBase[lengthPos++] = 3;

        int lengthBitsPos = 0;

        // Eight entries take 0 extra bits, then four each take 1 to 5, and the last takes 16;
        // index 27 gives 227 plus 0 to 31, so 227 to 258.
        this.lengthExtraBits[lengthBitsPos++] = 0;
        this.lengthExtraBits[lengthBitsPos++] = 0;
        this.lengthExtraBits[lengthBitsPos++] = 0;
        this.lengthExtraBits[lengthBitsPos++] = 0;
        this.lengthExtraBits[lengthBitsPos++] = 0;
        this.lengthExtraBits[lengthBitsPos++] = 0;
        this.lengthExtraBits[lengthBitsPos++] = 0;
        this.lengthExtraBits[lengthBitsPos++] = 0;
        this.lengthExtraBits[lengthBitsPos++] = 1;
        this.lengthExtraBits[lengthBitsPos++] = 1;
        this.lengthExtraBits[lengthBitsPos++] = 1;
        this.lengthExtraBits[lengthBitsPos++] = 1;
        this.lengthExtraBits[lengthBitsPos++] = 2;
        this.lengthExtraBits[lengthBitsPos++] = 2;
        this.lengthExtraBits[lengthBitsPos++] = 2;
        this.lengthExtraBits[lengthBitsPos++] = 2;
        this.lengthExtraBits[lengthBitsPos++] = 3;
        this.lengthExtraBits[lengthBitsPos++] = 3;
        this.lengthExtraBits[lengthBitsPos++] = 3;
        this.lengthExtraBits[lengthBitsPos++] = 3;
        this.lengthExtraBits[lengthBitsPos++] = 4;
        this.lengthExtraBits[lengthBitsPos++] = 4;
        this.lengthExtraBits[lengthBitsPos++] = 4;
        this.lengthExtraBits[lengthBitsPos++] = 4;
        this.lengthExtraBits[lengthBitsPos++] = 5;
        this.lengthExtraBits[lengthBitsPos++] = 5;
        this.lengthExtraBits[lengthBitsPos++] = 5;
        this.lengthExtraBits[lengthBitsPos++] = 5;
        this.lengthExtraBits[lengthBitsPos++] = 16;

        int distPos = 0;

        // Thirty-two distance bases starting at 1, each range joining the next: index 29 is 24577
        // with 13 extra bits, reaching 24577 + 8191 = 32768, just under index 30's base 32769.
        this.distanceBase[distPos++] = 1;
        this.distanceBase[distPos++] = 2;
        this.distanceBase[distPos++] = 3;
        this.distanceBase[distPos++] = 4;
        this.distanceBase[distPos++] = 5;
        this.distanceBase[distPos++] = 7;
        this.distanceBase[distPos++] = 9;
        this.distanceBase[distPos++] = 13;
        this.distanceBase[distPos++] = 17;
        this.distanceBase[distPos++] = 25;
        this.distanceBase[distPos++] = 33;
        this.distanceBase[distPos++] = 49;
        this.distanceBase[distPos++] = 65;
        this.distanceBase[distPos++] = 97;
        this.distanceBase[distPos++] = 129;
        this.distanceBase[distPos++] = 193;
        this.distanceBase[distPos++] = 257;
        this.distanceBase[distPos++] = 385;
        this.distanceBase[distPos++] = 513;
        this.distanceBase[distPos++] = 769;
        this.distanceBase[distPos++] = 1025;
        this.distanceBase[distPos++] = 1537;
        this.distanceBase[distPos++] = 2049;
        this.distanceBase[distPos++] = 3073;
        this.distanceBase[distPos++] = 4097;
        this.distanceBase[distPos++] = 6145;
        this.distanceBase[distPos++] = 8193;
        this.distanceBase[distPos++] = 12289;
        this.distanceBase[distPos++] = 16385;
        this.distanceBase[distPos++] = 24577;
        this.distanceBase[distPos++] = 32769;
        this.distanceBase[distPos++] = 49153;

        int distBitsPos = 0;

        // The first four codes take 0 extra bits, then each count from 1 to 14 is used twice, so
        // entries 30 and 31 both read 14 bits.
        this.distanceExtraBits[distBitsPos++] = 0;
        this.distanceExtraBits[distBitsPos++] = 0;
        this.distanceExtraBits[distBitsPos++] = 0;
        this.distanceExtraBits[distBitsPos++] = 0;
        this.distanceExtraBits[distBitsPos++] = 1;
        this.distanceExtraBits[distBitsPos++] = 1;
        this.distanceExtraBits[distBitsPos++] = 2;
        this.distanceExtraBits[distBitsPos++] = 2;
        this.distanceExtraBits[distBitsPos++] = 3;
        this.distanceExtraBits[distBitsPos++] = 3;
        this.distanceExtraBits[distBitsPos++] = 4;
        this.distanceExtraBits[distBitsPos++] = 4;
        this.distanceExtraBits[distBitsPos++] = 5;
        this.distanceExtraBits[distBitsPos++] = 5;
        this.distanceExtraBits[distBitsPos++] = 6;
        this.distanceExtraBits[distBitsPos++] = 6;
        this.distanceExtraBits[distBitsPos++] = 7;
        this.distanceExtraBits[distBitsPos++] = 7;
        this.distanceExtraBits[distBitsPos++] = 8;
        this.distanceExtraBits[distBitsPos++] = 8;
        this.distanceExtraBits[distBitsPos++] = 9;
        this.distanceExtraBits[distBitsPos++] = 9;
        this.distanceExtraBits[distBitsPos++] = 10;
        this.distanceExtraBits[distBitsPos++] = 10;
        this.distanceExtraBits[distBitsPos++] = 11;
        this.distanceExtraBits[distBitsPos++] = 11;
        this.distanceExtraBits[distBitsPos++] = 12;
        this.distanceExtraBits[distBitsPos++] = 12;
        this.distanceExtraBits[distBitsPos++] = 13;
        this.distanceExtraBits[distBitsPos++] = 13;
        this.distanceExtraBits[distBitsPos++] = 14;
        this.distanceExtraBits[distBitsPos++] = 14;
    }
}
