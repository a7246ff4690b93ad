/*
 * Subclass of EcCurveParams that adds no members of its own.
 */
package GardeZa;

class EmptyExtension extends EcCurveParams {
}
