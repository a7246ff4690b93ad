/*
 * Encodes its SubjectAltNameValue children into a separate codec, tags that codec 48 and appends
 * the packet to the caller's codec.
 */
package GardeZa;

 class ExtensionList extends DecoderChain {

	  public ExtensionList() {
		  expectedTag = 48;
	  }

	  @Override
	public void encodeTo(BerCodec berCodec) throws ApiException
	  {
	    BerCodec berCodec1 = new BerCodec();
	    // A child of any other type aborts with ApiException 222 before anything reaches the
	    // caller's codec.
	    for (int i = 0; i < children.size(); i++)
	      if (children.get(i) instanceof SubjectAltNameValue)
	        ((SubjectAltNameValue) children.get(i)).encodeTo(berCodec1);
	      else
			throw new ApiException(222, "Type validation error in Extensions.");
	    berCodec1.setIdentifier(expectedTag);
	    berCodec.appendPacket(berCodec1.buildPacket());
	  }

	  @Override
	protected GeneralNameValue createChild() {
	    return new SubjectAltNameValue();
	  }
	}
