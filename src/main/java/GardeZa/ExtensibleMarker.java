/*
 * Marker interface that adds no members to CodeMessageListener.
 */
package GardeZa;

public interface ExtensibleMarker extends CodeMessageListener
{
}
