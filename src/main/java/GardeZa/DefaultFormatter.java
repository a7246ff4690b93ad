/*
 * Adds nothing of its own; all behavior comes from ObjectIdentifier3.
 */
package GardeZa;

class DefaultFormatter extends ObjectIdentifier3
{
}
