/*
 * Subclasses AlgorithmIdentifier without adding or overriding any member.
 */
package GardeZa;

class DefaultMedium extends AlgorithmIdentifier { }
