/*
 * Marker subtype that declares no members of its own.
 */
package GardeZa;

public interface ExtendedMarker extends Marker {
}
