package LanneTro;

/**
 * A cell of the holder ValueQuad, each created empty. No file calls a member of it, so it declares
 * none.
 */
class ValueCell {
}
