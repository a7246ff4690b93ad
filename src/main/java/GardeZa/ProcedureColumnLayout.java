package GardeZa;

import java.sql.Types;

/**
 * Column layout of a procedure column listing, using the standard JDBC column names.
 */
public class ProcedureColumnLayout {

    public static final String PROCEDURE_CAT = "PROCEDURE_CAT";
    public static final String PROCEDURE_SCHEM = "PROCEDURE_SCHEM";
    public static final String PROCEDURE_NAME = "PROCEDURE_NAME";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_TYPE = "COLUMN_TYPE";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String TYPE_NAME = "TYPE_NAME";
    public static final String PRECISION = "PRECISION";
    public static final String LENGTH = "LENGTH";
    public static final String SCALE = "SCALE";
    public static final String RADIX = "RADIX";
    public static final String NULLABLE = "NULLABLE";
    public static final String REMARKS = "REMARKS";
    public static final String COLUMN_DEF = "COLUMN_DEF";
    public static final String SQL_DATA_TYPE = "SQL_DATA_TYPE";
    public static final String SQL_DATETIME_SUB = "SQL_DATETIME_SUB";
    public static final String CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH";
    public static final String ORDINAL_POSITION = "ORDINAL_POSITION";
    public static final String IS_NULLABLE = "IS_NULLABLE";
    public static final String SPECIFIC_NAME = "SPECIFIC_NAME";

    /**
     * Filled once when the class is loaded. The array is public and mutable, so any caller can
     * change the shared entries.
     */
    public static DataTypeInfo[] columns = null;

    static {
        // The order of the entries sets the column order of the result. The numbers are the size
        // each column is given, and the last argument is its java.sql.Types code. PRECISION is
        // declared VARCHAR and IS_NULLABLE has a size of 5.
        columns = new DataTypeInfo[]{
                new DataTypeInfo(PROCEDURE_CAT, 255, Types.VARCHAR),
                new DataTypeInfo(PROCEDURE_SCHEM, 255, Types.VARCHAR),
                new DataTypeInfo(PROCEDURE_NAME, 512, Types.VARCHAR),
                new DataTypeInfo(COLUMN_NAME, 512, Types.VARCHAR),
                new DataTypeInfo(COLUMN_TYPE, 12, Types.INTEGER),
                new DataTypeInfo(DATA_TYPE, 12, Types.INTEGER),
                new DataTypeInfo(TYPE_NAME, 32, Types.VARCHAR),
                new DataTypeInfo(PRECISION, 12, Types.VARCHAR),
                new DataTypeInfo(LENGTH, 32, Types.INTEGER),
                new DataTypeInfo(SCALE, 5, Types.INTEGER),
                new DataTypeInfo(RADIX, 5, Types.INTEGER),
                new DataTypeInfo(NULLABLE, 5, Types.INTEGER),
                new DataTypeInfo(REMARKS, 512, Types.VARCHAR),
                new DataTypeInfo(COLUMN_DEF, 255, Types.VARCHAR),
                new DataTypeInfo(SQL_DATA_TYPE, 12, Types.INTEGER),
                new DataTypeInfo(SQL_DATETIME_SUB, 32, Types.INTEGER),
                new DataTypeInfo(CHAR_OCTET_LENGTH, 12, Types.INTEGER),
                new DataTypeInfo(ORDINAL_POSITION, 12, Types.INTEGER),
                new DataTypeInfo(IS_NULLABLE, 5, Types.VARCHAR),
                new DataTypeInfo(SPECIFIC_NAME, 255, Types.VARCHAR),
        };
    }
}
