/*
 * Bundles four independent JSON writers as public fields so holders can pass them around as one
 * object.
 */
package LanneTro;

/**
 * Holds four JSON writers.
 */
class JsonWriterGroup
{
    //==========================================================================
    //  Public members
    //==========================================================================

    public JsonWriter2 first;
    public JsonWriter2 second;
    public JsonWriter2 third;
    public JsonWriter2 fourth;

    //==========================================================================
    //  Constructors
    //==========================================================================

    public JsonWriterGroup()
    {
        // All four fields are non-null once construction finishes. Being public, they can still be
        // replaced afterwards.
        first = new JsonWriter2();
        second = new JsonWriter2();
        third = new JsonWriter2();
        fourth = new JsonWriter2();
    }
}
