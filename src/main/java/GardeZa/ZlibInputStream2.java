/*
 * Reads a zlib stream: it checks the two-byte header, inflates the body through the base stream,
 * and keeps an Adler-32 checksum of every byte returned. verifyFooter compares that checksum with
 * the four trailing bytes. The header is read either in the constructor or lazily on the first
 * read, unless setHeaderRead marks it as already consumed.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream2 extends Capabilities{
    private static int ADLER32_SIZE = 4;
    private boolean headerRead = false;
    private Adler32Checksum checksum = new Adler32Checksum();

    public ZlibInputStream2(InputStream in) throws IOException {
        this(in, true);
    }

    /**
     * With hasHeader false the header is read on the first read call instead, unless
     * setHeaderRead(true) is called first.
     */
    public ZlibInputStream2(InputStream in, boolean hasHeader) throws IOException {
        super(in, new StreamInflater(), 4096);
        if(hasHeader){
            readHeader();
        }
    }

    public void readHeader() throws IOException {
        int h1 = source.read();
        if(h1==-1){
            throw new IOException("The ZLIB header is invalid.");
        }
        int h2 = source.read();
        if(h2==-1){
            throw new IOException("The ZLIB header is invalid.");
        }
        // The low four bits of the first byte are the compression method, and only 8 (deflate) is
        // accepted.
        int cm = (h1 & 0x0f);
        if(cm != 8){
            throw new IOException("Unsupported compression algorithm, or stream is not in zlib format.");
        }
        int h1_window = (h1 & 0xf0);
        // The high four bits give the window size, and values above 7 (masked value above 127) are
        // rejected.
        if(h1_window > 127){
            throw new IOException("Unsupported LZ77 window size.");
        }
        int window = (h2 & 0x20);
        // Bit 0x20 of the second byte marks a preset dictionary, which is not supported.
        if(window == 32){
            throw new IOException("Dictionaries are not supported.");
        }
        // Both bytes read as a 16-bit number must be divisible by 31; for example 0x78 0x9C gives
        // 30876, which is 31 times 996.
        if((((h1 << 8) + h2) % 31)!= 0){
            throw new IOException("FCHECK value is incorrect.");
        }
        // The position counts the two header bytes that were consumed.
        position += 2;
        headerRead = true;
    }

    public void setHeaderRead(boolean ar){
        this.headerRead = ar;
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException{
        if(!headerRead){
            readHeader();
        }
        // The checksum covers the decompressed bytes actually returned, so every byte must pass
        // through this method for the footer check to hold.
        int readSize = super.read(data, offset, length);
        if(readSize > 0){
            checksum.update(data, offset, readSize);
        }
        return readSize;
    }

    @Override
    protected void verifyFooter() throws IOException{
        //read ADLER 32 check sum
        byte[] bytesData = readFooter(ADLER32_SIZE);
        // The trailer bytes are compared one by one with the checksum's bytes, and the first
        // difference throws error code 127.
        byte[] checksumData = checksum.getBytes();
        for(int i=0; i<bytesData.length; i++){
            if(bytesData[i] != checksumData[i]){
                throw new CodedException2(127, "The Adler-32 checksum is incorrect.");
            }
        }
    }

}
