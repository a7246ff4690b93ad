package GardeZa;

/**
 * The growable text buffer of the HTTP code: a Buffer under the name those callers use.
 */
public class FlexBuffer extends Buffer {
}
