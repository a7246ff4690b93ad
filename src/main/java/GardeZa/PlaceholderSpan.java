package GardeZa;

// Uses the inherited behaviour unchanged.
class PlaceholderSpan extends RecordBase
{
}
