package LanneTro;

/**
 * A slot of the holder Triple, each created empty. No file calls a member of it, so it declares
 * none.
 */
class Item {
}
