package GardeZa;

/**
 * Adds nothing to AbstractSequence2.
 */
class CacheBase
    extends AbstractSequence2
{
}
