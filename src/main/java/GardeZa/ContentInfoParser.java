package GardeZa;

class ContentInfoParser extends GeneralNameValue{
    
    EmptyExtension extension = new EmptyExtension();
    ElementBase element = new ElementBase(0xA0);
    
    private ByteSink3 defaultParser;
    
    public ContentInfoParser(){
        super();
        this._expectedIdentifier = 0x30;
    }
    
    public ContentInfoParser(ByteSink3 defaultObject){
        super();
        defaultParser = defaultObject;
        this._expectedIdentifier = 0x30;
    }
    
    @Override
    public void encodeTo(BerCodec codec) throws ApiException{
        BerCodec contentCodec = new BerCodec();
        extension.encodeTo(contentCodec);
        if(element.isPresent())
            element.encodeTo(contentCodec);
    
        contentCodec.setIdentifier(this._expectedIdentifier);
        codec.write(contentCodec.toByteArray());
    }
    
    @Override
    protected int decodeContent(byte[] input, int offset){
        
        int sequenceEnd,newOffset = extension.decode(input,offset);
        
        if(!extension.complete){
            return newOffset;
        }
        else{
            
            sequenceEnd = extension.offset + extension.length;
            if(this.indefinite){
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
            if(extension.contentType.equals("1.2.840.113549.1.7.3"))
                newOffset = element.decodeWith(input,newOffset,new RsaPssParameters2(defaultParser));
            else if(extension.contentType.equals("1.2.840.113549.1.7.2"))
                newOffset = element.decodeWith(input,newOffset,new SignedDataParser(defaultParser));
            else if(extension.contentType.equals("1.2.840.113549.1.7.1"))
                newOffset = element.decodeWith(input,newOffset,new ChunkTransformer(defaultParser));
            else if(extension.contentType.equals("1.2.840.113549.1.9.16.1.9"))
                newOffset = element.decodeWith(input,newOffset,new ThreeFieldSequence2(defaultParser));
            else if(extension.contentType.equals("1.2.840.113549.1.7.6"))
                newOffset = element.decodeWith(input,newOffset,new TwoPartMessage());
            else if(extension.contentType.equals("1.3.6.1.5.5.7.12.3"))
                newOffset = element.decodeWith(input,newOffset,new PaddedReader());
            else
                throw new ApiException(224,"Unrecognized Content-Type object identifier " + extension.contentType);
        }
        
        if(!element.isPresent() || element.complete)
            newOffset = decodeEnd(input,newOffset);
        
        return newOffset;
    }
}
