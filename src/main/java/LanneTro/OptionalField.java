package LanneTro;

/**
 * The optional SET of attributes of a PKCS #12 bag (PfxContentDecoder), kept as it is read; adds
 * nothing to Asn1Object2.
 */
class OptionalField extends Asn1Object2 {
}
