/*
 * A package-private subclass of RecordBase that adds no members of its own.
 */
package GardeZa;

class DefaultBase2 extends RecordBase {
}
