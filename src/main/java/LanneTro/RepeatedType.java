package LanneTro;

import java.util.Vector;

/**
 * SET OF (tag 0x31) content parsed incrementally; createItem provides each new member.
 */
abstract class RepeatedType extends Asn1Object {
    Vector items = new Vector();
    private int consumed = 0;

    public RepeatedType() {
        super();
        tag = 0x31;
    }

    protected abstract Asn1Object createItem();

    @Override
    public abstract void encode(FieldWriter o) throws ServiceException;

    public int getCount() {
        return items.size();
    }

    public Asn1Object getItem(int index) {
        return (Asn1Object) items.get(index);
    }

    public void addItem(Asn1Object member) {
        items.add(member);
    }

    /**
     * Indefinite content ends at two zero bytes, which are skipped; definite content ends once the
     * summed member sizes reach length.
     */
    protected int advanceOffset(int increase, byte[] b, int i) {
        consumed += increase;
        if (indefinite) {
            // Finish loop at the end-of-contents octets
            if ((b.length > i + 1)
                    && (unsignedByte(b, i) == 0) && (unsignedByte(b, i + 1) == 0)) {
                complete = true;
                i += 2;
            }

        } else if (consumed >= length) {
            // Finish loop when n bytes consumed
            complete = true;
        }

        return i;
    }

    @Override
    protected int readContent(byte[] b, int i) {
        // Keeps parsing members until the set is complete, resuming a member left unfinished by
        // the previous call.
        while (!complete) {
            // Resume the last object if it is not finished yet
            int n = items.size();
            Asn1Object current;
            if ((n > 0) && !getItem(n - 1).complete) {
                current = getItem(n - 1);
            } else {
                // At the end-of-contents octets, or with too few bytes to tell, no object is started
                if (indefinite) {
                    i = advanceOffset(0, b, i);
                    if (complete || b.length - i < 2) {
                        break;
                    }
                }
                // This object is new or finished, make a new one
                current = createItem();
                items.add(current);
            }

            // Parse another object
            current.setCheckTag(false);
            int x = current.readNext(b, i);

            if (current.complete) {
                // Object done
                current.adoptTag();

                // Advance the offset by the header and content length
                int consumed = (current.headerLength + current.length);
                i = advanceOffset(consumed, b, x);

            } else {
                // Object unfinished, wait for more data
                return x;
            }
        }

        return i;
    }

    @Override
    public void encodeTo(FieldWriter o) throws ServiceException { encode(o); }
}
