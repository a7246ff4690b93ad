package GardeZa;

/**
 * Adds nothing to OctetString.
 */
class SslHandlerAdapter extends OctetString {

}
