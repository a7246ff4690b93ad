/*
 * Represents an ASN.1 object identifier (tag 6) as dotted-decimal text. Writing hands that text to
 * the codec. When decoding completes, the content bytes are split into base-128 sub-identifiers,
 * and the first value is expanded into two arcs before formatting.
 */
package LanneTro;

/**
 * Class representing ASN object identifier type.
 */
class ObjectIdentifierType
    extends Asn1Object2 {
    String oid;

    public ObjectIdentifierType() {
        expectedTag = 6;
    }

    @Override
    public void writeContent(AsnCodec codec)
        throws PgpException {
        codec.writeOid(oid, expectedTag);
    }

    @Override
    protected void onComplete() {
        oid = formatOid(decodeSubIds());
    }

    private int[] decodeSubIds()
        throws PgpException {
        final int MaxObjID = 255;
        // Slot 0 is left free for the first arc, which is split out after decoding. The check
        // below allows at most 254 encoded sub-identifiers.
        int[] decId = new int[MaxObjID];
        int index1 = 1;

        if (bodyLength == 0) {
            throw new PgpException(446, "Error decoding.");
        }

        int b;
        int index2 = 0;
        int len = bodyLength;

        while (len > 0) {
            int oid = 0;

            do {
                b = content[index2++] & 0xFF;

                // This is checked before the shift. With any of the top seven bits set, shifting
                // by 7 would overflow the int.
                if ((oid & 0xFE000000) != 0) {
                    throw new PgpException(446,
                        "Error decoding: subidentifier too loong.");
                }

                // Each byte adds its low seven bits, and a set high bit means another byte
                // follows. For example, 0x86 then 0x48 gives 6*128+72 = 840.
                oid = (oid << 7) + (b & 0x7F);
                len--;

            } while ((b & 0x80) != 0);

            if (index1 == MaxObjID) {
                throw new PgpException(446,
                    "Error decoding: MaxObjID value" + " ("
                    + MaxObjID + ") has been reached.");
            }

            decId[index1++] = oid;
        }

        int[] result = new int[index1];
        System.arraycopy(decId, 0, result, 0, index1);

        // the first sub-identifier holds the first two components
        int oidSum = result[1];
        // For example 0x2A (42) splits into 1 and 2. A first value of 80 or more gives arc 2 with
        // the rest.
        result[0] = (oidSum >= 0 && oidSum < 80) ? oidSum / 40 : 2;
        result[1] = (oidSum >= 0 && oidSum < 80) ? oidSum % 40 : oidSum - 80;

        return result;
    }

    private static String formatOid(int[] oid) {
        StringBuffer sb = new StringBuffer();
        int len = oid.length;

        for (int i = 0; i < len; i++) {
            // A sub-identifier can reach 2^32-1 and so appear negative as an int. Masking prints
            // it as unsigned.
            long x = 0xFFFFFFFFL & oid[i];
            sb.append(x);

            if (i < (len - 1)) {
                sb.append('.');
            }
        }

        return sb.toString();
    }
}
