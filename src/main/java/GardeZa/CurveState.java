/*
 * Holds one curve point together with a sixteen-entry integer coordinate array.
 */
package GardeZa;

class CurveState {
    public CurvePoint point = new CurvePoint();
    public int[] coords = new int[16];
}
