/*
 * Builds and parses a frame of type 1 whose payload is an HPACK header block, optionally preceded
 * by a pad-length byte and priority fields and followed by zero padding. encode encodes
 * hpack.headers with the shared encoder table and hands the payload to EncodedPacket.encode.
 * decode splits the payload and decodes the block with the decoder table. The static helpers
 * implement prefixed integers, length-prefixed strings with optional Huffman coding, and the
 * representation chosen from table lookups. Both tables gain entries as blocks are processed, so
 * blocks must be encoded and decoded in the order they are sent and received.
 */
package LanneTro;

import java.util.Vector;

class HeadersFrame2 extends EncodedPacket
    {
    /**
     * isConnectionSpecific matches these names without regard to case.
     */
    private static final String[] CONNECTION_HEADERS = new String[] {
        "connection",
        "keep-alive",
        "proxy-connection",
        "te",
        "transfer-encoding",
        "upgrade"
    };
    /**
     * encode passes this flag to encodeHeaders as its huffman argument, so the default true makes
     * names and values Huffman-coded; it is not written into the frame flags.
     */
    private boolean endStream = true;
    /**
     * A value above 0 makes encode write the pad-length byte and that many trailing zero bytes;
     * decode fills it from the payload.
     */
    private int padLength = 0;
    private int weight = 0;
    private int streamDependency = 0;
    
    /**
     * decode replaces this list with the decoded headers. encode does not read it and encodes
     * hpack.headers instead.
     */
    private Vector headers = new Vector();
    
    private CryptoContext hpack = null;
    
    public void setEndStream(boolean end)
        {
        this.endStream = end;
        }
    
    public Vector getHeaders()
        {
        return this.headers;
        }
    
    public boolean isEndStream()
        {
        return (this.getFlags() & (byte)0x01) == (byte)0x01;
        }
    
    public boolean isEndHeaders()
        {
        return (this.getFlags() & (byte)0x04) == (byte)0x04;
        }
    
    public boolean isPriority()
        {
        return (this.getFlags() & (byte)0x20) == (byte)0x20;
        }
    
    /**
     * Sets bit 0x01, the bit isEndStream tests, whereas setEndHeaders sets bit 0x04, the bit
     * isEndHeaders tests.
     */
    public void setEndHeaders_flag()
        {
        this.setFlags(this.getFlags() | (byte)0x01);
        }
    
    public void setEndHeaders()
        {
        this.setFlags(this.getFlags() | (byte)0x04);
        }
    
    public HeadersFrame2(CryptoContext hpack)
        {
        this.hpack = hpack;
        }
    
    public static boolean isConnectionSpecific(String header)
        {
        for(int i = 0; i < HeadersFrame2.CONNECTION_HEADERS.length; i++)
            {
            if(header.equalsIgnoreCase(HeadersFrame2.CONNECTION_HEADERS[i]))
                {
                return true;
                }
            }
            
        return false;
        }
    
    @Override
    public byte[] encode()
        {
        PacketBuffer3 writer = new PacketBuffer3();        

        // The pad length goes first in the payload, and flag 0x08 is set so that the receiver
        // expects it.
        if(this.padLength > 0)        
            {
            writer.writeByte(this.padLength);
            this.setFlags(this.getFlags() | (byte)0x08);
            }
        
        // encode does not set flag 0x20 itself, so priority fields are written only if that flag
        // is already set: a 4-byte dependency followed by one weight byte.
        if(this.isPriority())
            {
            writer.writeInt(this.streamDependency);
            writer.writeByte(this.weight);
            }

        byte[] encoded_headers = HeadersFrame2.encodeHeaders(
        	this.endStream, this.hpack.headers, 
        	this.hpack.getHpackState().getEncoderTable(), 
        	this.hpack.getHpackState().getSensitiveHeaders()
    	);

        writer.writeBytes(encoded_headers);

        if(this.padLength > 0)   
            {
            writer.writeBytes(new byte[this.padLength]);
            }
        
        // The type is set before super.encode runs, so the frame built from the payload is of type
        // 1.
        this.setType(1);
        
        this.setPayload(writer.toByteArray());
        return super.encode();
        }
    
    @Override
    public void decode(byte[] data)
        {
        super.decode(data);
        
        PacketBuffer3 reader = new PacketBuffer3(this.getPayload());
        if((this.getFlags() & (byte)0x08) == (byte)0x08)
            {
            this.padLength = reader.readByte() & 0xFF;
            
            // The pad length must be smaller than the frame length reported by getLength;
            // otherwise ConfigException code 1 is thrown.
            if(this.padLength >= this.getLength())
                {
                throw new ConfigException(1,"PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
                }
            }
        
        if(this.isPriority())
            {
            this.streamDependency = reader.readInt();
            // Unlike padLength, the weight is not masked with 0xFF, so it keeps the signed byte
            // value.
            this.weight = (int)reader.readByte();
            }

        byte[] buff = reader.readRemainingBytes();
        
        // The trailing padLength bytes are excluded from the header block, so the padding is never
        // parsed as headers.
        this.headers = HeadersFrame2.decodeHeaders(
        	buff, 0, buff.length - this.padLength, 
            this.hpack.getHpackState().getDecoderTable()
    	);
        }
    
    /**
     * Writes an HPACK integer with an N-bit prefix; callers then OR their pattern bits into the
     * first byte. For example, with prefix 5, the value 10 becomes the single byte 0x0A. The value
     * 1337 becomes 0x1F, then 1306 split into 7-bit groups, low group first: 0x9A (26 with the
     * continuation bit) and 0x0A.
     */
    public static byte[] encodeInteger(int value, int prefixLength)
        {
        ByteBufferWriter b = new ByteBufferWriter();
        
        int maxFirstValue = (1 << prefixLength) - 1;
        // A value equal to the prefix maximum takes the else branch. For example, 127 with prefix
        // 7 becomes 0x7F followed by 0x00.
        if(value < maxFirstValue)
            {
            b.write((byte)(value & 0xff));
            }
            else
            {
            b.write((byte)(maxFirstValue & 0xff));
            int moreBytes = value - maxFirstValue;
            while(moreBytes >= 128)
                {
                b.write((byte)(((moreBytes % 128) + 128) & 0xff));
                moreBytes = moreBytes / 128;
                }
            b.write((byte)(moreBytes & 0xff));
            }
    
        return b.toByteArray();
        }
    
    /**
     * Reverses encodeInteger. Each continuation byte adds its low 7 bits times 2 to the power of
     * the running shift, which grows by 7; for example, 0x1F 0x9A 0x0A with prefix 5 gives 31 + 26
     * + 10*128 = 1337.
     */
    public static int decodeInteger(PacketBuffer3 reader, int prefixLength)
        {
        int currentMultiplier = 0;
        
        int maxFirstValue = (1 << prefixLength) - 1;
        // Masking to the prefix drops the representation bits above it, so callers may pass a
        // first byte that still carries those flags.
        int output = (int)((byte)(reader.readByte() & 0xff) & maxFirstValue);
       
        if(output < maxFirstValue)
            {
            return output;
            }
        
        int next;
        do {
            next = (int)((byte)(reader.readByte() & 0xff));
            output += ((next & 0x7f) * (1 << currentMultiplier));
            currentMultiplier = currentMultiplier + 7;
            }
            while((next & 0x80) == 0x80);
    
        return output;
        }
    
    /**
     * For each header, the lowercased name is checked against the comma-separated sensitive list.
     * A full (name, value) match in the table is sent as an index. Otherwise the name is sent as a
     * table index or as a literal string, the value as a literal string, and the pair is inserted
     * into the table unless the name is sensitive. Sensitive names use the never-indexed pattern
     * 0x10 with a 4-bit prefix; all others use incremental indexing 0x40 with a 6-bit prefix.
     */
    public static byte[] encodeHeaders(
    	boolean huffman, Vector headers, 
    	ByteQueue table, String sensitiveNames)
        {
        // An empty list yields no sensitive names instead of whatever split would return for an
        // empty string.
        String[] sensitiveHeaders = sensitiveNames.length() > 0 ? StringUtil3.split(sensitiveNames, ",", true) : new String[] { };
        
        PacketBuffer3 writer = new PacketBuffer3();
        for(int i = 0; i < headers.size(); i++)
            {
            boolean addToTable = true;
            boolean isIndex = false;
            byte[] encoded = null;
            String gzip = ((HeaderField)headers.get(i)).getName().toLowerCase();
            String charset = ((HeaderField)headers.get(i)).getValue();
            
            for(int i2 = 0; i2 < sensitiveHeaders.length; i2++)
                {
                if(gzip.equalsIgnoreCase(sensitiveHeaders[i2]))
                    {
                    isIndex = true;
                    addToTable = false;
                    break;
                    }
                }
    
            // A full match takes priority even for sensitive names, so those are sent as a plain
            // index.
            int index = table.find(new HeaderField(gzip, charset));
            if(index != -1)
                {
                encoded = HeadersFrame2.encodeInteger(index, 7);
                // The high bit marks an indexed field; for example, index 2 becomes 0x82.
                encoded[0] = (byte)(encoded[0] | (byte)0x80);
                writer.writeBytes(encoded);
                }
                else
                {
                int nameIndex = table.findName(gzip);
                if(nameIndex != -1)
                    {
                    if(isIndex)
                        {
                        encoded = HeadersFrame2.encodeInteger(nameIndex, 4);
                        // Keeps the 4-bit prefix and sets the never-indexed pattern; for example,
                        // index 4 becomes 0x14.
                        encoded[0] = (byte)((encoded[0] & (byte)0x0f) | (byte)0x10);
                        }
                        else
                        {
                        encoded = HeadersFrame2.encodeInteger(nameIndex, 6);
                        // Sets the incremental-indexing pattern on the 6-bit prefix; for example,
                        // index 4 becomes 0x44.
                        encoded[0] = (byte)(encoded[0] | (byte)0x40);
                        }
                    writer.writeBytes(encoded);
                    }
                    else
                    {
                    if(isIndex)
                        {
                        // A pattern byte with index 0 tells the decoder that the name follows as a
                        // literal string.
                        writer.writeByteValue((byte)0x10);
                        }
                        else
                        {
                        writer.writeByteValue((byte)0x40);
                        }
    
                    // The string length has a 7-bit prefix with 0x80 marking Huffman coding, and
                    // it counts the encoded bytes. The plain branch writes the character count
                    // from length().
                    if(huffman)
                        {
                        byte[] huffmanBytes = Huffman.encode(gzip);
                        int size = huffmanBytes.length;
                        encoded = HeadersFrame2.encodeInteger(size, 7);
                        encoded[0] = (byte)(encoded[0] | (byte)0x80);
                        writer.writeBytes(encoded);
                        writer.writeBytesRange(huffmanBytes, 0, size);
                        }
                        else
                        {
                        encoded = HeadersFrame2.encodeInteger(gzip.length(), 7);
                        writer.writeBytes(encoded);
                        writer.writeBytes(StringUtil3.toBytes(gzip));
                        }
                    }
					
                // The value is written the same way after either kind of name.
                if(huffman)
                    {
                    byte[] huffmanBytes = Huffman.encode(charset);
                    int size = huffmanBytes.length;
                    encoded = HeadersFrame2.encodeInteger(size, 7);
                    encoded[0] = (byte)(encoded[0] | (byte)0x80);
                    writer.writeBytes(encoded);
                    writer.writeBytesRange(huffmanBytes, 0, size);
                    }
                    else
                    {
                    encoded = HeadersFrame2.encodeInteger(charset.length(), 7);
                    writer.writeBytes(encoded);
                    writer.writeBytes(StringUtil3.toBytes(charset));
                    }
    
                    if(addToTable)
                    {
                    // Position 62 is the first dynamic slot after HPACK's 61 static entries.
                    // decodeHeaders inserts at the same position, so both tables stay aligned and
                    // later lookups in the same block already see the entry.
                    table.insert(62, gzip, charset);
                    }
                    
                }
            }
        
        return writer.toByteArray();
        }
    
    private static String decodeString(PacketBuffer3 reader)
        {   
        // Peeks without advancing to read the Huffman bit; decodeInteger then consumes the byte,
        // and its 7-bit mask drops that bit from the length.
        int firstByte = reader.getByte(reader.getPosition());
        boolean huffman = (firstByte & 0x80) == 0x80;
        int size = HeadersFrame2.decodeInteger(reader, 7);
        
        if(huffman)
            {
            byte[] encoded_string = reader.readBytes(size);
            return Huffman.decode(encoded_string);
            }
            else
            {
            return StringUtil3.fromBytes(reader.readBytes(size));
            }
        }
    
    /**
     * Dispatches on the top bits of each field's first byte: indexed (0x80), incremental (0x40),
     * size update (0x20), never-indexed (0x10) and without indexing. It appends each field in
     * order as a HeaderField. The reader always starts at data[0] and stops once its position plus
     * offset reaches length, so decode's offset of 0 leaves the trailing padding unread.
     */
    public static Vector decodeHeaders(byte[] data, int offset, int length, ByteQueue table)
        {
        Vector headers = new Vector();
        PacketBuffer3 reader = new PacketBuffer3(data);
        
        while(reader.getPosition() + offset < length)
            {
            int nextByte = 0;
            int nameIndex = 0;
            
            String name = "";
            String value = "";
            
            nextByte = (int)reader.getByte(reader.getPosition());
            if((nextByte & 0x80) == 0x80)
                {
                // Indexed Header
                int index = HeadersFrame2.decodeInteger(reader, 7);
                
                // Indexed fields take both name and value from the table and add no entry.
                name = table.get(index).getName();
                value = table.get(index).getValue();
                
                }
                else
                {
                if((nextByte & 0x40) == 0x40)
                    {
                    // Header Field with Incremental Indexing
                    if(nextByte != 0x40)
                        {
                        nameIndex = HeadersFrame2.decodeInteger(reader, 6);
                        name = table.get(nameIndex).getName();
                        }
                        else
                        {
                        reader.readByte(); // don't need this data from reader
                        name = HeadersFrame2.decodeString(reader);
                        }
                    value = HeadersFrame2.decodeString(reader);
                    // Mirrors the encoder's insert at 62, so the indices of later fields match the
                    // sender's table.
                    table.insert(62, name, value);
                    }
                    else
                    {
                    // The new size is read and discarded, the table is left unchanged, and
                    // continue skips adding a header for this byte.
                    if((nextByte & 0x20) == 0x20)
                        {
                        // Dynamic Table Size Update
                        HeadersFrame2.decodeInteger(reader, 5);
                        continue;
                        }
                    if((nextByte & 0x10) == 0x10)
                        {
                        // Header Field Never Indexed
                        if(nextByte != 0x10)
                            {
                            nameIndex = HeadersFrame2.decodeInteger(reader, 4);
                            name = table.get(nameIndex).getName();
                            }
                            else
                            {
                            reader.readByte(); // don't need this data from reader
                            name = HeadersFrame2.decodeString(reader);
                            }
                        value = HeadersFrame2.decodeString(reader);
                        }
                        else if((nextByte & 0x0f) == nextByte)
                        {
                        // Header Field without Indexing
                        if(nextByte != 0x00)
                            {
                            nameIndex = HeadersFrame2.decodeInteger(reader, 4);
                            name = table.get(nameIndex).getName();
                            }
                            else
                            {
                            reader.readByte(); // don't need this data from reader
                            name = HeadersFrame2.decodeString(reader);
                            }
                        value = HeadersFrame2.decodeString(reader);
                        }
                    }
                }
            
            headers.add(new HeaderField(name, value));
        }
        
        return headers;
        }
    }
