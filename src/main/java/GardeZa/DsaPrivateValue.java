/*
 * Subclass of DsaPublicKey that declares no members of its own.
 */
package GardeZa;

class DsaPrivateValue extends DsaPublicKey
{
}
