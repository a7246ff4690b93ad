package LanneTro;

/**
 * The BER element (Asn1Type) under the name its subclasses extend; they override encode and
 * decodeContent.
 */
class CodecBase extends Asn1Type {}
