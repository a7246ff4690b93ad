package GardeZa;

/**
 * Adds nothing to AsnDecoder: the PKCS#12 shrouded key bag read whole, its content kept undecoded.
 */
class EmptyVariant extends AsnDecoder
{

}
