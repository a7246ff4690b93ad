package LanneTro;

/**
 * Marker interface.
 */
public interface OptionMarker
{

}
