package GardeZa;

/**
 * A value a TypedPair holds. No file calls a member of it, so it declares none.
 */
class PairValue {
}
