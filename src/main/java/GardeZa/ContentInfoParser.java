/*
 * Decodes and encodes a SEQUENCE (tag 0x30) that holds a content type identifier, optionally
 * followed by a [0] (tag 0xA0) element whose inner parser is chosen by that identifier. Decoding
 * is incremental: decodeContent returns the offset reached whenever the identifier or the element
 * is still incomplete, and it consumes the sequence end only after its last child. encodeTo writes
 * the identifier, then the element if present, under the sequence tag. The parser given to the
 * constructor is handed on to some of the inner parsers.
 */
package GardeZa;

class ContentInfoParser extends GeneralNameValue{
    
    EmptyExtension extension = new EmptyExtension();
    TaggedField element = new TaggedField(0xA0);
    
    private ByteSink3 defaultParser;
    
    public ContentInfoParser(){
        super();
        this.expectedTag = 0x30;
    }
    
    public ContentInfoParser(ByteSink3 defaultObject){
        super();
        defaultParser = defaultObject;
        this.expectedTag = 0x30;
    }
    
    @Override
    public void encodeTo(BerCodec codec) throws ApiException{
        BerCodec contentCodec = new BerCodec();
        extension.encodeTo(contentCodec);
        if(element.isPresent())
            element.encodeTo(contentCodec);
    
        contentCodec.setIdentifier(this.expectedTag);
        codec.appendPacket(contentCodec.buildPacket());
    }
    
    @Override
    protected int decodeContent(byte[] input, int offset){
        
        // If the identifier is not fully decoded yet, the offset reached is returned and nothing
        // after it is attempted.
        int sequenceEnd,newOffset = extension.decode(input,offset);
        
        if(!extension.done){
            return newOffset;
        }
        else{
            
            // Bytes taken by the identifier; when they fill the whole sequence length no [0]
            // element follows (for example length 11 with a 2-byte header and 9 content bytes).
            sequenceEnd = extension.headerLength + extension.length;
            if(this.indefinite){
                // The end-of-contents marker 00 00 needs two bytes; if they are not yet in the
                // input, decoding stops here to resume later.
                if((newOffset + 1) >= input.length)
                    return newOffset;
                
                if(unsignedByteAt(input,newOffset) == 0 && unsignedByteAt(input,newOffset + 1) == 0)
                    element.setPresent(false);
            }
            else{
                if(sequenceEnd >= this.length) 
                    element.setPresent(false);
            }
        }
        
        if(element.isPresent()){
            // Each CMS content type identifier (data, signedData, envelopedData, encryptedData,
            // compressed data, PKI response) selects its own inner parser; an unknown identifier
            // throws ApiException 224.
            if(extension.oid.equals("1.2.840.113549.1.7.3"))
                newOffset = element.decodeWith(input,newOffset,new RsaPssParameters2(defaultParser));
            else if(extension.oid.equals("1.2.840.113549.1.7.2"))
                newOffset = element.decodeWith(input,newOffset,new SignedDataParser(defaultParser));
            else if(extension.oid.equals("1.2.840.113549.1.7.1"))
                newOffset = element.decodeWith(input,newOffset,new ChunkTransformer(defaultParser));
            else if(extension.oid.equals("1.2.840.113549.1.9.16.1.9"))
                newOffset = element.decodeWith(input,newOffset,new ThreeFieldSequence2(defaultParser));
            else if(extension.oid.equals("1.2.840.113549.1.7.6"))
                newOffset = element.decodeWith(input,newOffset,new TwoPartMessage());
            else if(extension.oid.equals("1.3.6.1.5.5.7.12.3"))
                newOffset = element.decodeWith(input,newOffset,new PaddedReader());
            else
                throw new ApiException(224,"Unrecognized Content-Type object identifier " + extension.oid);
        }
        
        // The sequence end is read only when the element is absent or finished, so a partly
        // decoded element leaves the offset where decoding can resume.
        if(!element.isPresent() || element.done)
            newOffset = decodeEnd(input,newOffset);
        
        return newOffset;
    }
}
