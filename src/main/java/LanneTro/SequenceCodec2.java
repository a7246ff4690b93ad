/*
 * Encodes and decodes a structure tagged 48 made of three parts in fixed order: versionCodec,
 * serialCodec, extensionCodec. Encoding collects all three in a temporary DerWriter3, tags it and
 * appends the result.
 */
package LanneTro;

class SequenceCodec2 extends BerDecoder {
    CompositeCodec2 versionCodec;
    AlgorithmIdentifierReader serialCodec;
    FixedBytesMessage extensionCodec;
    public SequenceCodec2() {
        expectedTag=48;
        versionCodec=new CompositeCodec2();
        serialCodec=new AlgorithmIdentifierReader();
        extensionCodec=new FixedBytesMessage();
    }

    @Override
    public void encodeTo(DerWriter3 writer) throws EncodingException2 {
        DerWriter3 writer1=new DerWriter3();
        versionCodec.encodeTo(writer1);
        serialCodec.encodeTo(writer1);
        extensionCodec.encodeTo(writer1);
        writer1.setTagNumber(expectedTag);
        writer.appendBytes(writer1.finish());
    }

    @Override
    protected int readContent(byte[] data, int start) {
        int index=start;
        index=versionCodec.decode(data,index);
        // An incomplete part ends decoding at the index reached so far; only when all three parts
        // complete is skipEndOfContents applied.
        if(!versionCodec.complete)
            return index;

        index=serialCodec.decode(data,index);
        if(!serialCodec.complete)
            return index;

        index=extensionCodec.decode(data,index);
        if(!extensionCodec.complete)
            return index;
        return skipEndOfContents(data,index);
    }
}
