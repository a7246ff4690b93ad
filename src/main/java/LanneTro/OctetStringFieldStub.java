/*
 * Package-private subclass of OctetStringField that adds no members.
 */
package LanneTro;

class OctetStringFieldStub extends OctetStringField
{
}
