package GardeZa;

/**
 * A component that writes its results out as text events (the JSON writer, the document parser).
 * Callers use it only as a type; the events themselves are declared by the listeners.
 */
public interface TextWriter {
}
