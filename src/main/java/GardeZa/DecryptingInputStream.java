package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream for decrypting large files.
 */
class DecryptingInputStream extends InputStream {
    private InputStream source = null; // The source stream.
    private CipherInstance cipher = null; // The cipher
    private byte[] buffer = null; // The buffer
    private int readPos = 0; // The read position in the buffer
    private int bufferEnd = 0; // The end of data in the buffer
    private int carryOver = 0; // The amount of carryover bytes from the last block.
    /**
     * -1 marks the first fill, before any block has been held back.
     */
    private int blockStart = -1; // The start of the final block and the next amount of carryover data.
    private int blockSize = 0; // The cipher block size
    private boolean finished = false; // If the decryption is finished.

    public DecryptingInputStream(InputStream source, CipherInstance cipher) {
        this.source = source;
        this.cipher = cipher;
        
        // blockSize is used for the carryover arithmetic.
        this.blockSize = CryptoUtils3.getMaxValue(cipher);
        
        // Room for 10000 cipher blocks
        this.buffer = new byte[CryptoUtils3.getMaxValue(cipher) * 10000];
    }
    
    /**
     * Finishes the decryption process.
     */
    public void finishDecrypt() {
        // Decrypts the held-back final bytes and makes the whole result readable; decryptFinal
        // replaces the buffer.
        try {
            buffer = cipher.decryptFinal(buffer, blockStart, carryOver);
            bufferEnd = buffer.length;
            finished = true;
        } catch (Exception ex) {
            throw new ApiException(2803, "Could not decode message.");
        }
    }
    
    /**
     * Fills the buffer.
     */
    private void fillBuffer() throws IOException {
        
        // Read a block
        readPos = 0;
        bufferEnd = 0;
        // -1 signals end of stream to read().
        if (finished) {
            bufferEnd = -1;
            return;
        }
        
        // Moves the held-back tail to the front and appends fresh input after it.
        if (blockStart > -1) {
            
            // Move the bytes to the beginning
            System.arraycopy(buffer, blockStart, buffer, 0, carryOver);
            
            // Read in the next set of data.
            bufferEnd = source.read(buffer, carryOver, buffer.length - carryOver);
            if (bufferEnd < 0) {
                bufferEnd = 0;
            }
            
            // Total size
            bufferEnd += carryOver;
            
            // Carryover
            carryOver = bufferEnd % blockSize;
            if (carryOver == 0) {
                carryOver = blockSize;
            }
            blockStart = bufferEnd == 0 ? 0 : bufferEnd - carryOver;
            
        } else {
            bufferEnd = source.read(buffer, 0, buffer.length);
            
            // Carryover
            carryOver = bufferEnd % blockSize;
            if (carryOver == 0) {
                carryOver = blockSize;
            }
            blockStart = bufferEnd - carryOver;
        }
        
        // With no data, or nothing left beyond the held-back block, the stream finishes.
        if (bufferEnd <= 0 || blockStart <= 0) {
            finishDecrypt();
            
        } else {
            byte[] output = new byte[blockStart];
        
            // Decrypt
            try {
                bufferEnd = cipher.decryptUpdate(buffer, 0, blockStart, output, 0);
            } catch (Exception ex) {
                throw new ApiException(2801, "Unknown crypto error: " + ApiException.describe(ex));
            }
            
            System.arraycopy(output, 0, buffer, 0, output.length);
            
            // Zero output bytes from an update fills again so that read() never sees an empty
            // buffer before the end.
            if (bufferEnd == 0) {
                fillBuffer();
            }
        }
    }

    @Override
    public int read() throws IOException {
        
        // See if we need to fill the buffer.
        if (readPos >= bufferEnd) {
            fillBuffer();
            
            // See if this is the end.
            if (bufferEnd <= 0) {
                return -1;
            }
        }
        
        // Return next byte.
        return buffer[readPos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int total = 0;
        
        while (total < len) {
            
            // See if we need to fill the buffer.
            if (readPos >= bufferEnd) {
                fillBuffer();
            }
            
            // See if this is the end.
            if (bufferEnd <= 0) {
                break;
            }
            
            // Transfer data
            int toCopy = Math.min(len - total, bufferEnd - readPos);
            System.arraycopy(buffer, readPos, b, off + total, toCopy);
            total += toCopy;
            readPos += toCopy;
        }
        
        // Returns -1 only when no bytes were copied at all.
        return total == 0 ? -1 : total;
    }
    
    @Override
    public int available() throws IOException {
        // Rounded up to the next whole block; 20 bytes with 16-byte blocks gives 32, and an exact
        // multiple gains one more block.
        int avail = bufferEnd - readPos + source.available();
        int extra = avail % CryptoUtils3.getMaxValue(cipher);
        if (extra > 0) {
            avail = avail - extra + CryptoUtils3.getMaxValue(cipher);
        } else {
            avail += CryptoUtils3.getMaxValue(cipher);
        }
        
        return avail > 0 ? avail : 0;
    }
    
    /**
     * Skips decrypted bytes by reading them through the decryptor.
     */
    @Override
    public long skip(long n) throws IOException {
        // Reads and discards decrypted data so the buffered state stays in step
        return super.skip(n);
    }
    
    @Override
    public void close() throws IOException {
        source.close();
    }
}
