package LanneTro;

/**
 * Validity ::= SEQUENCE { notBefore Time, notAfter Time } (X.509), on the BerDecoder base.
 */
class ValidityPeriod extends BerDecoder
{
    ParamPacket notBefore = new ParamPacket();
    ParamPacket notAfter = new ParamPacket();

    public ValidityPeriod()
    {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter3 out) throws ConfigException
    {
        DerWriter3 contents = new DerWriter3();
        notBefore.encodeTo(contents);
        notAfter.encodeTo(contents);
        contents.setTagNumber(expectedTag);
        out.appendBytes(contents.finish());
    }

    @Override
    protected int readContent(byte[] data, int offset)
    {
        offset = notBefore.readNext(data, offset);
        if (!notBefore.complete)
            return offset;
        offset = notAfter.readNext(data, offset);
        if (!notAfter.complete)
            return offset;
        return skipEndOfContents(data, offset);
    }
}
