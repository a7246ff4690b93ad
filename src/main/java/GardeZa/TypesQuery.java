package GardeZa;

import java.util.ArrayList;

/**
 * The sys view of the data types: one row for each built-in type the driver reports (the types of
 * SqlSchemaRowsets' type info), with the ids, sizes and flags that SQL Server gives those types.
 * None is user defined.
 */
final class TypesQuery extends IndexQueryBase {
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

    private ArrayList<ConnectionSettings4> typeRows = new ArrayList<ConnectionSettings4>();

    public TypesQuery(DatabaseDriver context, Column[] cols) {
        super(context, cols);
    }

    @Override
    public ResultCursor buildResultSet() throws Exception {
        if (typeRows.size() > 0) {
            return new ResultSet2(columns, typeRows, DataTypeConverter.defaultInstance);
        }

        for (Object[] type : TYPES) {
            ConnectionSettings4 record = MetadataRowFactory.newContext();
            typeRows.add(record);

            record.setValue("name", (String) type[0]);
            record.setValue("system_type_id", (String) type[1]);
            record.setValue("user_type_id", (String) type[1]);
            // The built-in types belong to the sys schema (schema_id 4).
            record.setValue("schema_id", "4");
            record.setValue("max_length", (String) type[2]);
            record.setValue("precision", (String) type[3]);
            record.setValue("scale", (String) type[4]);
            if (type[5] != null) {
                record.setValue("collation_name", (String) type[5]);
            }
            record.setValue("is_nullable", "1");
            record.setValue("is_user_defined", "0");
            record.setValue("is_assembly_type", "0");
            record.setValue("default_object_id", "0");
            record.setValue("rule_object_id", "0");
            record.setValue("is_table_type", "0");
        }
        return new ResultSet2(columns, typeRows, DataTypeConverter.defaultInstance);
    }

    @Override
    public void clearRows() throws Exception {
        typeRows.clear();
    }
}
