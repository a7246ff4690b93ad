/*
 * Subclass of OidDecoder that adds no members of its own.
 */
package GardeZa;

class KeyPurposeEntry extends OidDecoder
{
}
