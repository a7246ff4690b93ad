package GardeZa;

/**
 * What a ResultFactory builds from an expression node. No file calls a member of it, so it
 * declares none.
 */
class Result {
}
