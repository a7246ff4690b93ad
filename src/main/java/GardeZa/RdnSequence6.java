package GardeZa;

/**
 * Sequence of Rdn children; expectedTag 48 is the constructed SEQUENCE tag.
 */
class RdnSequence6 extends DecoderChain {

	public RdnSequence6() {
		expectedTag = 48;
	}

	@Override
	public void encodeTo(BerCodec dest) throws ApiException {

		// encode our component parts into a temporary reference
		BerCodec ber = new BerCodec();
		for (int i = 0; i < children.size(); i++) {
			// Every child must be an Rdn, otherwise error 222 is thrown.
			if (!(children.get(i) instanceof RdnSequence4))
				throw new ApiException(222, "Type validation error in RDNSequence.");

			RdnSequence4 elem = (RdnSequence4) children.get(i);
			elem.encodeTo(ber);
		}

		ber.setIdentifier(expectedTag);
		dest.appendPacket(ber.buildPacket());
	}

	@Override
	protected GeneralNameValue createChild() {
		return new RdnSequence4();
	}
}
