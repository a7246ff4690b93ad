package GardeZa;

/**
 * Abstract with no members of its own. All behaviour comes from BlockCipher2.
 */
public abstract class AbstractFunction extends BlockCipher2 {}
