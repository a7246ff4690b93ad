package GardeZa;

/**
 * Marks a connection that a pool tracks by state (StateCommand).
 */
public interface TraceSink
{
    /** Closes the connection and takes it out of its pool, once. */
    void dispose() throws ApiException2;
}
