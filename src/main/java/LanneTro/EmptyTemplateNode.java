/*
 * Declares a class that adds no members to what it inherits from SignerBase2.
 */
package LanneTro;

class EmptyTemplateNode extends SignerBase2 {
}
