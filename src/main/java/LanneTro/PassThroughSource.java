/*
 * Declares a package-private subclass that adds no members to SignatureAlgorithmParser.
 */
package LanneTro;

/**
 * Has only the implicit no-argument constructor, which calls the superclass one.
 */
class PassThroughSource extends SignatureAlgorithmParser {
}
