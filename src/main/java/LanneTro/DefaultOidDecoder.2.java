/*
 * A concrete OidDecoder whose body is empty, so all its behaviour is inherited.
 */
package LanneTro;

class DefaultOidDecoder extends OidDecoder
{
}
