/*
 * Adds nothing to AttributeValueEncoder; it only gives a package-private subtype.
 */
package LanneTro;

class DefaultExtension extends AttributeValueEncoder
{
}
