package LanneTro;

/**
 * The engine a BlockState creates beside its 16 words. No file calls a member of it, so it
 * declares none.
 */
class BlockEngine {
}
