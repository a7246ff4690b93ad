package GardeZa;

/**
 * Adds nothing to OctetStringWrapper.
 */
class SslHandlerAdapter extends OctetStringWrapper {

}
