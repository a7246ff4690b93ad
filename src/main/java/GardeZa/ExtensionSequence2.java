package GardeZa;

/**
 * SEQUENCE (tag 48) of OBJECT IDENTIFIERs, as held by the extended key usage extension.
 */
class ExtensionSequence2 extends DecoderChain {

    public ExtensionSequence2()
    {
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(BerCodec out) throws BerException
    {
        BerCodec buffer = new BerCodec();
        for (int i = 0; i < children.size(); i++)
            getChild(i).encodeTo(buffer);
        buffer.setIdentifier(this.expectedTag);
        out.appendPacket(buffer.buildPacket());
    }

    @Override
    protected GeneralNameValue createChild()
    {
        return new ObjectIdentifier2();
    }
}
