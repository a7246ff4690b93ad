package LanneTro;

/**
 * An attribute made of a content type identifier followed by a value whose
 * kind depends on that identifier.
 */
class SignedAttributes extends Asn1Object {
    ObjectIdentifier contentType = new ObjectIdentifier();
    ChainedField messageDigest = new ChainedField(160);

    @Override
    protected int readContent(byte[] d, int x) {
        // Decoding stops early at the first invalid part and returns the offset reached.
        x = contentType.readNext(d, x);
        if (!contentType.complete)
            return x;

        if (contentType.value.equals("1.3.6.1.4.1.311.20.2.3")) {
            x = messageDigest.decodeChained(d, x, new PrincipalNameString());
            if (!messageDigest.complete)
                return x;
        } else if (contentType.value.equals("1.3.6.1.4.1.311.25.1")) {
            x = messageDigest.decodeChained(d, x, new GuidContent());
            if (!messageDigest.complete)
                return x;
        } else
            throw new ServiceException(224,
                    "Unrecognized Content-Type object identifier " + contentType.value);

        return skipEndOfContents(d, x);
    }

    @Override
    public void encodeTo(FieldWriter out) throws ServiceException {
        FieldWriter temp = new FieldWriter();

        contentType.encode(temp);
        messageDigest.encode(temp);

        temp.setTagByte(tag);
        out.append(temp.buildEncoding());
    }

    public SignedAttributes() {
        // Tag 48 is the ASN.1 SEQUENCE tag.
        tag = 48;
    }
}
