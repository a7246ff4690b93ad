/*
 * Declares nothing: no fields, constructors or methods beyond the defaults.
 */
package GardeZa;

class ReservedTypeB {
}
