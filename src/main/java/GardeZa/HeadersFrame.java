/*
 * Builds and reads HTTP/2 HEADERS frames, turning a Vector of HeaderField2 name/value pairs into
 * an HPACK header block and back. serialize writes the optional pad length and priority fields and
 * encodes the stream's headers with the connection's encoder table. It then sets the frame type
 * and payload before the superclass writes the frame. parse reverses this with the connection's
 * decoder table. The static helpers handle HPACK prefixed integers and length-prefixed string
 * literals, and both directions insert literal entries into the table they are given, so later
 * indexed references can resolve.
 */
package GardeZa;

import java.util.Vector;

/**
 * HTTP/2 HEADERS frame whose header block is encoded and decoded with HPACK.
 */
class HeadersFrame extends MessageFrame
{
    /**
     * Sets only the endStream field. The END_STREAM flag bit that isEndStream reads is changed by
     * setEndStreamFlag.
     */
    public void setEndStream(boolean value)
    {
        endStream=value;
    }
    public Vector getHeaders()
    {
        return headers;
    }
    public boolean isEndStream()
    {
        return (getSubtype()&1)==1;
    }
    public boolean isEndHeaders()
    {
        return (getSubtype()&4)==4;
    }
    public boolean hasPriority()
    {
        // 0x20 and 32 are the same value, the PRIORITY flag bit of the subtype.
        return (getSubtype()&0x20)==32;
    }
    public void setEndStreamFlag()
    {
        setSubtype(getSubtype() | 1);
    }
    public void setEndHeadersFlag()
    {
        setSubtype(getSubtype() | 4);
    }
    /**
     * serialize passes this value as the huffman argument of encodeHeaders, so it chooses between
     * Huffman-coded and raw string literals.
     */
    private boolean endStream = true;


    /**
     * Zero means no pad length byte is written and the PADDED flag is left unchanged.
     */
    private int padLength = 0;
    private int weight = 0;

    /**
     * streamDependency and weight are written or read only when the PRIORITY flag is already set
     * on the subtype.
     */
    private int streamDependency = 0;
    private Vector headers = new Vector();

    /**
     * Supplies both the headers that serialize encodes and the connection whose tables are used,
     * so it must be non-null before serialize or parse.
     */
    private Stream stream = null;

    public HeadersFrame(Stream s)
    {
        stream = s;
    }

    private static final String[] CONNECTION_HEADERS =
    {
        "connection", "keep-alive", "proxy-connection", "te","transfer-encoding", "upgrade"
    };

    /**
     * Matching ignores case, so "Keep-Alive" returns true. A null value throws.
     */
    public static boolean isConnectionHeader(String value)
    {
        for(int q=0;q<CONNECTION_HEADERS.length;q++)
        {
            if(value.equalsIgnoreCase(CONNECTION_HEADERS[q]))
                return true;
        }
        return false;
    }

    @Override
    public byte[] serialize()
    {
        ByteStream bs = new ByteStream();
        // The pad length byte comes first in the payload, and the PADDED flag 0x8 is added to the
        // subtype before super.serialize writes the frame header.
        if(padLength>0)
        {
            bs.writeInt8(padLength);
            setSubtype(getSubtype() | 8); // padded
        }
        // Nothing in this method sets the PRIORITY flag, so the caller must set it beforehand for
        // these five bytes to be written.
        if(hasPriority())
        {
            bs.writeInt32(streamDependency);
            bs.writeInt8(weight);
        }
        // The header block comes from the stream's headers, not from this frame's headers field.
        bs.writeBytes(encodeHeaders(endStream,stream.headers,stream.getConnection().getEncoderTable(),stream.getConnection().getNeverIndexedHeaders()));

        // Padding is zero bytes appended after the header block.
        if(padLength>0)
            bs.writeBytes(new byte[padLength]);

        setType(1); // HEADERS frame type
        setPayload(bs.toByteArray());
        return super.serialize();
    }
    @Override
    public void parse(byte[] data)
    {
        super.parse(data);
        ByteStream bs = new ByteStream(getPayload());
        if((getSubtype()&8)==8)
        {
            // A pad length equal to or larger than the frame's data length leaves no room for the
            // header block and raises ProtocolException with code 1.
            padLength = bs.readInt8();
            if(padLength>=getDataLength())
                throw new ProtocolException(1,"PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
        }
        if(hasPriority())
        {
            streamDependency = bs.readInt32(); // 0 - int
            weight = bs.readInt8(); // 0 - (0 .. 2^8-1)
        }

        // The remaining bytes still include trailing padding, so decoding stops at block.length -
        // padLength. For example, with a 20-byte block and padLength 5, parsing stops at position
        // 15.
        byte[] block = bs.readRemaining();
        headers = decodeHeaders(block,0,block.length-padLength,stream.getConnection().getDecoderTable());

    }
    /**
     * Produces an HPACK integer with an n-bit prefix. The first byte holds only the prefix bits,
     * and callers OR their representation flags into it. For example, i=10 and n=5 give the single
     * byte 0x0A.
     */
    public static byte[] encodeInteger(int i, int n)
    {
        ByteSequence seq = new ByteSequence();
        int max = (1<<n)-1;
        if(i<max)
        {
            seq.appendByte((byte)(i&0xff));
        }
        else {
            int ii = i;
            seq.appendByte((byte)(max&0xff));
            ii = ii-max;
            while(ii>=128)
            {
                seq.appendByte((byte)((ii%128)+128&0xff));
                ii=ii/128;
            }
            seq.appendByte((byte)(ii&0xff));
        }
        return seq.toBytes();
    }
    /**
     * Reverses encodeInteger. For example, bytes 0x1F 0x9A 0x0A with n=5 give 31 + 26 + 10*128 =
     * 1337.
     */
    public static int decodeInteger(ByteStream bs,int n)
    {
        int max = (1 << n) - 1;
        int buf = bs.readInt8();
        int i = buf & 0xff;
        // Masking removes the representation flag bits that share the first byte with the prefix.
        i &= max;
        if(i<max)
            return i;
        int m=0;
        do {
            buf = bs.readInt8();
            i += (buf & 127) * (1 << m);
            m += 7;
        } while((buf & 128)==128);
        return i;
    }
    /**
     * Chooses one representation per header. A full name and value match in the table becomes an
     * indexed field (0x80, 7-bit index). A name-only match becomes a literal with an indexed name,
     * and an unmatched name becomes a literal whose name is sent as a string. In both literal
     * cases the value follows as a string. Headers named in sensitiveCookies use the never-indexed
     * pattern 0x10 with a 4-bit prefix; the others use incremental indexing, 0x40 with a 6-bit
     * prefix.
     */
    public static byte[] encodeHeaders(boolean huffman, Vector headers,HpackStaticTable table,String sensitiveCookies)
    {
        // An empty list yields no sensitive names, so every literal header is added to the table.
        String[] parts = sensitiveCookies.length()>0 ? TextUtil.split(sensitiveCookies,",",true):new String[0];
        ByteStream bs = new ByteStream();
        byte[] buff;
        for(int q=0;q<headers.size();q++)
        {
            int idx;
            boolean nv=false;
            // Names are lowercased before lookup and insertion, so table matches ignore the
            // caller's capitalisation.
            String name = ((HeaderField2)headers.get(q)).getName().toLowerCase();
            String value = ((HeaderField2)headers.get(q)).getValue();
            for(int qq=0;qq<parts.length;qq++)
            {
                if(name.equalsIgnoreCase(parts[qq]))
                {
                    nv=true;
                    break;
                }
            }
            if((idx = table.indexOfEntry(new HeaderField2(name,value)))!=-1)
            {
                buff = encodeInteger(idx,7);
                buff[0] |= 128;
                bs.writeBytes(buff);
            }
            else
            {
                idx = table.indexOfName(name);
                if(idx!=-1)
                {
                    buff = null;
                    if(nv)
                    {
                        buff = encodeInteger(idx,4);
                        // Keeps the 4 prefix bits and sets the never-indexed pattern 0x10 in the
                        // upper bits.
                        buff[0] = (byte)((buff[0] & 0x0f) | 0x10);
                    }
                    else {
                        buff = encodeInteger(idx,6);
                        buff[0] |= 64;
                    }
                    bs.writeBytes(buff);
                }
                else
                {
                    // A new-name literal carries index 0, so the representation byte is the flag
                    // pattern alone, followed by the name string.
                    if(nv)
                        bs.writeByte((byte)0x10);
                    else
                        bs.writeByte((byte)0x40);

                    if(huffman)
                    {
                        // For Huffman strings, the length is the encoded byte count, and 0x80 on
                        // its first byte tells the decoder to Huffman-decode.
                        byte[] n = BitTableCodec.encode(name);
                        int ll = n.length;
                        buff = encodeInteger(ll,7);
                        buff[0] |= 0x80;
                        bs.writeBytes(buff);
                        bs.write(n,0,ll);
                    }
                    else
                    {
                        bs.writeBytes(encodeInteger(name.length(),7));
                        bs.writeBytes(TextUtil.toBytes(name));
                    }
                }
                if(huffman)
                {
                    byte[] v = BitTableCodec.encode(value);
                    int lv = v.length;
                    buff = encodeInteger(lv,7);
                    buff[0] |= 0x80;
                    bs.writeBytes(buff);
                    bs.write(v,0,lv);
                }
                else
                {
                    bs.writeBytes(encodeInteger(value.length(),7));
                    bs.writeBytes(TextUtil.toBytes(value));
                }
                // Never-indexed headers stay out of the table. Others are inserted at index 62,
                // the first dynamic-table index in HPACK.
                if(!nv)
                    table.insertEntry(62,name,value);
            }
        }
        return bs.toByteArray();
    }

    /**
     * Reads a length-prefixed string literal, Huffman-decoded when its high bit is set.
     *
     * @param bs ByteStream
     * @return String
     */
    private static String decodeString(ByteStream bs)
    {
        // The Huffman bit is peeked without moving the position because it shares the first byte
        // with the 7-bit length prefix that decodeInteger reads next.
        boolean huffman = (bs.byteAt(bs.getPosition())&0x80)==0x80;
        int ll = decodeInteger(bs,7);
        if(huffman)
            return BitTableCodec.decode(bs.readBytes(ll));
        else
            return TextUtil.fromBytes(bs.readBytes(ll));
    }
    /**
     * Dispatches on the first byte's high bits: 0x80 indexed field, 0x40 literal added to the
     * table, 0x20 table size update, 0x10 never-indexed literal, and the top four bits clear for a
     * literal without indexing. Every byte value falls into one of these branches. Reading
     * continues while position + offset is below length.
     */
    public static Vector decodeHeaders(byte[] data,int offset,int length,HpackStaticTable table)
    {
        Vector v = new Vector();
        ByteStream bs = new ByteStream(data);
        int idx;
        while((bs.getPosition()+offset)<length)
        {
            boolean nv=false;
            String name="",value="";
            byte b = bs.byteAt(bs.getPosition());
            if((b&0x80)==0x80)
            {
                idx = decodeInteger(bs,7);
                name = table.getEntry(idx).getName();
                value = table.getEntry(idx).getValue();
            }
            else if((b&0x40)==0x40)
            {
                // A first byte of exactly 0x40 means index 0, so the flag byte is consumed and a
                // literal name follows. Otherwise the 6-bit index names a table entry.
                if(b!=0x40)
                    name = table.getEntry(decodeInteger(bs,6)).getName();
                else
                {
                    bs.readInt8();
                    name = decodeString(bs);
                }
                value = decodeString(bs);
                // Mirrors encodeHeaders by inserting at 62, so the decoder table follows the
                // sender's insertions.
                table.insertEntry(62,name,value);
            } else if((b&0x20)==0x20)
            {
                // The new size is read and discarded, and continue skips adding a header for this
                // instruction.
                decodeInteger(bs,5);
                continue;
            } else if((b&0x10)==0x10)
            {
                if(b!=0x10)
                    name = table.getEntry(decodeInteger(bs,4)).getName();
                else
                {
                    bs.readInt8();
                    name = decodeString(bs);
                }
                value = decodeString(bs);
            } else if((b&0x0f)==b)
            {
                if(b!=0x00)
                    name = table.getEntry(decodeInteger(bs,4)).getName();
                else
                {
                    bs.readInt8();
                    name = decodeString(bs);
                }
                value = decodeString(bs);
            }
            v.add(new HeaderField2(name,value));
        }
        return v;
    }

}
