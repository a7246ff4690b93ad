package GardeZa;

/**
 * Contains information about a SQL Data Type.
 *
 */
public class DataTypeInfo {
    /**
     * The name of the SQL Data Type.
     */
    public String name;

    /**
     * The precision of the specified Data Type.
     */
    public int precision;

    /**
     * SQL type code.
     */
    public int sqlType;

    /**
     * The data converter for the specified data type.
     */
    public EncodedTransform converter;

    /**
     * Creates a new instance of the DataTypeInfo class.
     *
     * @param name The name of the Data Type.
     * @param precision The precision of Data type
     * @param sqlType The SQL Data Type code.
     */
    public DataTypeInfo(String name, int precision, int sqlType) {
        // Leaves the converter null.
        this(name, precision, sqlType, null);
    }

    /**
     * Creates a new instance of the DataTypeInfo class.
     *
     * @param name The name of the Data Type.
     * @param precision The precision of Data type
     * @param sqlType The SQL Data Type code.
     * @param converter The DataConverter.
     */
    public DataTypeInfo(String name, int precision, int sqlType,
            EncodedTransform converter) {
        this.name = name;
        this.precision = precision;
        this.sqlType = sqlType;
        this.converter = converter;
    }

    /**
     * Returns the name of the data type.
     * @return The name of the data type.
     */
    public String getTypeName() throws ApiException2 {
        // The name comes from the SQL type code, not from the name field.
        return NameNormalizer.sqlTypeName(sqlType);
    }

    /**
     * Returns the name of the java type.
     * @return The name of the java type.
     *
     * @throws ApiException2 If the name cannot be determined.
     */
    public String getJavaTypeName() throws ApiException2 {
        // Also uses only the SQL type code.
        return NameNormalizer.javaClassNameForType(sqlType);
    }
}
