package GardeZa;

/**
 * Marker interface that adds nothing to CodeMessageListener, so implementing types can be
 * recognized by type alone.
 */
public interface TypedMarker extends CodeMessageListener
{
}
