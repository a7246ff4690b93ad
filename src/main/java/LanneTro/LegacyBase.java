/*
 * Adds nothing to AlgorithmIdentifierReader and inherits all of its behaviour.
 */
package LanneTro;

class LegacyBase extends AlgorithmIdentifierReader {}
