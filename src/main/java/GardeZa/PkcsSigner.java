package GardeZa;

/**
 * Marker type joining ValueSink4 and ConnectionDataSink; it adds no members.
 */
public interface PkcsSigner extends ValueSink4, ConnectionDataSink
{

}
