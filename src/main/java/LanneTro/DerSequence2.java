package LanneTro;

class DerSequence2 extends BerDecoder
{
    ReservedBase header = new ReservedBase();
    AlgorithmIdentifierReader body = new AlgorithmIdentifierReader();
    CmsContentParser trailer = new CmsContentParser();

    public DerSequence2()
    {
        super.expectedTag = 48;
    }

    public DerSequence2(ByteSink4 sink)
    {
        super.expectedTag = 48;
        trailer = new CmsContentParser(sink);
    }

	@Override
	public void encodeTo(DerWriter3 writer) throws ConfigException {
	    DerWriter3 inner = new DerWriter3();
	    header.encodeTo(inner);
	    body.encodeTo(inner);
	    trailer.encodeTo(inner);
	    inner.setTagNumber(expectedTag);
	    writer.appendBytes(inner.finish());
		
	}

	@Override
	protected int readContent(byte[] CParamArray, int index) {
        int n = header.readNext(CParamArray, index);
        if (!header.complete)
            return n;
        n = body.readNext(CParamArray, n);
        if (!body.complete)
            return n;
        n = trailer.readNext(CParamArray, n);
        if (!trailer.complete)
            return n;
        return skipEndOfContents(CParamArray, n);
	}
	
}
