/*
 * Adds nothing to ObjectIdentifier2; every behavior is inherited.
 */
package LanneTro;

class EmptyEngine extends ObjectIdentifier2 
{
}
