package GardeZa;

/**
 * Abstract with no members of its own. All behaviour comes from BlockCipher4.
 */
public abstract class AbstractFunction extends BlockCipher4 {}
