/*
 * Declares a package-private subclass of AlgorithmIdentifier with no members of its own.
 */
package GardeZa;

class BufferedRows extends AlgorithmIdentifier
{
}
