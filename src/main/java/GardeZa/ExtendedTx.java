/*
 * Adds nothing to `TaggedBytes`; it only gives it a separate type.
 */
package GardeZa;

class ExtendedTx extends TaggedBytes {

}
