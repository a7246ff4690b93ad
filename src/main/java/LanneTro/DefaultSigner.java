/*
 * Adds nothing to BinaryValue3; it only gives that behaviour another type.
 */
package LanneTro;

class DefaultSigner extends BinaryValue3 {
}
