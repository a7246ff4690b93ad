/*
 * Declares a package-private subtype of AlgorithmIdentifier that adds no members of its own.
 */
package GardeZa;

class CompactAdapter extends AlgorithmIdentifier
{
}
