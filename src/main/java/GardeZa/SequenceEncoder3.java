/*
 * Encodes an identifier field and a value field, in that order, inside a SEQUENCE (tag 48).
 * decodeContent reads them in the same order, returns at once with the offset reached if either is
 * not yet decoded, and reads the end-of-contents marker only after both.
 */
package GardeZa;

class SequenceEncoder3 extends AbstractSequence2
{
    BufferHelper        identifierField;
    ValueElement        valueField;
    
    public SequenceEncoder3()
    {
        identifierField   = new BufferHelper();
        valueField = new ValueElement();
        
        // SEQUENCE
        expectedTag = 48;
        }
    
    @Override
    public void encodeTo(BerBuffer buffer) throws ErrorUtil
    {
        BerBuffer  b = new BerBuffer();
        
        identifierField.encodeTo(b);
        valueField.encodeTo(b);
        
        b.writeSequenceStart();
        
        buffer.appendBytes(b.buildEncoded());
        }
    
    @Override
    protected int decodeContent(byte[] encoded,int offset)
    {
        offset = identifierField.decode (encoded,offset);
        
        if (!identifierField.decoded)
            return offset;
            
        offset = valueField.decode(encoded,offset);
        
        if (!valueField.decoded)
            return offset;
            
        offset = skipEoc(encoded,offset);
        
        return offset;
        }
}
