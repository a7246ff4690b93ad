/*
 * Extends ResultListener2 without adding members, so it takes the same callbacks.
 */
package GardeZa;

public interface VerboseResultListener extends ResultListener2 {

} // VerboseResultListener
