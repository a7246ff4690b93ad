package GardeZa;

/**
 * Adds nothing to IndefiniteLengthDecoder. It exists only as a distinct type.
 */
class ReservedStatement extends IndefiniteLengthDecoder
{
}
