/*
 * Encodes and decodes a BER SET OF attribute type-and-value elements under identifier 49 (0x31,
 * the universal constructed SET tag). createChild supplies an AttributeTypeValue for each decoded
 * element, and encodeTo writes all children into one nested packet.
 */
package GardeZa;

class AttributeValueSet2 extends DecoderChain {

    public AttributeValueSet2()
    {
        expectedTag = 49;
    }

    @Override
	protected GeneralNameValue createChild() {
        return new AttributeTypeValue();
    }

    @Override
    public
    void
    encodeTo(BerCodec codec)
    throws ApiException {
        BerCodec packet = new BerCodec();

        for (int i = 0; i < children.size(); i++)
        {
            // A child of any other type aborts the whole encoding with error 222, before anything
            // is appended to the caller's codec.
            if (!(children.get(i) instanceof AttributeTypeValue))
                throw new ApiException(222, "Type validation error in SetOfAttributeValues.");

            ((AttributeTypeValue)children.get(i)).encodeTo(packet);
        }

        packet.setIdentifier(expectedTag);
        codec.appendPacket(packet.buildPacket());
    }
}
