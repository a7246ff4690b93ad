/*
 * Adds nothing to ChecksumBase; this package-private class inherits all its behaviour unchanged.
 */
package LanneTro;

class DefaultChecksumAdapter
extends ChecksumBase
{
}
