/*
 * Encodes and decodes a structure under tag 48 that holds a content-type identifier, a content
 * field tagged 160 and an optional set tagged 49. Decoding picks the content decoder from the
 * identifier, then peeks once at the next byte to decide whether the set follows. Encoding writes
 * the children into a fresh codec and appends that codec as one packet.
 */
package GardeZa;

class ContentInfoReader extends GeneralNameValue {
    PlaceholderStore scInfo = new PlaceholderStore();
    TaggedField encContent = new TaggedField(160);
    OctetString unprotAttrs = new OctetString();
    /**
     * Set after the first peek, so the presence of the optional set is decided only once.
     */
    private boolean isFilterClosed = false;

    public ContentInfoReader() {
        super.tag = 48;
    }

    @Override
    public void encodeTo(BerCodec codec) throws ApiException {
    	BerCodec ber = new BerCodec();
    	scInfo.encodeTo(ber);
    	encContent.encodeTo(ber);
    	if (unprotAttrs.isPresent()) {
    		unprotAttrs.setTag(49);
    		unprotAttrs.encodeTo(ber);
    	}

    	ber.setIdentifier(tag);
    	codec.appendPacket(ber.buildPacket());
    }

    @Override
    protected int decodeContent(byte[] bytes, int idx) {
        idx = scInfo.decode(bytes, idx);
        if (!scInfo.done) {
            return idx;
        }
        
        Object decoder = null;
        // Any identifier other than these two raises ApiException 224.
        if (scInfo.oid.equals("1.2.840.113549.1.12.10.1.2")) {
        	idx = this.encContent.decodeWith(bytes, idx, new BaseStreamHandler());
            if (!this.encContent.done) {
            	return idx;
            }
        } else if (this.scInfo.oid.equals("1.2.840.113549.1.12.10.1.3")) {
        	idx = this.encContent.decodeWith(bytes, idx, new ContentInfo());
            if (!this.encContent.done) {
            	return idx;
            }
        } else {
            throw new ApiException(224, "Unrecognized Content-Type object identifier " + this.scInfo.oid);
        }

        // With no bytes left, the optional set is neither checked nor read.
        if (idx < bytes.length) {
        	if (!this.isFilterClosed) {
        		checkForUnprotectedAttributes(bytes, idx);
        	}

        	if (this.unprotAttrs.isPresent()) {
        		idx = this.unprotAttrs.decode(bytes, idx);
        	}
        }
        
        return decodeEnd(bytes, idx);
    }

    private void checkForUnprotectedAttributes(byte[] bytes, int idx) {
    	if (unsignedByteAt(bytes, idx) == 49) {
    		this.unprotAttrs.setPresent(true);
    	} else {
    		this.unprotAttrs.setPresent(false);
    	}

    	this.isFilterClosed = true;
    }
}
