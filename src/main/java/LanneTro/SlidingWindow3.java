/*
 * Ring buffer for a decoder window. Literal bytes, back-reference copies and raw runs from a
 * BitReader2 are written at writePos, and readTo drains the oldest unread bytes. pendingBytes
 * counts bytes written but not yet drained. Positions wrap with windowMask, so the size must be a
 * power of two.
 */
package LanneTro;

public class SlidingWindow3 {
    private int windowSize = 0;
    private int windowMask = 0;
    private byte[] buffer = null;
    private int pendingBytes = 0;
    private int writePos = 0;

    public SlidingWindow3(int size) {
        windowSize = size;
        windowMask = size - 1;
        buffer = new byte[size];
    }

    public void writeByte(int item) {
        pendingBytes++;
        buffer[writePos++] = (byte) item;
        writePos &= windowMask;

    }

    private void copyRing(int source, int count, int distance) {
        for (int index = 0; index < count; ++index) {
            buffer[writePos++] = buffer[source++];
            writePos &= windowMask;
            source &= windowMask;
        }

    }

    public void copyMatch(int length, int offset) {
        pendingBytes += length;
        // Subtraction binds before the mask: with size 8, writePos 2 and offset 3, (2-3)&7 gives
        // 7.
        int source = writePos - offset & windowMask;
        int limit = windowSize - length;
        if (source <= limit && writePos < limit) {
            // Without overlap a single arraycopy is enough. When length exceeds offset, the
            // forward byte loop re-reads bytes it just wrote, so offset 1 and length 5 repeat the
            // last byte five times.
            if (length <= offset) {
                System.arraycopy(buffer, source, buffer, writePos, length);
                writePos += length;
            } else {
                for (int temp = 0; temp < length; ++temp) {
                    buffer[writePos++] = buffer[source + temp];
                }
            }
        } else {
            // Either range may cross the buffer end, so every step is masked.
            copyRing(source, length, offset);
        }

    }

    public int readFrom(BitReader2 input, int length) throws ServiceException {
        // Clamps the length to the free space and to the bytes left in the input, then splits the
        // read at the buffer end; the second read runs only if the first filled its part.
        if (windowSize - pendingBytes < length) {
            length = windowSize - pendingBytes;
        }

        if (input.bytesRemaining() < length) {
            length = input.bytesRemaining();
        }

        int read;
        int space = windowSize - writePos;
        if (length > space) {
            read = input.readBytes(buffer, writePos, space);
            if (read == space) {
                read += input.readBytes(buffer, 0, length - space);
            }
        } else {
            read = input.readBytes(buffer, writePos, length);
        }

        writePos = writePos + read & windowMask;
        pendingBytes += read;
        return read;
    }

    public int getFreeSpace() {
        return windowSize - pendingBytes;
    }

    public int getPendingBytes() {
        return pendingBytes;
    }

    public int readTo(byte[] dest, int offset, int length) throws ServiceException {
        int end = writePos;
        if (length > pendingBytes)
            length = pendingBytes;
        else
            end = writePos - pendingBytes + length & windowMask;
        int count = length;
        // When the requested span crosses the buffer end, its older part is copied from the tail
        // first. With size 8, writePos 2, five bytes pending and length 5, end is 2, so
        // buffer[5..8] is copied, then buffer[0..2].
        int wrapped = length - end;
        if (wrapped > 0) {
            System.arraycopy(buffer, windowSize - wrapped, dest, offset, wrapped);
            offset += wrapped;
            length = end;
        }

        System.arraycopy(buffer, end - length, dest, offset, length);
        pendingBytes -= count;
        if (pendingBytes < 0)
            throw new ServiceException(199, "window not filled");

        return count;
    }
}
