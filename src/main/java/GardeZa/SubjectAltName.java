/*
 * Encodes and decodes one alternative-name entry whose kind is the low four bits of its tag. Kinds
 * 1, 2 and 6 carry text, kind 7 carries an address written as dotted decimal or, on decode only,
 * eight hex groups, and kind 0 is decoded as a nested attribute. decode picks a child decoder by
 * kind, converts its bytes into value and copies the child's index range.
 */
package GardeZa;

class SubjectAltName extends ByteFilter2 {

    String value = "";
    int type = 0;

    public SubjectAltName() {
        tag = 0xA0;
    }

    @Override
    public void encode(ByteWriter3 x) throws CodedException2 {
        ByteWriter3 sub = new ByteWriter3();
        sub.setTagOverride(tag);

        type = tag & 0xF;

        switch (tag & 0xF) {
            case 6:
            case 2:
            case 1:
                sub.writeRaw(ByteArrays3.toBytes(value));
                break;
            case 7: {
                String[] parts = ByteArrays3.split(value, ".");
                if (parts.length != 4) {
                    throw new CodedException2(value + " not supported");
                }
                byte[] ipd = new byte[4];
                ipd[0] = (byte) (Integer.parseInt(parts[0]) & 0xFF);
                ipd[1] = (byte) (Integer.parseInt(parts[1]) & 0xFF);
                ipd[2] = (byte) (Integer.parseInt(parts[2]) & 0xFF);
                ipd[3] = (byte) (Integer.parseInt(parts[3]) & 0xFF);
                sub.writeRaw(ipd);
            }
            break;
            default:
                throw new CodedException2("SubjectAltName:" + tag + " not supported.");
        }
        x.writeRaw(sub.getEncoded());
    }

    @Override
    public int decode(byte[] x, int pos) {
        // At or past the end of input nothing is read and pos comes back unchanged.
        if (pos >= x.length) {
            return pos;
        }
        int bse = pos;
        ByteFilter2 tmp = null;
        type = readTag(x, pos) & 0xF;
        switch ((type)) {
            case 0:
                tmp = new SignedAttribute();
                break;
            case 1:
                tmp = new Ia5StringType();
                break;
            case 2:
                tmp = new Ia5StringType();
                break;
            case 6:
                tmp = new Ia5StringType();
                break;
            case 7:
                tmp = new ByteArrayPacket();
                break;
            default:
                throw new CodedException2(446, "Error decoding.");
        }
        // The stored tag is rebuilt from the kind with the 0x80 bit set, whatever other high bits
        // the input tag had.
        tag = 0x80 | type;
        tmp.setTag(readTag(x, pos));
        pos = tmp.decode(x, pos);
        if (!tmp.decoded) {
            // If the child could not decode, the starting position is returned so the caller sees
            // nothing consumed.
            return bse;
        }
        if (type == 0 && ((SignedAttribute) tmp).attrId.oid.equals("1.3.6.1.4.1.311.20.2.3")) {
            byte[] xx = ((SignedAttribute) tmp).content.inner.data;
            int len = 0;
            // Only the bytes before the first zero byte become the value.
            for (len = 0; len < xx.length; len++) {
                if (xx[len] == 0) break;
            }
            value = ByteArrays3.toText(xx, 0, len);
        } else if (type == 7 && tmp.data.length == 16) {
            value = "";
            // Each byte pair forms a lowercase hex group without leading zeros and without
            // shortening zero runs, e.g. 20 01 0d b8, zeros, then a final 01 gives
            // 2001:db8:0:0:0:0:0:1.
            for (int i = 0; i < 16; i += 2)
                value += (i > 0 ? ":" : "") + Integer.toHexString(((tmp.data[i] & 0xFF) << 8) | (tmp.data[i + 1] & 0xFF));
        } else if (type == 7) {
            if (tmp.data.length != 4) {
                throw new CodedException2(446, "Error decoding.");
            }
            value = (tmp.data[0] & 0xFF) + "." + (tmp.data[1] & 0xFF) + "." + (tmp.data[2] & 0xFF) + "." + (tmp.data[3] & 0xFF);
        } else {
            // Kind 0 entries with any other OID also land here and are converted from the child's
            // raw bytes.
            value = ByteArrays3.asText(tmp.data);
        }

        startIndex = tmp.startIndex;
        endIndex = tmp.endIndex;
        return finishDecode(x, pos);
    }

}
