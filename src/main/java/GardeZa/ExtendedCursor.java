package GardeZa;

/**
 * Marker interface extending ResultHandler.
 */
public interface ExtendedCursor extends ResultHandler {

}
