/*
 * Marker interface; it adds no members to StatusListener5.
 */
package LanneTro;

public  interface EncodingMarker
  extends StatusListener5 {
}
