/*
 * Adds no members; all behaviour comes from IntEncoder.
 */
package GardeZa;

class RowSetAdapter extends IntEncoder {
}
