package GardeZa;

/**
 * Reads the element and attribute names of the XML parser out of its buffer, one shared String
 * per distinct name; StringInterner does the work.
 */
class NameExtractor extends StringInterner
{
    public String extract(StringBuffer buffer, int start, int end)
    {
        return intern(buffer, start, end);
    }
}
