package GardeZa;

/**
 * Adds nothing to BerDecoder.
 */
class CacheBase
    extends BerDecoder
{
}
