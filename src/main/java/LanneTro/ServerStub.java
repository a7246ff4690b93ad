/*
 * Declares a type that adds nothing to OctetStringValue and inherits all its behavior.
 */
package LanneTro;

class ServerStub extends OctetStringValue
{
}
