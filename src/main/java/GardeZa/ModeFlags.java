package GardeZa;

/**
 * Holds two package-level int constants, ZERO and ONE, with the values 0 and 1.
 */
class ModeFlags
{
    static final int ZERO = 0;
    static final int ONE = 1;
}
