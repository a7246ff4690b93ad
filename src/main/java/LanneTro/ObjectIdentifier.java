/*
 * Decodes and encodes a BER object identifier with tag 6. onComplete turns the content bytes into
 * sub-identifiers and then into a dotted string stored in value, and encodeTo writes value back
 * with the tag.
 */
package LanneTro;

class ObjectIdentifier extends Asn1Object {
    String value;

    public ObjectIdentifier() {
        tag = 6;
    }

    @Override
    public void encodeTo(FieldWriter writer) throws ServiceException {
        writer.writeOidTagged(value, tag);
    }

    @Override
    protected void onComplete() {
        value = toDottedString(decodeSubIdentifiers());
    }

    private int[] decodeSubIdentifiers() throws ServiceException {
        int[] ids = new int[255];
        // Slot 0 stays free so the first encoded value can later be split into the first two arcs.
        int idCount = 1;
        int offset = 0;
        int length = this.length;
        if (length == 0)
            throw new ServiceException(446, "Error decoding.");
        while (length > 0) {
            int subId = 0;
            while (true) {
                int b = content[offset++] & 255;
                // -33554432 masks the top seven bits; any set bit would be lost by the next
                // seven-bit shift, so the value is rejected first.
                if ((subId & -33554432) != 0) {
                    throw new ServiceException(446, "Error decoding: subidentifier too loong.");
                }
                // -129 clears bit 7, and a set bit 7 means more bytes follow, so 0x86 0x48 gives
                // 6*128+72 = 840.
                subId = (subId << 7) + (b & -129);
                --length;
                if ((b & 128) == 0) {
                    if (idCount == 255)
                        throw new ServiceException(446, "Error decoding: MaxObjID value (255) has been reached.");
                    ids[idCount++] = subId;
                    break;
                }
            }
        }

        // the first encoded value holds the first two arcs
        int[] subIds = new int[idCount];
        System.arraycopy(ids, 0, subIds, 0, idCount);
        int second = subIds[1];
        // Values below 80 split into value/40 and value%40, so 42 gives 1.2; larger ones give
        // first arc 2 and second arc value-80.
        subIds[0] = (second >= 0 && second < 80) ? second / 40 : 2;
        subIds[1] = (second >= 0 && second < 80) ? second % 40 : second - 80;
        return subIds;
    }

    private static String toDottedString(int[] subIds) {
        StringBuffer s = new StringBuffer();
        int len = subIds.length;
        for (int i = 0; i < len; i++) {
            // Masking to long prints each value as unsigned, so one with the top bit set still
            // prints as positive.
            s.append(0xFFFFFFFFL & subIds[i]);
            if (i < len - 1)
                s.append('.');
        }
        return s.toString();
    }
}
