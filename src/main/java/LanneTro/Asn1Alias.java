/*
 * Declares a class that adds nothing to what it inherits from ConfigBase2.
 */
package LanneTro;

class Asn1Alias extends ConfigBase2 {
}
