/*
 * Combines the ParserListener and BlobHandler interfaces into one type and adds no members of its
 * own.
 */
package GardeZa;

public interface Profile extends ParserListener, BlobHandler {
}
