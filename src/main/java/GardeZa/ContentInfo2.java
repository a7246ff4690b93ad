/*
 * Decodes and encodes a DER SEQUENCE holding an object identifier followed by optional content
 * whose decoder is chosen by that identifier. decodeContent reads the identifier first, then
 * decides whether any content follows, and if so decodes it through the tagged buffer with a
 * decoder picked by the identifier. The crypto provider given at construction is passed on to each
 * decoder that accepts one. encodeTo writes the identifier and adds the buffer only while it is
 * still marked strict.
 */
package GardeZa;

/**
 * PKCS#7 ContentInfo: a content type followed by content decoded according to that type.
 */
class ContentInfo2 extends AsnDecoder
{
    /**
     * Decoded identifier; its complete flag, header length, content length and oid string drive
     * every decision in decodeContent.
     */
    XxAdapter contentType = new XxAdapter();
    /**
     * 160 is 0xA0, the constructed context-specific tag [0] that PKCS#7 uses to wrap the explicit
     * content.
     */
    TaggedCodec buffer = new TaggedCodec(160);
    /**
     * Stays null when the no-argument constructor is used, and is then passed as null to the
     * content decoders.
     */
    private ByteSink3 cryptoProvider;

    public ContentInfo2() {
        // 0x30 is the DER SEQUENCE tag.
        expectedTag = 0x30;
    }

    public ContentInfo2(ByteSink3 cryptoProvider) {
        this.cryptoProvider = cryptoProvider;
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(DerBuffer out) throws ProtocolException
    {
        // Inner elements go into a temporary buffer so the outer header can be built with their
        // combined length.
        DerBuffer content = new DerBuffer();
        contentType.encodeTo(content);
        if (buffer.isStrict()) {
            buffer.encodeTo(content);
        }
        content.setEncodeTag(expectedTag);
        out.appendData(content.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] in, int offset)
    {
        // If the identifier is not fully decoded, the position reached is returned and the content
        // is left untouched.
        int position = contentType.decodeFrom(in, offset);
        if (!contentType.complete) { return position; }
        // Total encoded size of the identifier. For example, with an outer content length of 11
        // and an identifier taking 2 header bytes plus 9 content bytes, nothing is left, so the
        // content is marked absent.
        int embeddedEnd = contentType.headerLength + contentType.contentLength;

        // if indefinite is set:
        if (indefinite) {
            // Check for the end-of-contents octets.
            if (position + 1 >= in.length) { return position; }
            // In indefinite form, two zero bytes right after the identifier are the
            // end-of-contents octets, so no content is present; with fewer than two bytes left,
            // the method returns and decides nothing yet.
            if (readByte(in, position) == 0x0 && readByte(in, position + 1) == 0x0) {
                // Clearing strict marks the content as absent, so both the dispatch below and
                // encodeTo skip the buffer.
                buffer.setStrict(false); 
            }
        }
        else {
            // The content type fills the whole element, so no content follows.
            if (embeddedEnd >= contentLength) { buffer.setStrict(false); }
        }

        if (buffer.isStrict())
        {
            // Each recognized identifier gets a fresh decoder instance that is wrapped by the
            // tagged buffer.
            if (contentType.oid.equals("1.2.840.113549.1.7.3"))
            {
                // 1.2.840.113549.1.7.3: id-envelopedData
                position = buffer.decodeWith(in, position, new ComposedSequence(cryptoProvider));
            }
            else if (contentType.oid.equals("1.2.840.113549.1.7.2"))
            {
                // 1.2.840.113549.1.7.2: id-signedData
                position = buffer.decodeWith(in, position, new SignedData(cryptoProvider));
            }
            else if (contentType.oid.equals("1.2.840.113549.1.7.1"))
            {
                // 1.2.840.113549.1.7.1: id-data
                position = buffer.decodeWith(in, position, new ChunkFilter(cryptoProvider));
            }
            else if (contentType.oid.equals("1.2.840.113549.1.9.16.1.9"))
            {
                position = buffer.decodeWith(in, position, new CompositeCodec3(cryptoProvider));
            }
            else if (contentType.oid.equals("1.2.840.113549.1.7.6"))
            {
                // 1.2.840.113549.1.7.6: id-encryptedData
                position = buffer.decodeWith(in, position, new Asn1Container());
            }
            else if (contentType.oid.equals("1.3.6.1.5.5.7.12.3"))
            {
                position = buffer.decodeWith(in, position, new ResponseContent());
            }
            else {
                // Any other identifier raises code 224 instead of skipping the content.
                throw new ProtocolException(224,
                                        "Unrecognized Content-Type object identifier " + contentType.oid);
            }
        }

        // Skip the end of contents once the content is complete.
        if (buffer.isStrict() == false || buffer.complete) {
            // End-of-contents is skipped only when the content is absent or fully decoded; partial
            // content returns the bare position.
            return skipEndOfContents(in, position);
        }

        return position;
    }
}
