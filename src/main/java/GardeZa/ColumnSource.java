package GardeZa;

/**
 * Marker for the source a column holder's value was taken from; its holders read no members of it.
 */
interface ColumnSource {
}
