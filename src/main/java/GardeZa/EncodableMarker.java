package GardeZa;

// Marker interface.
public interface EncodableMarker {
}
