package GardeZa;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * One entry of a subject alternative name (GeneralName): the context-specific tag gives its type
 * (1 email, 2 dns, 4 dirname, 6 uri, 7 ip, 8 rid) and the content its value. An ip is stored as
 * the address bytes, the other types as their text.
 */
class Extension extends ByteFilter2
{
    String value = null;
    int type = 0;

    /**
     * Any context-specific tag is accepted when decoding: the entry takes the tag it was read with.
     */
    @Override
    protected int readHeader(byte[] buffer, int offset) throws CodedException2
    {
        int next = super.readHeader(buffer, offset);
        if (next > offset)
            tag = parsedTag;
        return next;
    }

    @Override
    public void encode(ByteWriter3 codec) throws CodedException2
    {
        byte[] bytes = ((tag & 31) == 7) ? addressBytes(value) : value.getBytes(StandardCharsets.ISO_8859_1);
        codec.writeTagged(bytes, tag);
    }

    @Override
    public void postDecode() throws CodedException2
    {
        type = tag & 31;
        value = (type == 7) ? addressText(content) : new String(content, StandardCharsets.ISO_8859_1);
    }

    private static byte[] addressBytes(String text) throws CodedException2
    {
        try
        {
            return InetAddress.getByName(text.trim()).getAddress();
        }
        catch (UnknownHostException ex)
        {
            throw new CodedException2(ex, 222, "Invalid IP address in SubjectAltNames: " + text);
        }
    }

    private static String addressText(byte[] address)
    {
        try
        {
            return InetAddress.getByAddress(address).getHostAddress();
        }
        catch (UnknownHostException ex)
        {
            return new String(address, StandardCharsets.ISO_8859_1);
        }
    }
}
