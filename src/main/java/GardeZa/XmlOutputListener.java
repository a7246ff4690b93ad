package GardeZa;

/**
 * Told of the XML text a serializer writes out, piece by piece, and of the end of the document.
 * The position is the one set on the serializer, or -1 when none was set.
 */
interface XmlOutputListener
{
    /** One piece of output text, passed on even when writing the output is switched off. */
    void onOutput(int position, String value);

    /** The document has been parsed and its output closed. */
    void onComplete(int position);
}
