/*
 * Declares an empty subclass of BigIntegerField with no added behavior.
 */
package LanneTro;

class SignerBase extends BigIntegerField
{
}
