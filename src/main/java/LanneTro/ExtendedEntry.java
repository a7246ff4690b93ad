/*
 * Subclasses SignatureAlgorithmParser without adding or overriding any member.
 */
package LanneTro;

class ExtendedEntry extends SignatureAlgorithmParser {
}
