/*
 * Declares no members of its own; it only extends CodeMessageListener.
 */
package GardeZa;

public interface EncodingMarker extends CodeMessageListener
{}
