/*
 * Declares an empty subclass of ObjectIdentifier3 with no added members.
 */
package LanneTro;

class DecryptorBase extends ObjectIdentifier3
{
}
