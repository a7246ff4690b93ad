/*
 * Views a singly linked list node that lives either inside a CharMemory, with an unsigned 32-bit
 * value at offset and the next node's offset at offset+4, or, with no store, in two local fields.
 * A stored next offset of 0 ends the list, so a node placed at offset 0 cannot be linked to. Used
 * as a list head, the value holds the element count: push links a new node right after the head
 * and adds one, pop unlinks that first node and subtracts one.
 */
package LanneTro;

class NodeRef
{
    CharMemory store;
    int offset;
    private long localValue;    // used instead of store at offset+0 when store is null
    private NodeRef localNext;  // used instead of the offset stored at offset+4 when store is null

    public NodeRef()
    {
        store = null;
    }

    public NodeRef(CharMemory store, int offset)
    {
        this.store = store;
        this.offset = offset;
    }

    public long getValue()
    {
        if (store == null)
            return localValue;
        return store.readUnsignedInt(offset+0);
    }

    public void setValue(long value)
    {
        if (store == null)
            localValue = value;
        else
            store.writeUnsignedInt(offset+0,value);
    }

    public NodeRef next()
    {
        if (store == null)
            return localNext;
        // Each call builds a new NodeRef over the same store, so compare nodes by offset, not by
        // reference.
        int offsetNext = (int) store.readUnsignedInt(offset+4);
        if (offsetNext == 0)
            return null;
        return new NodeRef(store,offsetNext);
    }

    public void setNext(NodeRef next)
    {
        if ((next != null) && (next.offset == 20952968))
        {
        }
        if (store == null)
            localNext = next;
        else
            store.writeUnsignedInt(offset+4,(next == null) ? 0L : next.offset);
    }

    public boolean hasNext()
    {
        return (next() != null);
    }

    public void insertAfter(NodeRef dat)
    {
        dat.setNext(next());
        setNext(dat);
    }

    public void removeNext()
    {
        // Needs a following node; with none, next() is null and this throws.
        setNext(next().next());
    }

    public TextCursor pop()
    {
        NodeRef node = next();
        removeNext();
        setValue(getValue()-1);
        return toRecord(node);
    }

    public static TextCursor toRecord(NodeRef node)
    {
        return new TextCursor(node.store,node.offset);
    }

    public void push(TextCursor item, int stringDataSize)
    {
        CharPointer ch = TextCursor.toCharPointer(item);
        insertAfter(ch);
        ch.setValue(0xffffffffL);
        ch.setDataSize(stringDataSize);
        setValue(getValue()+1);
    }

}
