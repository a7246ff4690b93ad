/*
 * Empty package-private subclass of ObjectIdentifier with only a no-argument constructor.
 */
package GardeZa;

class CompatibilityNode extends ObjectIdentifier {
   CompatibilityNode() {
   }
}
