package GardeZa;

/**
 * Adds nothing to RowProvider.
 */
class EmptyVariant extends RowProvider
{

}
