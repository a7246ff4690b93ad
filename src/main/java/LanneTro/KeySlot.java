package LanneTro;

/**
 * One of the four key slots of a KdaSet, each created empty. No file calls a member of it, so it
 * declares none.
 */
class KeySlot {
}
