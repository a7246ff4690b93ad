package LanneTro;

/**
 * Adds nothing to Asn1Type; the type exists only under its own name.
 */
class DefaultCodec extends Asn1Type {}
