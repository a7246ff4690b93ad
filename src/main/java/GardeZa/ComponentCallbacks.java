package GardeZa;

/**
 * The type of the objects that wrap a component and expose its settings.
 */
public interface ComponentCallbacks
{
}
