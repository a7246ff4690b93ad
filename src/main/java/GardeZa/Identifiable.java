/*
 * Marker interface with no members; implementing it only tags a type.
 */
package GardeZa;

public interface Identifiable
{


}
