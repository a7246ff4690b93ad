package LanneTro;

/**
 * The set Attribute Value object
 */
class SetOfAttributeValues extends SequenceDecoder {
    /**
     * Creates a new instance of SetOfAttributeValues.
     */
    public SetOfAttributeValues() {
        // 0x31 is the DER tag of a constructed SET.
        expectedTag = 0x31;
    }

    /**
     * Encodes and writes out the component to an output stream.
     * @param stream The output stream for encoding.
     * @exception ConfigException indicates an error encoding the stream.
     */
    @Override
    public void encodeTo(DerWriter3 stream) throws ConfigException {
        DerWriter3 substream = new DerWriter3();

        // Every child must be a ChainedCodec; any other type stops encoding with error 222 before
        // anything is appended to stream.
        for (int i = 0; i < children.size(); ++i) {
            if (!(children.get(i) instanceof ChainedCodec))
                throw new ConfigException(222, "Type validation error in SetOfAttributeValues.");

            ((ChainedCodec) children.get(i)).encodeTo(substream);
        }

        // Children are encoded into substream first, so the set's length is known before it is
        // wrapped with its tag.
        substream.setTagNumber(expectedTag);
        stream.appendBytes(substream.finish());
    }

    /**
     * Creates a new child component for decoding.
     */
    @Override
    protected BerDecoder newChild() {
        return new ChainedCodec();
    }
}
