package GardeZa;

/**
 * Receives the progress messages of a connection, with their verbosity level.
 */
public interface MetadataSource
{
    public void onProgress(String event, int verbosity);
}
