/*
 * Adds no members to Marker, so implementing it needs only Marker's methods.
 */
package GardeZa;

public interface ScalarMarker extends Marker
{
}
