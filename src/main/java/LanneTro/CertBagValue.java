package LanneTro;

/**
 * CertBag ::= SEQUENCE { certId OBJECT IDENTIFIER, certValue [0] EXPLICIT ANY } (PKCS #12). An
 * X.509 certificate (1.2.840.113549.1.9.22.1) is read as the OCTET STRING that holds it.
 */
class CertBagValue extends Asn1Object {
    ObjectIdentifier certId = new ObjectIdentifier();
    ChainedField certValue = new ChainedField(160);

    public CertBagValue() {
        tag = 48;
    }

    @Override
    public void encodeTo(FieldWriter output) throws ServiceException {
        FieldWriter temp = new FieldWriter();
        certId.encodeTo(temp);
        certValue.encodeTo(temp);
        temp.setTagByte(tag);
        output.append(temp.buildEncoding());
    }

    @Override
    protected int readContent(byte[] buffer, int pos) {
        pos = certId.readNext(buffer, pos);
        if (!certId.complete)
            return pos;
        if (certId.value.equals("1.2.840.113549.1.9.22.1")) {
            Asn1Object certificate = new Asn1Object();
            certificate.setExpectedTag(4);
            pos = certValue.decodeChained(buffer, pos, certificate);
            if (!certValue.complete)
                return pos;
        } else
            throw new ServiceException(224, "Unrecognized Content-Type object identifier " + certId.value);
        return skipEndOfContents(buffer, pos);
    }
}
