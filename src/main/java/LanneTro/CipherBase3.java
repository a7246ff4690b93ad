/*
 * Adds no members; all behaviour comes from ObjectIdentifier.
 */
package LanneTro;

class CipherBase3 extends ObjectIdentifier
{
} // CipherBase3
