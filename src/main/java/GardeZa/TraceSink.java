package GardeZa;

/**
 * Marks a connection that a pool tracks by state (StateCommand).
 */
public interface TraceSink
{
}
