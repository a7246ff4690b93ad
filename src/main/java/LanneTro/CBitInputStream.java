package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bit reader of the unix compress (LZW) format: codes are read least significant bit first, and
 * the codes of one width come in groups of eight, so a group of n-bit codes takes n bytes.
 */
class CBitInputStream {

    private byte[] buffer = new byte[8192];
    /** Bytes held in buffer. */
    private int length = 0;
    /** Position of the next bit in buffer; it may lie past length after a skip. */
    private int bitPos = 0;
    /** Bits read or skipped since the codes of the current width began. */
    private long bitsSinceGroup = 0;

    /**
     * The number of bits held and not read yet.
     */
    int getBitCount() {
	return Math.max(0, length * 8 - bitPos);
    }

    boolean needsFillUp(int bits) {
	return getBitCount() < bits;
    }

    /**
     * Drops the bytes already read and reads more from the stream, until at least 16 bits (the
     * widest code) are held or the stream ends. Returns the number of bytes read, or -1 at the end
     * of the stream.
     */
    int fillUp(InputStream input) throws IOException {
	dropReadBytes();
	int total = 0;
	while (length * 8 - bitPos < 16 && length < buffer.length) {
	    int count = input.read(buffer, length, buffer.length - length);
	    if (count < 0)
		break;
	    length += count;
	    total += count;
	}
	return (total > 0) ? total : -1;
    }

    /**
     * Reads a code of the given number of bits.
     */
    int getBits(int bits) {
	int value = 0;
	for (int i = 0; i < bits; i++) {
	    int bit = (buffer[bitPos >> 3] >> (bitPos & 7)) & 1;
	    value |= bit << i;
	    bitPos++;
	}
	bitsSinceGroup += bits;
	return value;
    }

    /**
     * Passes over the rest of the current group of eight codes of the given width.
     */
    void skipToBoundary(int bits) {
	long group = 8L * bits;
	long rest = bitsSinceGroup % group;
	if (rest != 0) {
	    bitPos += (int) (group - rest);
	    bitsSinceGroup += group - rest;
	}
    }

    /**
     * Drops the bytes already read; the codes that follow start a new group.
     */
    void compact() {
	dropReadBytes();
	bitsSinceGroup = 0;
    }

    private void dropReadBytes() {
	int drop = Math.min(bitPos >> 3, length);
	System.arraycopy(buffer, drop, buffer, 0, length - drop);
	length -= drop;
	bitPos -= drop * 8;
    }
}
