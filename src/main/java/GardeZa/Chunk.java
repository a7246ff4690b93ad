package GardeZa;

/**
 * A slot of the holders Triple and ChdGroup, each created empty. No file calls a member of it, so
 * it declares none.
 */
class Chunk {
}
