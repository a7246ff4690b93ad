package LanneTro;

/**
 * Utility frame object.
 */
class PaddedBlock extends FrameBase
{
    /**
     * The padded data should be included with a value.
     */
    public final static int FLAG_PADDED = 0x0008;
    /**
     * The frame has more items with an embedded header body.
     */
    public final static int FLAG_ITEMS  = 0x0004;
    private int padLength;
    private int flags;
    private byte[] data;
    private java.util.Vector items;

    private Http2Connection owner;

    /**
     * Property setter for number of bytes to pad the data by.
     *
     * @param value The length of padding for this object.
     */
    public void setPadLength( int value )
    {
        this.padLength = value;
    }

    /**
     * Property setter for the four-byte value written before the data.
     *
     * @param value The value written before the data.
     */
    public void setFlags( int value )
    {
        this.flags = value;
    }

    /**
     * Property setter for the data that this object represents.
     *
     * @param value The header block data.
     */
    public void setData( byte[] value )
    {
        this.data = value;
    }

    /**
     * Property getter for the structured data within the item.
     *
     * @return The items decoded from the data.
     */
    public java.util.Vector getItems()
    {
        return this.items;
    }

    /**
     * Whether the this object has an embedded header.
     *
     * @return True if the items flag is set on the frame.
     */
    public boolean hasItems()
    {
        return ( this.getFrameFlags() & FLAG_ITEMS ) == FLAG_ITEMS;
    }

    /**
     * Create an empty block for the given connection.
     */
    public PaddedBlock( Http2Connection owner )
    {
        this.padLength = 0;
        this.flags = 0;
        this.data = null;
        this.items = new java.util.Vector();

        this.owner = owner;
    }

    /**
     * Get this Object in byte-array format.
     *
     * @return The byte array representing the current object.
     */
    @Override
    public byte[] encode()
    {
        SshBuffer buffer = new SshBuffer();

        // When padding is used, a one-byte length comes first and the padded flag is set before
        // the payload is built.
        if ( this.padLength > 0 )
        {
            buffer.writeByte( this.padLength );
            this.setFrameFlags( this.getFrameFlags() | FLAG_PADDED );
        }

        // The four-byte flags value always comes before the data.
        buffer.writeInt( this.flags );
        buffer.writeBytes( this.data );

        if ( this.padLength > 0 )
        {
            // The padding bytes are all zero.
            buffer.writeBytes( new byte[this.padLength] );
        }

        // Type of this object.
        this.setFrameType( 5 );
        this.setPayload( buffer.toBytes() );

        // The frame type and payload must be set before the base class writes the header.
        return super.encode();
    }

    /**
     * Decode the payload of the Headers Frame object.
     *
     * @param data The byte array representing the value that is being decoded.
     */
    @Override
    public void decode( byte[] data )
    {
        // Establish the values set in the header.
        super.decode( data );

        SshBuffer ber = new SshBuffer( this.getPayload() );
        int dataLength = super.getPayloadLength();

        if ( ( super.getFrameFlags() & FLAG_PADDED ) == FLAG_PADDED )
        {
            // The pad length is read as an unsigned byte, 0 to 255.
            this.padLength = ber.readByte() & 0xFF;
            // The length byte and the padding are subtracted. Example: payload 20 with pad 5
            // leaves 14, which is 4 flag bytes and 10 data bytes.
            dataLength -= ( 1 + this.padLength );
        }

        // At least four bytes must remain for the flags value, or the padding claims too much of
        // the payload.
        if ( dataLength < 4 )
        {
            throw new IllegalArgumentException( "Frame padding exceeds the payload length." );
        }

        this.flags = ber.readInt();
        this.data = ber.readBytes( dataLength - 4 );

        // Decode the header list; the padding is already excluded from the data.
        this.items = HeadersFrame.decodeHeaders( this.data, 0, this.data.length, this.owner.headerContext );
    }
}
