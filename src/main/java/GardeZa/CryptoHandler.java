/*
 * Marker interface that adds nothing to MimeEventListener except its own type.
 */
package GardeZa;

public interface CryptoHandler extends MimeEventListener {}
