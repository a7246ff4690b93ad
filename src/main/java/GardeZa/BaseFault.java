/*
 * Package-private subtype of RecordBase that adds no members of its own.
 */
package GardeZa;

class BaseFault extends RecordBase
{
}
