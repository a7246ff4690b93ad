package GardeZa;

/**
 * One entry of the Ed448 fixed-base tables that {@link Tables} builds: a point as three field
 * elements of 16 little-endian 28-bit limbs (filled by EdCurveOps.copyPoint). Once Tables has
 * scaled them by the inverse of the entry's working value they hold the affine x, y and x*y.
 */
class Block {
    public int[] first = new int[16];
    public int[] second = new int[16];
    public int[] third = new int[16];
}
