/*
 * Concrete AddFormatter that adds no members, so it behaves as its parent does.
 */
package GardeZa;

public class DefaultAddFormatter extends AddFormatter{}
