/*
 * Adds nothing to MimeEventListener.
 */
package GardeZa;

public interface RemotingHandler
    extends MimeEventListener {}
