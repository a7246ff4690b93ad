/*
 * Encodes and decodes a SET OF attribute values under tag 49, the ASN.1 SET tag 0x31. encode
 * writes every element into a scratch buffer, then emits the result as one tagged encoding;
 * createItem supplies the element type used when decoding.
 */
package GardeZa;

/**
 * SET OF attribute values.
 */
class AttributeValueSet extends ArrayNode
{
    public AttributeValueSet()
    {
        tag = 49;
    }

    @Override
    public void encode(ByteWriter3 encodeBuffer) throws CodedException2
    {
        ByteWriter3 fread = new ByteWriter3();
        for (int i = 0; i < elements.size(); i++)
        {
            // Any element of another type stops encoding with code 222 before anything reaches
            // encodeBuffer.
            if(elements.get(i) instanceof CompositeValueCodec)
                ((CompositeValueCodec)elements.get(i)).encode(fread);
            else
                throw new CodedException2(222, "Type validation error in SetOfAttributeValues.");
        }
        fread.setTagOverride(tag);
        encodeBuffer.writeRaw(fread.buildEncoding());
    }

    @Override
    protected ByteFilter2 createItem()
    {
        return new CompositeValueCodec();
    }
}
