package GardeZa;

import java.util.Hashtable;

/**
 * A table or view as the database metadata describes it.
 */
public class Index extends RowSet
{
    public Index(String catalog, String schema, String name, String tableType, String remarks,
            String description, boolean hidden, Hashtable properties)
    {
        super(catalog, schema, name, tableType, remarks, description, hidden, properties);
    }
}
