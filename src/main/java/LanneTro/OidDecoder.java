/*
 * Encodes and decodes an object identifier under tag 6. postDecode turns the content bytes into a
 * dotted string, and encode writes that string back under the current tag.
 */
package LanneTro;

class OidDecoder extends CodecBase {
    String oid;

    public OidDecoder() {
        this.tag = 6;
    }

    @Override
    public void encode(BerCodec encoder) throws DriverException {
        encoder.writeOidTagged(this.oid, this.tag);
    }

    @Override
    public void postDecode() {
        this.oid = formatOid(decodeSubIds());
    }

    private int[] decodeSubIds() throws DriverException {
        int i = 1;
        int entry = 0;
        // Slot 0 is kept for the first arc, so at most 254 sub-identifiers fit.
        int[] oids = new int[255];
        if (this.contentLength == 0) {
            throw new DriverException(446, "Error decoding.");
        }
        int j = 0;
        int nb = this.contentLength;
        while (nb > 0) {
            int subidentifer = 0;
            do {
                entry = this.content[j++] & 255;
                // Rejects a value whose top seven bits are already set before the next 7-bit
                // shift, so no sub-identifier exceeds 32 bits.
                if ((subidentifer & -33554432) != 0) {
                    throw new DriverException(446, "Error decoding: subidentifier too loong.");
                }
                // Each byte adds its low seven bits, and a set high bit means another byte
                // follows; for example, 0x86 0x48 gives 6*128 + 72 = 840.
                subidentifer = (subidentifer << 7) + (entry & -129);
                nb--;
            } while ((entry & 128) != 0);
            if (i == 255) {
                throw new DriverException(446, "Error decoding: MaxObjID value (255) has been reached.");
            }
            int i2 = i;
            i = i2 + 1;
            oids[i2] = subidentifer;
        }
        int[] newArray = new int[i];
        System.arraycopy(oids, 0, newArray, 0, i);
        int second = newArray[1];
        // The first encoded value holds two arcs. Below 80, it splits into value/40 and value%40,
        // so 42 gives 1 and 2. From 80 up, the first arc is 2 and the second is the value minus
        // 80.
        newArray[0] = (second >= 0 && second < 80) ? second / 40 : 2;
        newArray[1] = (second >= 0 && second < 80) ? second % 40 : second - 80;
        return newArray;
    }

    private static String formatOid(int[] oids) {
        StringBuffer sb = new StringBuffer();
        int nbOfOids = oids.length;
        for (int i = 0; i < nbOfOids; i++) {
            // Prints each sub-identifier as unsigned 32-bit, so values with the top bit set do not
            // show as negative.
            sb.append(4294967295L & ((long) oids[i]));
            if (i < nbOfOids - 1) {
                sb.append('.');
            }
        }
        return sb.toString();
    }
}
