package GardeZa;

/**
 * The header a TypedPair holds. No file calls a member of it, so it declares none.
 */
class PairHeader {
}
