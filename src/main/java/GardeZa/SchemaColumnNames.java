package GardeZa;

/**
 * Column names used in schema tables.
 */
public class SchemaColumnNames {
  
  /**
   * The Id column name.
   */
  public static final String ID = "Id";
  
  /**
   * The ColumnName column name.
   */
  public static final String COLUMN_NAME = "ColumnName";
  
  /**
   * The INDEXNAME column name.
   */
  public static final String INDEX_NAME = "IndexName";
  
  /**
   * The INDEXTYPE column name.
   */
  public static final String INDEX_TYPE = "IndexType";
  
  /**
   * The ColumnOrdinal column name.
   */
  public static final String COLUMN_ORDINAL = "ColumnOrdinal";
  
  /**
   * The Ordinal column name.
   */
  public static final String ORDINAL = "Ordinal";
  
  /**
   * The CatalogName column name.
   */
  public static final String CATALOG_NAME = "CatalogName";
  
  /**
   * The SchemaName column name.
   */
  public static final String SCHEMA_NAME = "SchemaName";
  
  /**
   * The TableName column name.
   */
  public static final String TABLE_NAME = "TableName";
  
  /**
   * The BaseServerName column name.
   */
  public static final String BASE_SERVER_NAME = "BaseServerName";
  
  /**
   * The BaseSchemaName column name.
   */
  public static final String BASE_SCHEMA_NAME = "BaseSchemaName";
  
  /**
   * The BaseCatalogName column name.
   */
  public static final String BASE_CATALOG_NAME = "BaseCatalogName";
  
  /**
   * The BaseTableName column name.
   */
  public static final String BASE_TABLE_NAME = "BaseTableName";
  
  /**
   * The BaseColumnName column name.
   */
  public static final String BASE_COLUMN_NAME = "BaseColumnName";  

  /**
   * The ProcedureName column name.
   */
  public static final String PROCEDURE_NAME = "ProcedureName";
  
  /**
   * The ProcedureType column name.
   */
  public static final String PROCEDURE_TYPE = "ProcedureType";
  
  /**
   * The ParameterName column name.
   */
  public static final String PARAMETER_NAME = "ParameterName";
  
  /**
   * The direction column name.
   */
  public static final String DIRECTION = "Direction";
  
  /**
   * The IsDBGenerated column name.
   */
  public static final String IS_DB_GENERATED = "IsDBGenerated";
  
  /**
   * The ColumnSize column name.
   */
  public static final String COLUMN_SIZE = "ColumnSize";
  
  /**
   * The IsLong column name.
   */
  public static final String IS_LONG = "IsLong";
  
  /**
   * The IsKey column name.
   */
  public static final String IS_KEY = "IsKey";
  
  /**
   * The IsRowVersion column name.
   */
  public static final String IS_ROW_VERSION = "IsRowVersion";

  /**
   * The TableType column name.
   */
  public static final String TABLE_TYPE = "TableType";
  
  /**
   * The IsNullable column name.
   */
  public static final String IS_NULLABLE = "IsNullable";
  
  /**
   * The IsExpression column name.
   */
  public static final String IS_EXPRESSION = "IsExpression";
  
  /**
   * The IsHidden column name.
   */
  public static final String IS_HIDDEN = "IsHidden";
  
  /**
   * The IsReadOnly column name.
   */
  public static final String IS_READ_ONLY = "IsReadOnly";
  
  /**
   * The IsUpdateable column name.
   */
  public static final String IS_UPDATEABLE = "IsUpdateable";
  
  /**
   * The Description column name.
   */ 
  public static final String DESCRIPTION = "Description";
  
  /**
   * The IsAutoIncrement column name.
   */
  public static final String IS_AUTO_INCREMENT = "IsAutoIncrement";
  
  /**
   * The IsUnique column name.
   */
  public static final String IS_UNIQUE = "IsUnique";

  /**
   * The NonVersionedProviderType column name.
   */
  public static final String NON_VERSIONED_PROVIDER_TYPE = "NonVersionedProviderType";
  
  /**
   * The AllowDBNull column name.
   */
  public static final String ALLOW_DB_NULL = "AllowDBNull";
  
  /**
   * The ProviderType column name.
   */
  public static final String PROVIDER_TYPE = "ProviderType";
  
  /**
   * The NumericScale column name.
   */
  public static final String NUMERIC_SCALE = "NumericScale";
  
  /**
   * The NumericPrecision column name.
   */
  public static final String NUMERIC_PRECISION = "NumericPrecision";
  
  /**
   * The References column name.
   */
  public static final String REFERENCES = "References";

  /**
   * The Normalized column name.
   */
  public static final String NORMALIZED = "Normalized";
  
  /**
   * The SystemDataType column name.
   */
  public static final String SYSTEM_DATA_TYPE = "SystemDataType";
  
  /**
   * The IsOwnedByDB column name.
   */
  public static final String IS_OWNED_BY_DB = "IsOwnedByDB";
  
  /**
   * The IsNonQuery column name.
   */
  public static final String IS_NON_QUERY = "@isnonquery";

  /**
   * The IsError column name.
   */
  public static final String IS_ERROR = "@iserror";

  /**
   * The IsSchema column name.
   */
  public static final String IS_SCHEMA = "@isschema";

  /**
   * The AffectedRows column name.
   */
  public static final String AFFECTED_ROWS = "AffectedRows";
  
  /**
   * The LastInsertId column name.
   */
  public static final String LAST_INSERT_ID = "LastInsertId";
  
  /**
   * The ErrorCode column name.
   */
  public static final String ERROR_CODE = "ErrorCode";
  
  /**
   * The ErrorMessage column name.
   */
  public static final String ERROR_MESSAGE = "ErrorMessage";  
  
  /**
   * The Properties column name.
   */
  public static final String PROPERTIES = "Properties";
  
  /**
   * The InternalColumnName column name.
   */
  public static final String INTERNAL_COLUMN_NAME = "internalcolumnname";
  
  /**
   * The InternalTableName column name.
   */
  public static final String INTERNAL_TABLE_NAME = "InternalTableName";
  
  /**
   * The DataSourceDataType column name.
   */
  public static final String DATA_SOURCE_DATA_TYPE = "DataSourceDataType";
  
  /**
   * The IsPseudoColumn column name.
   */
  public static final String IS_PSEUDO_COLUMN = "IsPseudoColumn";
  
  /**
   * The IsUnsigned column name.
   */
  public static final String IS_UNSIGNED = "IsUnsigned";
  
  /**
   * The ExcludeEmbeddedSchemas column name.
   */
  public static final String EXCLUDE_EMBEDDED_SCHEMAS = "ExcludeEmbeddedSchemas";

  /**
   * The Value column name.
   */
  public static final String VALUE = "Value";

  /**
   * The SupportGetDeleted column name.
   */
  public static final String SUPPORT_GET_DELETED = "SupportGetDeleted";
  
}
