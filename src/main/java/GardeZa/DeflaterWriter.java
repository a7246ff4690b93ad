package GardeZa;

import java.io.IOException;

/**
 * Supports compression and encryption to a stream.
 */
class DeflaterWriter
{
    protected RewindableSink sink   = null ;
    private byte[]         buffer   = null ;
    protected ByteCodec deflater = null ;
    
    protected KeyStream cipher = null;

    //------------------------------------------------------------------
    //  Construction
    //------------------------------------------------------------------
    
    public DeflaterWriter(
        RewindableSink stream ) 
    {
        this( stream, new LzCompressor() );
    }

    public DeflaterWriter( 
        RewindableSink stream, 
        ByteCodec deflater ) 
    {
        this.sink   = stream ;
        this.buffer = new byte[ 0x1000 ] ;
        this.deflater = deflater ;
    }
    
    public void setLevel(int level) {
        if(deflater instanceof LzCompressor) {
            ((LzCompressor)deflater).setLevel(level);
        }
    }

    //------------------------------------------------------------------
    //  Convenience init methods
    //------------------------------------------------------------------
    
    /**
     * Fetches compressed data from the deflater and writes it.
     */
    private int fillAndWrite() throws IOException {
    	
    	// The deflater fills the shared 4096-byte buffer, and the buffer is encrypted in place
    	// before it is written.
    	int bytesRead = deflater.process( buffer, 0, buffer.length );
    	
    	// Pass it to writeEncrypted for encryption and output.
    	writeEncrypted( buffer, bytesRead );
    	
        return bytesRead;
    }
    
    /**
     * Writes encrypted data to the stream. If encryption is enabled,
     * each byte is exclusive OR'd by the next byte of the key.
     * This method writes to the stream (no buffering), so data written in it
     * must have already been compressed.
     */
    public void writeEncrypted(byte[] data, int len) throws IOException{
        if (cipher != null) {
        	//  If encryption is enabled, exclusive OR each byte by the
        	//  next byte of the key; the cipher is updated with the plain byte.
            byte x;
            for (int i = 0; i < len; i++) {
                x = (byte)(data[i] ^ cipher.nextByte());
                cipher.update(data[i]);
                data[i] = x;
            }
        }
        //  Write the data (if either it was encrypted, or compression
        //  without encryption is in effect).
        if (len > 0) {
            sink.write(data, 0, len);
        }
    }

    //------------------------------------------------------------------
    //  Utility methods
    //------------------------------------------------------------------
    
    /**
     * Breaks up in put data into chunks, feeds them to the deflater,
     * then writes the deflated data.
     * @param lpData
     * @param offset
     * @param length
     * @throws IOException
     */
    public void deflateAndWrite( 
        byte[] lpData, 
        int    offset, 
        int    length ) 
        throws IOException 
    {
        int nWrite = 0 ;
        int nLeft  = length ;
        
        while( nLeft > 0 ) {
            // Input is fed to the deflater in pieces of at most 1000 bytes.
            nWrite = nLeft < 1000 ? nLeft : 1000 ;
            deflater.setInputRange( lpData, offset, nWrite ) ;
            
            while( ! deflater.isInputExhausted() ) {
                // If no output is produced while input remains, the deflater made no progress, so
                // this throws rather than looping for ever.
                if (fillAndWrite() <= 0 && ! deflater.isInputExhausted() ){
                    throw new IOException( "Failed to deflate input." );
                }
            }
            
            offset += nWrite ;
            nLeft -= nWrite ;
        }
    }
    
    /**
     * Signals the end of input data. This will finish up the deflate operation,
     * and then call the underlying stream's finish method.
     */
    public void finish() throws IOException{
        // Unlike finishEntry, this loop has no check for lack of progress.
        deflater.start() ;
        
        while( ! deflater.isDone() ) {
            fillAndWrite() ;
        }
        
        sink.finish() ;
    }
    
    /**
     * Signals the end of input data. Designed for use when writing back-to-back
     * deflated data in the same underlying stream.
     * @throws IOException
     */
    public void finishEntry() throws IOException {
        // This finishes the entry without closing the deflate stream for good, and any trailing
        // bytes are written through writeEncrypted.
        deflater.stop() ;
        
        while( ! deflater.isIdle() ) {
            if( fillAndWrite() <= 0 && ! deflater.isIdle() ) {
                throw new ExceptionFormatter( 
                    199, 
                    "Unable to deflate all input." );
            }
        }
        
        int count = deflater.finishInto( buffer, 0, buffer.length ) ;
        
        if( count > 0 ) {
            writeEncrypted( buffer, count ) ;
        }
        
        sink.finish() ;
    }
    
    /**
     * Flushes the underlying stream.
     */
    public void flush() 
        throws IOException 
    {
        sink.flush() ;
    }
    
    /**
     * Writes a 16-bit integer in little endian order.
     */
    protected void writeShort( int v ) throws IOException{
        // A short is written low byte first; for example 0x1234 becomes 34 12.
        sink.writeByte( (byte)v ) ;
        sink.writeByte( (byte)(v >> 8) ) ;
    }

    /**
     * Writes a 32-bit integer in little endian order.
     */
    protected void writeInt( int v ) throws IOException{
        writeShort(v);
        writeShort(v >> 16);
    }

    /**
     * Writes a 64-bit long in little endian order.
     */
    protected void writeLong( long v ) throws IOException{
        // A long is written as the low 32 bits then the high 32 bits, both little endian.
        writeInt((int)v);
        writeInt((int)(v >> 32));
    }
}
