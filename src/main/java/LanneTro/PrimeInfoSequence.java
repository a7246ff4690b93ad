/*
 * Encodes a sequence with tag 48: each child must be a GeneralName, otherwise error 222 is thrown;
 * children are encoded into a separate AsnCodec, which is tagged and appended raw to the output.
 * Decoding creates GeneralName children.
 */
package LanneTro;

class PrimeInfoSequence extends TlvParser{
    public PrimeInfoSequence() {
        super();
        this.expectedTag=48;
    }

    @Override
    public void writeContent(AsnCodec output) throws EncodingException {
        AsnCodec output1=new AsnCodec();

        for(int i=0;i<children.size();i++){
            if(!(children.get(i) instanceof GeneralName))
                throw new EncodingException(222,"Type validation error in OtherPrimeInfos.");
            GeneralName attribute=(GeneralName)children.get(i);
            attribute.encode(output1);
        }

        output1.setTag(expectedTag);
        output.writeRaw(output1.buildOutput());
    }

    @Override
    protected Asn1Object2 createChild() {
        return new GeneralName();
    }
}
