package GardeZa;

/**
 * This class contains helper methods to decode ASN.1 Object Identifiers (OID).
 */
class OidDecoder extends ByteFilter2 {
    String oid;

    /**
     * Creates a new OidDecoder instance.
     */
    public OidDecoder() {
        // Tag type 6 is the ASN.1 OBJECT IDENTIFIER tag.
        this.tag = 6;
    }

    /**
     * Writes the object identifier to a BER element with this tag type.
     *
     * @param packet The BER element to serialize the object identifier to.
     *
     * @throws CodedException2 if the object identifier cannot be written.
     */
    @Override
    public void encode(ByteWriter3 packet) throws CodedException2 {
        // Build and Add the oid
        packet.writeOidValue(oid, this.tag);
    }

    /**
     * Decodes the object identifier from the data.
     */
    @Override
    public void postDecode() {
        // Decoding the object identifier
        this.oid = formatOid(decodeSubIds());
    }

    // MACROS
    /**
     * Maximum object id values supported per OID.
     */
    private static final int MaxObjID = 0x00FF;

    /**
     *
     * @return An array of sub ids for the oid.
     * @throws CodedException2 if the data cannot be decoded.
     */
    private int[] decodeSubIds() throws CodedException2 {
        int[] subIds = new int[MaxObjID];
        // Filling starts at index 1, so index 0 stays free for the first arc split out at the end.
        int s = 1, currByteInd = 0, remBytes = contentLength, currByte, oid;
        if (remBytes == 0) {
            throw new CodedException2(446, "Error decoding.");
        }

        while (remBytes > 0) {
            oid = 0;
            do {
                currByte = data[currByteInd++] & 0xFF;
                // Refuses another 7-bit shift once the top 7 bits are in use, so the value cannot
                // overflow 32 bits.
                if ((oid & 0xFE000000) != 0) {
                    throw new CodedException2(446,
                        "Error decoding: subidentifier too loong.");
                } else {
                    oid = (oid << 7) + (currByte & ~0x80);
                }
                remBytes--;
            } while ((currByte & 0x80) != 0);

            // At most 254 encoded sub-identifiers fit, because slot 0 is kept free.
            if (s == MaxObjID) {
                throw new CodedException2(446,
                    "Error decoding: MaxObjID value (" + MaxObjID +
                    ") has been reached.");
            }
            subIds[s++] = oid;
        }
        int[] ids = new int[s];
        System.arraycopy(subIds, 0, ids, 0, s);
        // The first encoded value holds two arcs as 40*X+Y. For example 43 gives 1.3.
        int firstId = ids[1];
        ids[0] = (firstId >= 0 && firstId < 80) ? firstId / 40 : 2;
        ids[1] = (firstId >= 0 && firstId < 80) ? firstId % 40 : firstId - 80;
        return ids;
    }

    /**
     * Converts an array of int values to its dotted string representation.
     *
     * @param ids an array of integers
     * @return A string containing the string representation of the OBJECT
     * IDENTIFIER
     */
    private static String formatOid(int[] ids) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0, len = ids.length; i < len; i++) {
            // Values are printed as unsigned.
            buff.append(0xFFFFFFFFL & ids[i]);
            if (i < len - 1) {
                buff.append('.');
            }
        }
        return buff.toString();
    }
}
