package LanneTro;

/**
 * The SET of values of an attribute: each value is kept as it was read, whatever its type.
 */
class AesBlockEncryptor extends SequenceDecoder {

    @Override
    public void encodeTo(DerWriter3 stream) throws ConfigException {
        DerWriter3 substream = new DerWriter3();

        for (int i = 0; i < children.size(); ++i)
            ((BerDecoder) children.get(i)).encodeTo(substream);

        substream.setTagNumber(expectedTag);
        stream.appendBytes(substream.finish());
    }

    @Override
    protected BerDecoder newChild() {
        return new BerDecoder();
    }
}
