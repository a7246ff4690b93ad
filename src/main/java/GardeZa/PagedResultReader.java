package GardeZa;

/**
 * Reads a JSON document into records: the record reader with its format set to JSON.
 */
public class PagedResultReader extends XmlRecordReader
{
    public PagedResultReader(TableAccessor context) throws ApiException2
    {
        super(context);
        setFormat(jsonFormat);
    }
}
