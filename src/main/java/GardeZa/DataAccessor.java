package GardeZa;

/**
 * Base of the objects a byte stream reads and writes its numbers through (see
 * ByteArrayBuffer.createAccessor); LongAccessor declares how whole numbers are packed.
 */
abstract class DataAccessor {
}
