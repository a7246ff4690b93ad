package GardeZa;

/**
 * The parameters an engine is built with; the engines keep them as given, and null ones stand
 * for the defaults.
 */
public class EngineParameters
{
}
