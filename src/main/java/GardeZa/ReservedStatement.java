package GardeZa;

/**
 * Adds nothing to AlgorithmIdentifier3. It exists only as a distinct type.
 */
class ReservedStatement extends AlgorithmIdentifier3
{
}
