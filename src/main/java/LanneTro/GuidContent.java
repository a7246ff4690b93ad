package LanneTro;

/**
 * The value of a domain controller GUID (OID 1.3.6.1.4.1.311.25.1): an OCTET STRING, tag 4.
 */
class GuidContent extends Asn1Object {
    public GuidContent() {
        tag = 4;
    }
}
