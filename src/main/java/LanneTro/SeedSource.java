package LanneTro;

/**
 * Marker interface with no methods.
 */
public interface SeedSource
{


}
