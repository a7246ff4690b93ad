package GardeZa;

/**
 * Base of the functions that run on an argument list (EXP, JSON_COUNT). The members that run and
 * describe a function are those of Formatter2, which each function overrides under one name.
 */
public abstract class FunctionBase2 implements Formatter2
{
}
