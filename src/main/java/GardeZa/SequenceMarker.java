/*
 * Marker interface extending CodeMessageListener without adding members.
 */
package GardeZa;

public interface SequenceMarker extends CodeMessageListener {
  
}
