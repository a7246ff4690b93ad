package GardeZa;

import java.util.Vector;

// Decodes a constructed BER value as a list of child values.
// Subclasses supply the children through createChild().
abstract class DecoderChain extends GeneralNameValue {

    public DecoderChain()
    {
        // Tag 49 is 0x31, the universal constructed SET tag, so a bare instance expects a SET.
        this.expectedTag = 49;
    }

    /**
     * Sum of header plus content lengths of finished children; compared with this value's declared
     * length.
     */
    private int bytesRead = 0;

    // Should be overriden to create a valid, empty child where the next
    // item will be decoded with decodeAt.
    abstract protected GeneralNameValue createChild();

    // Children are added to the Vector as soon as they are created.
    Vector children = new Vector();

    /**
     * Adds without decoding; decodeContent only continues the last child when that child is not
     * done.
     */
    public void addChild(GeneralNameValue bd2)
    {
        children.add(bd2);
    }

    public int getChildCount()
    {
        return children.size();
    }

    public GeneralNameValue getChild(int index)
    {
        return (GeneralNameValue)children.get(index);
    }

    // The implementation checks if the last object in the vector is done.
    // If so, it creates a new one.
    @Override
    protected int decodeContent(byte[] content, int extPos)
    {
        int pos = extPos;
        // Each pass either resumes an unfinished last child or appends a fresh one from
        // createChild().
        GeneralNameValue current;

        while (!done)
        {
            // continue the unfinished last child
            if ((children.size() > 0) &&
                    !(getChild(children.size() - 1).done))
            {
                current = getChild(children.size() - 1);
            }
            else
            {
                // at the end-of-contents octets, or with too few bytes to tell, no child is started
                if (indefinite)
                {
                    pos = advance(0, content, pos);
                    if (done || content.length - pos < 2)
                        break;
                }
                // create an empty child object and then put it in
                current = createChild();
                children.add(current);
            }

            // Children are decoded whatever their tag, so a SET or SEQUENCE of mixed types is
            // accepted.
            current.setCheckType(false);
            pos = current.decodeAt(content, pos);

            // The child ran out of input, so this value stays not done; a later call resumes that
            // same child from the returned position.
            if (!current.done)
            {
                return pos;
            }

            // The child takes the tag it actually read, since its type was not checked.
            current.adoptTag();
            pos = advance(current.headerLength + current.length, content, pos);
        }

        return pos;
    }

    // Adds the child's total length (header and content) to the running count
    // and checks for the end of this value: an end-of-contents pair for
    // indefinite lengths, otherwise the declared length.
    protected int advance(int offset, byte[] bs, int pos)
    {
        bytesRead += offset;

        if (indefinite) {
            // With one byte or none left, the terminator cannot be seen yet, so done stays false
            // and decodeContent waits for more bytes.
            if (bs.length > pos + 1) { // need at least 2 more bytes to finish.
                if (unsignedByteAt(bs, pos) == 0 && unsignedByteAt(bs, pos + 1) == 0) { // terminator found.
                    done = true; // exit criterion
                    pos += 2; // consume terminator
                }
            }
        } else {
            // Uses >= rather than ==, so a child that runs past the declared length still ends
            // this value.
            if (bytesRead >= length) { // exit criterion
                done = true;
            }
        }

        return pos;
    }

}
