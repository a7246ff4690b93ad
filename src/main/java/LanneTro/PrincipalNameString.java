package LanneTro;

/**
 * The value of a user principal name (OID 1.3.6.1.4.1.311.20.2.3): a UTF8String, tag 12.
 */
class PrincipalNameString extends Asn1Object {
    public PrincipalNameString() {
        tag = 12;
    }
}
