/*
 * Declares nothing of its own; it only extends MetaDataSource.
 */
package GardeZa;

public interface StreamListener extends MetaDataSource
{
}
