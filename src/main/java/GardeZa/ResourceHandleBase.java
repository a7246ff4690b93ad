package GardeZa;

/**
 * Marks an object that holds resources of its own, as CipherSettings does through ResourceHandle.
 */
public interface ResourceHandleBase
{
}
