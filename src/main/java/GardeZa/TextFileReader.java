/*
 * Adds no members to IndefiniteLengthDecoder and keeps its behaviour unchanged.
 */
package GardeZa;

class TextFileReader extends IndefiniteLengthDecoder
{
}
