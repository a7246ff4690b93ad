/*
 * Encodes and decodes a tag-48 SEQUENCE made of three parts in fixed order: an ItemParser, an
 * IndefiniteLengthDecoder and a ByteArrayPayload. encode writes the three parts into a scratch
 * buffer and emits them as one tagged value.
 */
package GardeZa;

class SequenceCodec extends ByteFilter2 {
    ItemParser firstStage;
    
    IndefiniteLengthDecoder secondStage;

    ByteArrayPayload thirdStage;

    public SequenceCodec()
    {
        firstStage = new ItemParser();
    	secondStage = new IndefiniteLengthDecoder();
        thirdStage = new ByteArrayPayload();
    	tag = 48;
    }
    
    @Override
    public void encode(ByteWriter3 buffer) throws CodedException2 {
        ByteWriter3 tmpBuf = new ByteWriter3();
        firstStage.writeTo(tmpBuf);
        secondStage.writeTo(tmpBuf);
        thirdStage.writeTo(tmpBuf);

        tmpBuf.setTagOverride(tag);
        buffer.writeRaw(tmpBuf.buildEncoding());
    }
    
    @Override
    protected int decodeContent(byte buffer[], int offset)
    {
        // Each stage must report complete before the next one starts; otherwise the offset reached
        // so far is returned and finishDecode is not called.
        offset = firstStage.parseHeader(buffer, offset);

        if(firstStage.complete == false)
            return offset;
        
        offset = secondStage.parseContent(buffer, offset);

        if(secondStage.complete == false)
            return offset;

        offset = thirdStage.parsePayload(buffer, offset);

        if(thirdStage.complete == false)
            return offset;
        
        return finishDecode(buffer, offset);
    }
    
}
