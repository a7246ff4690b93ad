/*
 * Marker interface adding nothing to StatusCallback3.
 */
package LanneTro;

public abstract interface ExpressionMarker
    extends StatusCallback3 {

} // ExpressionMarker
