package LanneTro;

/**
 * A slot of the holders DigestContextSet, SlotHolder, TableSet and RefTriple, each created empty.
 * No file calls a member of it, so it declares none.
 */
class FieldSlot {
}
