/*
 * Package-private subtype of OidDecoder that declares no members of its own.
 */
package LanneTro;

class BaseSslHandler extends OidDecoder
{
}
