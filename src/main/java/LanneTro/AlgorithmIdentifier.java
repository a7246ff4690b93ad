/*
 * Declares an ObjectIdentifierType subtype that adds no members or behaviour of its own.
 */
package LanneTro;

class AlgorithmIdentifier extends ObjectIdentifierType
{
}
