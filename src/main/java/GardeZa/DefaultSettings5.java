/*
 * Declares a package-private subclass of DsaPublicKey that adds no members of its own.
 */
package GardeZa;

class DefaultSettings5 extends DsaPublicKey {

}
