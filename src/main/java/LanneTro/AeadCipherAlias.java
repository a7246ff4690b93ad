/*
 * Declares a subclass of RegexFunction that adds no members of its own.
 */
package LanneTro;

public class AeadCipherAlias extends RegexFunction {
}
