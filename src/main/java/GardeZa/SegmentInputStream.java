/*
 * Presents the byte range from start to start+size of a DataFile as an InputStream. It tracks its
 * own position and seeks the file there before each read, so results do not depend on where the
 * file was last left.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class SegmentInputStream extends InputStream
{
	public SegmentInputStream(DataFile file, long start, long size) {
		this.file = file;
		this.position = start;
		this.end = start + size;
	}
	public int available() {
		return (int)(end - position);
	}
	public int read() throws IOException {
		if (position == end)
			return -1;
		file.seek(position++);
		return file.readByte() & 0xFF;
	}
	public int read(byte[] b, int off, int len) throws IOException {
		// Limits len to the bytes still in the segment, so with 10 left and len 64, at most 10 are
		// read. It returns -1 once none remain.
		if (len > end - position) {
			len = (int)(end - position);
			if (len == 0)
				return -1;
		}
		file.seek(position);
		int count = file.read(b, off, len);
		// Position advances by count, the number of bytes actually read, after any positive read.
		if (count > 0)
			position += count;
		return count;
	}
	public long skip(long n) {
		if (n < 0)
			return 0;
		if (n > end - position)
			n = end - position;
		position += n;
		return n;
	}
	
	DataFile file;
	long position;
	long end;
}
