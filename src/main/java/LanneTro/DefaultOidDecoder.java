/*
 * Declares a package-private subclass that adds no members and keeps all of OidDecoder's
 * behaviour.
 */
package LanneTro;

class DefaultOidDecoder extends OidDecoder {
    
}
