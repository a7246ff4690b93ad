package GardeZa;

/**
 * Factory with no members of its own. All behavior comes from the base class.
 */
class DerivedValue extends CommandFactoryBase
{
}
