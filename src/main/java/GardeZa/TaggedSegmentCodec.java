package GardeZa;

/**
 * Sequence (tag 0x30) with optional members tagged [0] (0xA0) and [1] (0xA1).
 */
class TaggedSegmentCodec extends AbstractSequence2 {
    GroupBase versionField;
    VersionCodec2 lengthField;
    RecordBase typeField;
    OptionalElement headerFlag;
    RecordBase dataField;
    ControlFrameBase checksumField;
    OptionalElement optionalFlag;

    private boolean firstFlagDetected = false;
    private boolean secondFlagDetected = false;

    public TaggedSegmentCodec() {
        this.versionField = new GroupBase();
        this.lengthField = new VersionCodec2();
        this.typeField = new RecordBase();
        this.headerFlag = new OptionalElement();
        this.dataField = new RecordBase();
        this.checksumField = new ControlFrameBase();
        this.optionalFlag = new OptionalElement();

        // Optional members start absent; decoding turns them on from the tag bytes it sees.
        this.expectedTag = 0x30;
        this.headerFlag.setPresent(false);
        this.optionalFlag.setPresent(false);

        // Context tags of the optional members.
        this.headerFlag.expectedTag = 0xA0;
        this.optionalFlag.expectedTag = 0xA1;
    }

    @Override
    public void encodeTo(BerBuffer writer) throws ExceptionFormatter {
        // Members are encoded into a scratch buffer first so the outer 0x30 header can carry the
        // full content length.
        BerBuffer tmp = new BerBuffer();
        versionField.encodeTo(tmp);
        lengthField.encodeTo(tmp);
        typeField.encodeTo(tmp);
        if (headerFlag.isPresent()) {
            headerFlag.setTag(0xA0);
            headerFlag.encodeTo(tmp);
        }
        dataField.encodeTo(tmp);
        checksumField.encodeTo(tmp);
        if (optionalFlag.isPresent()) {
            optionalFlag.setTag(0xA1);
            optionalFlag.encodeTo(tmp);
        }
        tmp.setTag(expectedTag);
        writer.appendBytes(tmp.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] receiver, int offset) {
        offset = this.versionField.decode(receiver, offset);
        if (!this.versionField.complete) {
            return offset;
        }

        offset = this.lengthField.decode(receiver, offset);
        if (!this.lengthField.complete) {
            return offset;
        }

        offset = this.typeField.decode(receiver, offset);
        if (!this.typeField.complete) {
            return offset;
        }

        // The flag is checked only once per instance, so a reused codec keeps the presence found
        // by its first decode.
        if (!this.firstFlagDetected) {
            // At the end of input no optional [0] member can follow, so decoding stops here.
            if (offset >= receiver.length) {
                return offset;
            }
            detectFirstFlag(receiver, offset);
        }
        if (this.headerFlag.isPresent()) {
            offset = this.headerFlag.decode(receiver, offset);
        }

        offset = this.dataField.decode(receiver, offset);
        if (!this.dataField.complete) {
            return offset;
        }

        offset = this.checksumField.decode(receiver, offset);
        if (!this.checksumField.complete) {
            return offset;
        }

        // The [1] member can be present only while bytes remain after the checksum.
        if (offset < receiver.length) {
            if (!this.secondFlagDetected) {
                detectSecondFlag(receiver, offset);
            }

            if (this.optionalFlag.isPresent()) {
                offset = this.optionalFlag.decode(receiver, offset);
            }
        }

        offset = skipEoc(receiver, offset);
        return offset;
    }

    protected void detectFirstFlag(byte[] data, int offset) {
        int tag = readUnsigned(data, offset);
        if (tag == 0xA0) {
            headerFlag.setPresent(true);
        } else {
            headerFlag.setPresent(false);
        }
        firstFlagDetected = true;
    }

    protected void detectSecondFlag(byte[] data, int offset) {
        int tag = readUnsigned(data, offset);
        // This mask test also matches other tags with those bits set, such as 0xA1 or 0xA3, not
        // only 0xA1.
        if ((tag & 0xA0) == 0xA0) {
            optionalFlag.setPresent(true);
        } else {
            optionalFlag.setPresent(false);
        }
        secondFlagDetected = true;
    }
}
