package GardeZa;

/**
 * Another name for ObjectIdentifier, with no added members.
 */
class ObjectIdentifierAlias extends ObjectIdentifier
{
}
