package GardeZa;

import java.util.Vector;

/**
 * SEQUENCE OF or SET OF content read incrementally: createItem provides each new member, and
 * decoding resumes a member left unfinished by the previous call. Subclasses write the members in
 * encode.
 */
abstract class ArrayNode extends ByteFilter2
{
    Vector items = new Vector();
    // The members under the name some subclasses use; the same list.
    Vector elements = items;
    private int consumed = 0;

    public ArrayNode()
    {
        super();
        tag = 0x31;
    }

    protected abstract ByteFilter2 createItem();

    @Override
    public abstract void encode(ByteWriter3 codec) throws CodedException2;

    public int getCount()
    {
        return items.size();
    }

    public int size() { return getCount(); }

    public Object getItem(int index)
    {
        return items.get(index);
    }

    public Object get(int index) { return getItem(index); }

    public void addItem(Object member)
    {
        items.add(member);
    }

    public void add(Object member) { addItem(member); }

    /**
     * Reads members until the content ends: at the end-of-contents octets of an indefinite length,
     * or once the members' sizes add up to the content length.
     */
    @Override
    protected int decodeContent(byte[] buffer, int offset) throws CodedException2
    {
        while (true)
        {
            if (indefiniteLength)
            {
                // an unfinished member is resumed first; its bytes are not end-of-contents octets
                int last = items.size() - 1;
                boolean resuming = last >= 0 && items.get(last) instanceof ByteFilter2 && !((ByteFilter2) items.get(last)).decoded;
                // wait until the next two bytes can be checked for the end-of-contents octets
                if (!resuming && offset + 1 >= buffer.length)
                    return offset;
                if (!resuming && byteAt(buffer, offset) == 0 && byteAt(buffer, offset + 1) == 0)
                    break;
            }
            else if (consumed >= contentLength)
            {
                break;
            }

            // Resume the last member if it is not finished yet, else start a new one
            int n = items.size();
            ByteFilter2 current;
            if (n > 0 && items.get(n - 1) instanceof ByteFilter2 && !((ByteFilter2) items.get(n - 1)).decoded)
            {
                current = (ByteFilter2) items.get(n - 1);
            }
            else
            {
                current = createItem();
                items.add(current);
            }

            int next = current.decode(buffer, offset);
            if (!current.decoded)
                return next;

            // the member's whole size, header included, even when it was read over several calls
            consumed += current.startIndex >= 0 ? current.endIndex - current.startIndex : next - offset;
            offset = next;
        }

        return finishDecode(buffer, offset);
    }
}
