/*
 * Declares a package-private subclass of ObjectIdentifier3 that adds no members.
 */
package GardeZa;

class ReservedBase
  extends ObjectIdentifier3 {

}
