/*
 * Two named modes, ROWS and RANGE, with no behaviour of their own.
 */
package LanneTro;

public enum RowRangeMode {
    ROWS,
    RANGE
}
