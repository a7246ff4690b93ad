/*
 * Encodes two FilterStage values, first then second, inside a SEQUENCE (tag 48), setting the
 * identifier only after both are written into the inner codec.
 */
package GardeZa;

class DualStageFilter extends GeneralNameValue
{
    FilterStage		firstStage;
    FilterStage		secondStage;
    
    public DualStageFilter()
    {
        firstStage = new FilterStage();
        secondStage = new FilterStage();
        
        // SEQUENCE
        expectedTag = 48;
        }
    
    @Override
    public void encodeTo(BerCodec ber)
    {
        BerCodec  b = new BerCodec();
        
        firstStage.encodeTo(b);
        secondStage.encodeTo(b);
        
        b.setIdentifier(expectedTag);
        
        ber.appendPacket(b.buildPacket());
        }
    
    @Override
    protected int decodeContent(byte[] encoded,int offset)
    {
		offset = firstStage.decodeAt (encoded,offset);
        
        // Decoding returns at the first stage that is not done, with the offset reached so far;
        // the end is read only after both stages are done.
        if (!firstStage.done)
            return offset;
            
        offset = secondStage.decodeAt(encoded,offset);
        
        if (!secondStage.done)
            return offset;
            
        offset = decodeEnd(encoded,offset);
        
        return offset;
        }
}
