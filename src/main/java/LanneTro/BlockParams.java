package LanneTro;

/**
 * Adds nothing to BlockCipherParams; the type exists only under its own name.
 */
public class BlockParams extends BlockCipherParams {}
