package GardeZa;

/**
 * A slot of the holders CodeTrees and KeySlots, each created empty. No file calls a member of it,
 * so it declares none.
 */
class JsonState {
}
