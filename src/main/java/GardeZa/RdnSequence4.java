/*
 * Handles a SET (tag 49) whose children must all be AttributeTypeValue. Decoding builds each child
 * through createChild, and encoding rejects any other child type with error 222.
 */
package GardeZa;

class RdnSequence4 extends DecoderChain
{
    public RdnSequence4()
    {
        expectedTag = 49;
    }

    @Override
    public void encodeTo(BerCodec b) throws ApiException
    {
        BerCodec temp = new BerCodec();

        // Children are encoded in list order. A wrong type aborts with an exception, and nothing
        // is appended to b.
        for (int i = 0; i < children.size(); i++)
            if (children.get(i) instanceof AttributeTypeValue)
                ((AttributeTypeValue)children.get(i)).encodeTo(temp);
            else
                throw new ApiException(222, "Type validation error in RDNSequence.");

        temp.setIdentifier(expectedTag);

        b.appendPacket(temp.buildPacket());
    }

    @Override
    protected GeneralNameValue createChild()
    {
        return new AttributeTypeValue();
    }
}
