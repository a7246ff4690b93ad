package GardeZa;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Writes a ZIP archive to a byte sink. writeRecord starts an entry with its local header, the
 * entry's bytes are deflated through the codec (or stored as they are), the next writeRecord or
 * finish ends the entry, and finish writes the central directory and the end record. A sink
 * that can go back to a mark (a random-access file) gets the local header rewritten with the
 * CRC and sizes; on any other sink they follow the data in a data descriptor.
 */
class RecordWriter extends DeflaterWriter
{
    protected RewindableSink output = null ;
    private String charset = null ;
    private Vector records = new Vector() ;
    private DataRecord current = null ;
    private byte[] currentName = null ;
    private CRC32 crc = new CRC32() ;
    private long position = 0 ;
    private String comment = "" ;
    private boolean finished = false ;
    private boolean finalFlag = false ;
    private byte[] block = new byte[ 0x1000 ] ;

    //------------------------------------------------------------------
    //  Construction
    //------------------------------------------------------------------

    /**
     * @param charset encoding of the entry names and the comment; empty or null means UTF-8.
     */
    public RecordWriter(
        RewindableSink output,
        ByteCodec      deflater,
        String         charset )
    {
        super( output, deflater ) ;
        this.output = output ;
        this.charset = charset ;
    }

    public RecordWriter(
        RewindableSink output,
        String         charset )
    {
        super( output ) ;
        this.output = output ;
        this.charset = charset ;
    }

    //------------------------------------------------------------------
    //  Settings
    //------------------------------------------------------------------

    /**
     * Sets the archive offset the next byte goes to: the bytes already in the target ahead of
     * this writer (an archive being extended). Offsets in the central directory count from 0.
     */
    public void setPosition( long position )
    {
        this.position = position ;
    }

    /**
     * Sets the archive comment written in the end record.
     */
    public void writeString( String comment )
    {
        this.comment = comment == null ? "" : comment ;
    }

    /**
     * When set, each write is the last data of its entry, and the entry is closed after it.
     */
    public void writeBoolean( boolean finalFlag )
    {
        this.finalFlag = finalFlag ;
    }

    //------------------------------------------------------------------
    //  Entries
    //------------------------------------------------------------------

    /**
     * Ends the entry still open, then starts a new one with its local header.
     */
    public void writeRecord( DataRecord record ) throws IOException
    {
        if( current != null ) {
            closeEntry() ;
        }

        byte[] name = encode( record.getName() ) ;
        if( isUtf8() ) {
            record.addGeneralFlags( DataRecord.FLAG_UTF8 ) ;
        }
        if( output.isBuffered() ) {
            record.addGeneralFlags( DataRecord.FLAG_DATA_DESCRIPTOR ) ;
        }
        record.setCrc( 0 ) ;
        record.setCompressedSize( 0 ) ;
        record.setUncompressedSize( 0 ) ;
        record.setLocalHeaderOffset( position ) ;

        output.mark( record.getName() ) ;
        writeLocalHeader( record, name ) ;
        position += AttributeHolder.LOCAL_HEADER_SIZE + name.length ;

        crc.reset() ;
        if( record.getCompressionMethod() != DataRecord.METHOD_STORED ) {
            deflater.reset() ;
        }
        current = record ;
        currentName = name ;
    }

    /**
     * Writes entry data: deflated, or as it is for a stored entry.
     */
    public void write( byte[] data, int offset, int length ) throws IOException
    {
        if( current == null ) {
            throw new IOException( "No entry has been started." ) ;
        }
        crc.update( data, offset, length ) ;
        current.setUncompressedSize( current.getUncompressedSize() + length ) ;

        if( current.getCompressionMethod() == DataRecord.METHOD_STORED ) {
            // writeEncrypted takes no offset and may change the bytes, so they go through the
            // writer's own block.
            while( length > 0 ) {
                int n = length < block.length ? length : block.length ;
                System.arraycopy( data, offset, block, 0, n ) ;
                writeEncrypted( block, n ) ;
                offset += n ;
                length -= n ;
            }
        }
        else {
            deflateAndWrite( data, offset, length ) ;
        }
        if( finalFlag ) {
            closeEntry() ;
        }
    }

    /**
     * Counts every entry byte that goes out, for the sizes and the offsets.
     */
    @Override
    public void writeEncrypted( byte[] data, int len ) throws IOException
    {
        super.writeEncrypted( data, len ) ;
        if( len > 0 ) {
            current.setCompressedSize( current.getCompressedSize() + len ) ;
            position += len ;
        }
    }

    /**
     * Ends the open entry: the deflate stream gets its final block, and the CRC and sizes go into
     * the rewritten local header or a data descriptor.
     */
    private void closeEntry() throws IOException
    {
        if( current.getCompressionMethod() != DataRecord.METHOD_STORED ) {
            deflater.start() ;
            while( ! deflater.isDone() ) {
                writeEncrypted( block, deflater.process( block, 0, block.length ) ) ;
            }
        }
        current.setCrc( crc.getValue() ) ;

        if( ( current.getGeneralFlags() & DataRecord.FLAG_DATA_DESCRIPTOR ) != 0 ) {
            writeInt( 0x08074B50 ) ;              // data descriptor signature
            writeInt( (int)current.getCrc() ) ;
            writeInt( (int)current.getCompressedSize() ) ;
            writeInt( (int)current.getUncompressedSize() ) ;
            position += 16 ;
        }
        else if( output.rewindToMark( current.getName() ) ) {
            writeLocalHeader( current, currentName ) ;
            output.restorePosition() ;
        }

        records.add( current ) ;
        current = null ;
        currentName = null ;
    }

    //------------------------------------------------------------------
    //  End of the archive
    //------------------------------------------------------------------

    /**
     * Ends the open entry, writes the central directory and the end record, and finishes the
     * sink (which closes the target only when the sink was told to).
     */
    @Override
    public void finish() throws IOException
    {
        if( current != null ) {
            closeEntry() ;
        }

        long start = position ;
        for( int i = 0 ; i < records.size() ; i++ ) {
            DataRecord record = (DataRecord)records.elementAt( i ) ;
            byte[] name = encode( record.getName() ) ;
            writeInt( AttributeHolder.CENTRAL_HEADER_SIGNATURE ) ;
            writeShort( 20 ) ;                      // version made by
            writeShort( 20 ) ;                      // version needed to extract
            writeShort( record.getGeneralFlags() ) ;
            writeShort( record.getCompressionMethod() ) ;
            writeInt( record.getDosTime() ) ;
            writeInt( (int)record.getCrc() ) ;
            writeInt( (int)record.getCompressedSize() ) ;
            writeInt( (int)record.getUncompressedSize() ) ;
            writeShort( name.length ) ;
            writeShort( 0 ) ;                       // extra field length
            writeShort( 0 ) ;                       // comment length
            writeShort( 0 ) ;                       // disk number start
            writeShort( 0 ) ;                       // internal attributes
            writeInt( 0 ) ;                         // external attributes
            writeInt( (int)record.getLocalHeaderOffset() ) ;
            output.write( name, 0, name.length ) ;
            position += AttributeHolder.CENTRAL_HEADER_SIZE + name.length ;
        }

        byte[] text = encode( comment ) ;
        writeInt( AttributeHolder.END_SIGNATURE ) ;
        writeShort( 0 ) ;                           // this disk
        writeShort( 0 ) ;                           // disk with the central directory
        writeShort( records.size() ) ;
        writeShort( records.size() ) ;
        writeInt( (int)( position - start ) ) ;
        writeInt( (int)start ) ;
        writeShort( text.length ) ;
        output.write( text, 0, text.length ) ;
        position += 22 + text.length ;

        output.finish() ;
        finished = true ;
    }

    /**
     * Finishes the archive if finish has not been called yet.
     */
    public void close() throws IOException
    {
        if( ! finished ) {
            finish() ;
        }
    }

    //------------------------------------------------------------------
    //  Utility methods
    //------------------------------------------------------------------

    private boolean isUtf8()
    {
        return charset == null || charset.length() == 0 || charset.equalsIgnoreCase( "UTF-8" ) || charset.equalsIgnoreCase( "UTF8" ) ;
    }

    private byte[] encode( String text ) throws IOException
    {
        return text.getBytes( isUtf8() ? "UTF-8" : charset ) ;
    }

    /**
     * Writes the 30-byte local header and the name; the CRC and sizes are those of the record so
     * far (zero while the entry is being written).
     */
    private void writeLocalHeader( DataRecord record, byte[] name ) throws IOException
    {
        writeInt( AttributeHolder.LOCAL_SIGNATURE ) ;
        writeShort( 20 ) ;                          // version needed to extract
        writeShort( record.getGeneralFlags() ) ;
        writeShort( record.getCompressionMethod() ) ;
        writeInt( record.getDosTime() ) ;
        writeInt( (int)record.getCrc() ) ;
        writeInt( (int)record.getCompressedSize() ) ;
        writeInt( (int)record.getUncompressedSize() ) ;
        writeShort( name.length ) ;
        writeShort( 0 ) ;                           // extra field length
        output.write( name, 0, name.length ) ;
    }
}
