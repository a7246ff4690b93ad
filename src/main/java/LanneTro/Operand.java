package LanneTro;

/**
 * The operand of a ResultPair, held as given. No file calls a member of it, so it declares none.
 */
class Operand {
}
