/*
 * Declares no members, so it behaves exactly like ObjectIdentifier2.
 */
package GardeZa;

class ObjectIdentifierVariant extends ObjectIdentifier2 {
}
