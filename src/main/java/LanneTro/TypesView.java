package LanneTro;

import java.util.ArrayList;

/**
 * The sys table of the data types: one row for each built-in type the driver reports (the types of
 * SqlServerSchemaRowsets' type info), with the ids, sizes and flags that SQL Server gives those
 * types. None is user defined.
 */
final class TypesView extends BaseTable {
    public static final String TYPES_NAME = "types";

    /** name, system_type_id, max_length, precision, scale, collation_name */
    private static final Object[][] TYPES = {
        {"nvarchar", "231", "8000", "0", "0", "SQL_Latin1_General_CP1_CI_AS"},
        {"int", "56", "4", "10", "0", null},
        {"bigint", "127", "8", "19", "0", null},
        {"bit", "104", "1", "1", "0", null},
        {"real", "59", "4", "24", "0", null},
        {"float", "62", "8", "53", "0", null},
        {"decimal", "106", "17", "38", "38", null},
        {"numeric", "108", "17", "38", "38", null},
        {"date", "40", "3", "10", "0", null},
        {"smalldatetime", "58", "4", "16", "0", null},
        {"datetime2", "42", "8", "27", "7", null},
        {"datetime", "61", "8", "23", "3", null},
    };

    private ArrayList<SettingsStore2> typeRows = new ArrayList<SettingsStore2>();

    public TypesView(StorageDriver metadata, ColumnInfo2[] columns) {
        super(metadata, columns);
    }

    @Override
    public QueryResult query() throws Exception {
        if (typeRows.size() > 0) {
            return new ResultSetImpl(columns, typeRows, TypeConverter.defaultInstance);
        }

        for (Object[] type : TYPES) {
            SettingsStore2 row = RecordFactory.create();
            typeRows.add(row);

            row.addProperty("name", (String) type[0]);
            row.addProperty("system_type_id", (String) type[1]);
            row.addProperty("user_type_id", (String) type[1]);
            // The built-in types belong to the sys schema (schema_id 4).
            row.addProperty("schema_id", "4");
            row.addProperty("max_length", (String) type[2]);
            row.addProperty("precision", (String) type[3]);
            row.addProperty("scale", (String) type[4]);
            if (type[5] != null) {
                row.addProperty("collation_name", (String) type[5]);
            }
            row.addProperty("is_nullable", "1");
            row.addProperty("is_user_defined", "0");
            row.addProperty("is_assembly_type", "0");
            row.addProperty("default_object_id", "0");
            row.addProperty("rule_object_id", "0");
            row.addProperty("is_table_type", "0");
        }
        return new ResultSetImpl(columns, typeRows, TypeConverter.defaultInstance);
    }

    @Override
    public void reset() throws Exception {
        typeRows.clear();
    }
}
