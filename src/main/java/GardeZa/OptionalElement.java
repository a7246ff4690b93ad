package GardeZa;

import java.util.Vector;

/**
 * The optional SET (tag 49) of attributes of a PKCS#12 safe bag: value holds the attributes
 * (DefaultHandler) in order. It is written only when present; decoding reads each attribute.
 */
class OptionalElement extends CompositeParser {

    Vector value = children;

    public OptionalElement() {
        expectedTag = 49;
    }

    @Override
    public void encodeTo(BerBuffer out) throws ErrorUtil {
        BerBuffer set = new BerBuffer();
        for (int i = 0; i < value.size(); i++) {
            ((AbstractSequence2) value.get(i)).encodeTo(set);
        }
        set.setTag(expectedTag);
        out.appendBytes(set.buildEncoded());
    }

    @Override
    protected AbstractSequence2 createChild() {
        return new DefaultHandler();
    }
}
