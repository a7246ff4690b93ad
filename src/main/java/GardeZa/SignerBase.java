/*
 * A package-private subclass of RecordEncoder with no members of its own, so it behaves as
 * RecordEncoder does.
 */
package GardeZa;

class SignerBase extends RecordEncoder
{
}
