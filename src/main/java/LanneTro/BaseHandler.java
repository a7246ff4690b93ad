package LanneTro;

/**
 * Adds nothing to Asn1Type; the element exists under this name for the codecs that hold one.
 */
class BaseHandler extends Asn1Type {}
