package GardeZa;

/**
 * Marker type joining ValueSink4 and ParamSet; it adds no members.
 */
public interface PkcsSigner extends ValueSink4, ParamSet
{

}
