package GardeZa;

/**
 * Base of the factories that open the files an engine works on (FileStreamFactory); the file
 * operations themselves are given by FileStoreSpi.
 */
public abstract class IoResourceFactory
{
}
