/*
 * An ObjectIdentifier subtype that adds no members of its own.
 */
package LanneTro;

class DefaultHandler3 extends ObjectIdentifier {
}
