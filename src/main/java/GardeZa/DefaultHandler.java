package GardeZa;

import java.util.Vector;

/**
 * An attribute of PKCS#9 as attached to a PKCS#12 safe bag (local key id, friendly name): a
 * SEQUENCE (tag 48) of its OID and the SET (tag 49) of its values, each value of any type and kept
 * with the tag read.
 */
class DefaultHandler extends AbstractSequence2 {
    ObjectIdentifier attrType = new ObjectIdentifier();
    Vector<AbstractSequence2> attrValues = new Vector<AbstractSequence2>();
    private AbstractSequence2 valueSet = new AbstractSequence2();

    public DefaultHandler() {
        this.expectedTag = 48;
        this.valueSet.setTag(49);
    }

    @Override
    public void encodeTo(BerBuffer out) throws ErrorUtil {
        BerBuffer inner = new BerBuffer();
        this.attrType.encodeTo(inner);
        BerBuffer set = new BerBuffer();
        for (int i = 0; i < this.attrValues.size(); i++) {
            this.attrValues.get(i).encodeTo(set);
        }
        set.setTag(49);
        inner.appendBytes(set.buildEncoded());
        inner.setTag(this.expectedTag);
        out.appendBytes(inner.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] data, int pos) throws ErrorUtil {
        pos = this.attrType.decodeFrom(data, pos);
        if (!this.attrType.complete) {
            return pos;
        }
        pos = this.valueSet.decodeFrom(data, pos);
        if (!this.valueSet.complete) {
            return pos;
        }
        // The set is read whole; its values are then taken out of its content one by one.
        byte[] set = this.valueSet.content;
        int p = 0;
        while (p < set.length) {
            AbstractSequence2 value = new AbstractSequence2();
            value.setVerifyTag(false);
            p = value.decodeFrom(set, p);
            if (!value.complete) {
                throw new ErrorUtil(446, "Error decoding.");
            }
            value.adoptTag();
            this.attrValues.add(value);
        }
        return this.skipEndOfContents(data, pos);
    }
}
