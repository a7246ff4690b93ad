/*
 * Package-private subclass of ObjectIdentifierType that declares no members of its own.
 */
package LanneTro;

class PackageItemBase extends ObjectIdentifierType
{
}
