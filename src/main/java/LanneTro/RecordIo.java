package LanneTro;

import java.util.Vector;

/**
 * RecordIo contains the static methods for reading and writing packet records.
 */
public class RecordIo {
    public static PgpPacket createRecord(byte header) {
        // Bit 6 of the header selects the new length format. Tags outside 1..19 return null; 15
        // and 16 get a generic packet that keeps the tag.
        boolean useNewLength = PgpUtil.isBitSet(header, 6);

        int tag = PgpUtil.tagOf(header);

        if ((tag <= 0) || (tag >= 20)) {
            // unknown packet type
            return null;
        }

        PgpPacket p = null;

        switch (tag) {
        case 1:
            p = new EncryptedSessionKeyPacket();

            break;

        case 2:
            p = new SignaturePacket();

            break;

        case 3:
            p = new SymmetricKeyEncryptedPacket();

            break;

        case 4:
            p = new OnePassSignaturePacket();

            break;

        case 5:
            p = new SigningKey();

            break;

        case 6:
            p = new PublicKeyPacket();

            break;

        case 7:
            p = new FixedTypeValue();

            break;

        case 8:
            p = new CompressedData();

            break;

        case 9:
            p = new AeadCipherStream();

            break;

        case 10:
            p = new DefaultRetryPolicy();

            break;

        case 11:
            p = new WksRecord();

            break;

        case 12:
            p = new DefaultBlockSettings();

            break;

        case 13:
            p = new TypedValue3();

            break;

        case 14:
            p = new FixedTypeRecord();

            break;

        case 17:
            p = new FixedIdentifier();

            break;

        case 18:
            p = new SymmetricIntegrityPacket();

            break;

        case 19:
            p = new X25Record();

            break;

        default:
            p = new PgpPacket();
            p.setTag(tag);

            break;
        }

        p.setNewFormat(useNewLength);

        return p;
    }

    /**
     * Checks the record for data and not an empty record.
     * @param r the record to be checked for data.
     * @return true if the record is empty; otherwise, false.
     */
    public static boolean isEmptyRecord(PgpPacket r) {
        return (r.getLength() <= 0);
    }

    /**
     * Read data from a byte array.  Reads records from an array of bytes given
     * and add them the to the Vector vec.
     * @param vec a collection of PgpPacket packet objects found in the data.
     * @param data the array containing the data to be parsed.
     * @param count the number of bytes from the array to be included.
     */
    public static void parseRecords(Vector vec, byte[] data, int count) {
        parseRecordsRange(vec, data, 0, count);
    }

    /**
     * Reads data from a byte array starting from a given point in that array.
     * @param vec a collection of PgpPacket packet objects found in the data.
     * @param data the array containing the data to be parsed.
     * @param index the starting index of the byte array to be parsed.
     * @param count the number of bytes from the array to be included.
     */
    public static void parseRecordsRange(Vector vec, byte[] data, int index,
        int count) {
        // count becomes the exclusive end offset. Input shorter than that end is ignored without
        // error.
        count = index + count;

        if ((data == null) || (PgpUtil.lengthOf(data)  < count)) {
            return;
        }

        // read the records.
        TextBuffer3 overflowV = new TextBuffer3();
        // Room for the first length byte plus up to four more.
        byte[] lenBuf = new byte[1 + 4];

        while (index < count) {
            overflowV.reset();

            int c = 0xff & data[index++];

            byte header = (byte) c;

            // Bit 7 must be set in every header; otherwise error 105 is raised.
            if (!PgpUtil.isBitSet(header, 7)) {
                // HD(bit 7) != 1
                // unknown packet
                throw new PgpException(105, PgpUtil.errorMessage(105));
            }

            // create a new record
            PgpPacket rec = createRecord(header);

            if (rec == null) {
                // unknown packet type
                throw new PgpException(107,
                    PgpUtil.errorMessage(107));
            }

            // Each round reads the length byte(s), then the data. New-format packets repeat while
            // partial-length chunks follow. Old-format packets take their length type from the
            // header byte.
            do {
                // read the length
                lenBuf[0] = rec.isNewFormat() ? (byte) (0xff & data[index++])
                                              : header;

                // First call gives the number of extra length bytes; the second call below decodes
                // the data length from all of them.
                int n = PgpPacket.decodeLength(lenBuf, rec.isNewFormat(), true);

                for (int i = 0; i < n; i++) {
                    lenBuf[i + 1] = data[index++];
                }

                // the actual data length
                int dataLen = PgpPacket.decodeLength(lenBuf, rec.isNewFormat(), false);

                if (rec.isNewFormat() || (dataLen >= 0)) {
                    // A declared length beyond the end of the range raises error 105.
                    if (dataLen > (count - index)) {
                        throw new PgpException(105, PgpUtil.errorMessage(105));
                    }
                    overflowV.append(ByteUtils.slice(data, index, dataLen));
                    index += dataLen;
                } else {
                    // old-format packet without a length:
                    // read the remaining data.
                    overflowV.append(ByteUtils.slice(data, index,
                            count - index));
                    index = count;
                }

                // continue while partial length chunks follow
            } while (rec.isNewFormat() && PgpPacket.isPartialLengthByte(lenBuf[0]));

            // set the data
            rec.append(overflowV.getBuffer(), overflowV.length());

            // add our record to the list
            vec.add(rec);
        }

        return;
    }

    public static void readRecords(RecordInput r, Vector vec) {
        PgpPacket rec = null;
        int i;
        byte headerByte = 0;

        // The returned value is used as the next byte; 0 or less adds nothing and returns.
        int b = r.getRemaining();

        if (b > 0) {
            headerByte = (byte) (b & 0xFF);

            if (!PgpUtil.isBitSet(headerByte, 7)) {
                // HD(bit 7) != 1
                throw new PgpException(105, PgpUtil.errorMessage(105));
            }

            rec = createRecord(headerByte);

            if (rec == null) {
                // unknown packet type
                throw new PgpException(107,
                    PgpUtil.errorMessage(107));
            }

            // The record is added before its body is read, so after an exception vec holds a
            // partly filled packet.
            vec.add(rec);
        } else {
            return;
        }

        byte[] lenBuf = new byte[1 + 4];
        int n;
        int count;
        // Data is copied in chunks of at most 131072 bytes.
        byte[] rBuf = new byte[131072];
        TextBuffer3 overflowV = new TextBuffer3();

        // One round per length chunk. Stream packets stop after the first round; others continue
        // while new-format partial-length bytes follow.
        do {
            if (rec.isNewFormat()) {
                b = r.getRemaining();

                if (b < 0) {
                    throw new PgpException(105, PgpUtil.errorMessage(105));
                }

                lenBuf[0] = (byte) b;
            } else {
                // old format: the length type is in the header byte
                lenBuf[0] = headerByte;
            }

            // read the length
            n = rec.isNewFormat()
                ? PgpPacket.decodeLength(lenBuf, true, true)
                : PgpPacket.decodeLength(lenBuf, false, true);

            for (i = 0; i < n; i++) {
                b = r.getRemaining();

                if (b < 0) {
                    throw new PgpException(105,
                        PgpUtil.errorMessage(105));
                }

                lenBuf[i + 1] = (byte) b;
            }

            // the actual data length
            count = rec.isNewFormat()
                ? PgpPacket.decodeLength(lenBuf, true, false)
                : PgpPacket.decodeLength(lenBuf, false, false);

            // Ordinary packets read their body directly. Running out before count bytes raises
            // error 105.
            if (!rec.hasPartialLength()) {
                // read the data; a length of -1 reads to the end of the stream
                while ((count > 0) || (count == -1)) {
                    n = r.consume(rBuf,
                            ((count != -1) && (count < rBuf.length))
                        ? count : rBuf.length);

                    if (n > 0) {
                        overflowV.write(rBuf, n);

                        if (count != -1) {
                            count -= n;
                        }

                        continue;
                    }

                    if (count == -1) {
                        // end of a stream of unknown length
                        break;
                    }

                    // did not read enough data
                    throw new PgpException(105,
                        PgpUtil.errorMessage(105));
                }
            } else {
                // read the start data of the stream packet
                CipherStreamBase factory = (CipherStreamBase) rec;
                // Packets with partial length must be CipherStreamBase instances. Only their
                // header and leading data are read here; setDataLength records what remains.
                factory.readHeader(r);

                if (rec.isNewFormat()) {
                    factory.setPartial(PgpPacket.isPartialLengthByte(
                            lenBuf[0]));
                }

                // setup remaining read length
                if (rec.getTag() == 11) {
                    // Tag 11 reads its header first because the payload length comes from it. For
                    // example, count 100, header 6 and payload 10 leave 84 for later and read 10
                    // now.
                    WksRecord rh = (WksRecord) rec;

                    n = r.consume(rBuf, factory.getHeaderLength());

                    if (n < factory.getHeaderLength()) {
                        // insufficient data
                        throw new PgpException(105, PgpUtil.errorMessage(105));
                    }

                    // setup the read length
                    factory.setDataLength(count - factory.getHeaderLength() -
                        rh.getPayloadLength(rBuf));
                    count = rh.getPayloadLength(rBuf);

                    overflowV.write(rBuf, factory.getHeaderLength());
                } else {
                    // For example, count 100 with a header of 6 leaves 94 for later and reads 6
                    // now.
                    factory.setDataLength(count - factory.getHeaderLength());
                    count = factory.getHeaderLength();
                }

                // read the remaining start data
                while (count > 0) {
                    n = r.consume(rBuf,
                            ((count != -1) && (count < rBuf.length))
                        ? count : rBuf.length);

                    if (n <= 0) {
                        // did not read enough data
                        throw new PgpException(105,
                            PgpUtil.errorMessage(105));
                    }

                    overflowV.write(rBuf, n);
                    count -= n;
                }
            }

            // continue while partial length chunks follow
        } while (!rec.hasPartialLength() && rec.isNewFormat() &&
            PgpPacket.isPartialLengthByte(lenBuf[0]));

        // set the data
        rec.append(overflowV.getBuffer(), overflowV.length());
    }

    public static void writeRecords(Vector v, TextBuffer3 tb) {
        // A null vector writes nothing.
        if (v == null) {
            return;
        }

        writeRecordRange(v, 0, v.size(), tb);

        return;
    }

    public static void writeRecordRange(Vector v, int i, int count,
        TextBuffer3 tb) {
        TextBuffer3 record = new TextBuffer3();
        // Writes entries i to count - 1; count is an end index, not a number of packets.
        int j = i;

        while ((v != null) && (j < count)) {
            PgpPacket rec = (PgpPacket) v.get(j);

            // write the header
            int header = 1 << 7; // HD(bit 7) = 1

            // copy the data
            record.assign(rec.getBytes(), rec.getLength());

            int lenLen;

            // write the length
            if (rec.isNewFormat()) {
                // HD(bit 6) = 1
                header |= 0x40;
                // New format: the tag goes in the low 6 bits below bits 7 and 6.
                header |= (rec.getTag()) & 0x3f;

                tb.writeByte((byte) (header & 0xFF));

                PgpPacket.writeLength(tb, record.length(), false);
            } else {
                // HD(bit 6) = 0
                header |= ((rec.getTag()) & 0xf) << 2; // Tag

                // Old format: the tag takes bits 5..2, so only 0..15 fit. The low two bits select
                // 1, 2 or 4 length bytes; for example, 300 bytes gives type 1 and two length
                // bytes.
                lenLen = 1;

                if (record.length() > 0xffff) {
                    header |= 2;
                    lenLen = 4;
                } else if (record.length() > 0xff) {
                    header |= 1;
                    lenLen = 2;
                }

                tb.writeByte((byte) (header & 0xFF));

                PgpUtil.writeNumber(tb, record.length(), lenLen);
            }

            // Write the data
            tb.write(record.getBuffer(),
                record.length());

            j++;
        }

        return;
    }
}
