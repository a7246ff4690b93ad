/*
 * Static helpers that turn type names such as "int" or "xs:string" into integer type codes and
 * back, and build column, table and procedure-parameter descriptors with defaulted sizes,
 * nullability and read-only flags. They also parse and query the "table=col,-col" pseudo-column
 * option, and add or strip the "#Cache", "#Deleted" and "#Temp" table-name suffixes. Other helpers
 * probe script files and a ScriptCatalog to pick where column metadata comes from, and check query
 * column names against table and statement columns. The class keeps no instance state.
 * ClassCache.config is read for size and delimiter settings.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SchemaMetadata
{
        public static final String TRIAL_MESSAGE = "N/A-Trial Version";
        /**
         * These suffixes are appended by addCacheSuffix and addDeletedSuffix, and stripTableSuffix
         * cuts off exactly their lengths: 6, 8 and 5 characters.
         */
        public static final String CACHE_SUFFIX = "#Cache";
        public static final String DELETED_SUFFIX = "#Deleted";
        public static final String TEMP_SUFFIX = "#Temp";
        /**
         * DEFAULT_LENGTH_TEXT is the text form of DEFAULT_LENGTH; the short createColumnDescriptor
         * overloads pass the same "2000" as the column length.
         */
        public static final String DEFAULT_LENGTH_TEXT = "2000";
        public static final int DEFAULT_LENGTH = 2000;
        public static final int DEFAULT_PRECISION = 18;
        public static final int MAX_DECIMAL_PRECISION = 38;
        /**
         * DEFAULT_SCALE matches the 6 that getScaleForType returns for decimal and double, and
         * MAX_VARCHAR_LENGTH matches the 255 cap put on string primary-key columns when no
         * positive maximum is configured.
         */
        public static final int DEFAULT_SCALE = 6;
        public static final int MAX_VARCHAR_LENGTH = 255;
        public static final int MAX_STRING_LENGTH = 255;
        /**
         * createProcedureParameter compares direction text against literals equal to these three
         * constants, and it also accepts "INPUT" and "OUTPUT".
         */
        public static final String IN_DIRECTION = "IN";
        public static final String OUT_DIRECTION = "OUT";
        public static final String INOUT_DIRECTION = "INOUT";
        /**
         * isSystemTable compares whole names against the sys_ names below, so a name that merely
         * starts with SYS_PREFIX, such as "sys_other", is not reported as a system table.
         */
        public static final String SYS_PREFIX = "sys_";
        public static final String SYS_TABLE_COLUMNS = "sys_tablecolumns";
        public static final String SYS_INDEXES = "sys_indexes";
        public static final String SYS_CONNECT = "sys_connect";
        public static final String SYS_DISCONNECT = "sys_disconnect";
        public static final String SYS_TABLES = "sys_tables";
        public static final String SYS_TABLES_VIEWS = "sys_tablesviews";
        public static final String SYS_CALL = "sys_call";
        public static final String SYS_SPS = "sys_sps";
        public static final String SYS_SP_PARAMS = "sys_spparams";
        public static final String SYS_VIEWS = "sys_views";
        public static final String SYS_DATA = "sys_data";
        public static final String SYS_TRANSACTION = "sys_transaction";
        public static final String SYS_CATALOGS = "sys_catalogs";
        public static final String SYS_SCHEMAS = "sys_schemas";
        public static final String SYS_VIEW_COLUMNS = "sys_viewcolumns";
        public static final String SYS_PROCEDURES = "sys_procedures";
        public static final String SYS_PROCEDURE_PARAMS = "sys_procedureparameters";
        public static final String SYS_KEY_COLUMNS = "sys_keycolumns";
        public static final String SYS_CONNECTION_PROPS = "sys_connection_props";
        public static final String SYS_CONNECTION_PROPERTIES = "sys_connection_properties";
        public static final String SYS_SQL_INFO = "sys_sqlinfo";
        public static final String SYS_QUERY_STATS = "sys_querystats";
        public static final String SYS_SYNC_STATUS = "sys_syncstatus";
        public static final String SYS_IDENTITY = "sys_identity";
        public static final String SYS_OPTIONS = "sys_options";
        public static final String RSD_EXTENSION = "rsd";
        public static final String RSB_EXTENSION = "rsb";
        /**
         * Column headers repeat across metadata tables, so several constants hold the same text
         * under different names; for example CATALOG_COLUMN and CATALOG_NAME_ALT are both
         * "CatalogName".
         */
        public static final String CATALOG_COLUMN = "CatalogName";
        public static final String CATALOG_NAME_ALT = "CatalogName";
        public static final String SCHEMA_COLUMN = "SchemaName";
        public static final String CATALOG_COLUMN_TABLES = "CatalogName";
        public static final String SCHEMA_COLUMN_TABLES = "SchemaName";
        public static final String TABLE_NAME_COLUMN = "TableName";
        public static final String TABLE_TYPE_COLUMN = "TableType";
        public static final String DESCRIPTION_COLUMN = "Description";
        public static final String IS_UPDATEABLE_COLUMN = "IsUpdateable";
        public static final String ID_COLUMN = "ID";
        public static final String CATALOG_COLUMN_COLS = "CatalogName";
        public static final String SCHEMA_COLUMN_COLS = "SchemaName";
        public static final String TABLE_NAME_COLUMN_COLS = "TableName";
        public static final String COLUMN_NAME_COLUMN = "ColumnName";
        public static final String DATA_TYPE_COLUMN = "DataType";
        public static final String DATA_TYPE_NAME_COLUMN = "DataTypeName";
        public static final String LENGTH_COLUMN = "Length";
        public static final String NUMERIC_SCALE_COLUMN = "NumericScale";
        public static final String IS_NULLABLE_COLUMN = "IsNullable";
        public static final String DESCRIPTION_COLUMN_COLS = "Description";
        public static final String ORDINAL_COLUMN = "Ordinal";
        public static final String IS_AUTO_INCREMENT_COLUMN = "IsAutoIncrement";
        public static final String IS_GENERATED_COLUMN = "IsGeneratedColumn";
        public static final String IS_READ_ONLY_COLUMN = "IsReadOnly";
        public static final String IS_KEY_COLUMN = "IsKey";
        public static final String NUMERIC_PRECISION_COLUMN = "NumericPrecision";
        public static final String IS_HIDDEN_COLUMN = "IsHidden";
        public static final String IS_OWNED_BY_DB_COLUMN = "IS_OWNED_BY_DB";
        public static final String REFERENCES_COLUMN = "REFERENCES";
        public static final String INTERNAL_COLUMN_NAME_COLUMN = "INTERNAL_COLUMN_NAME";
        public static final String CATALOG_COLUMN_IDX = "CatalogName";
        public static final String SCHEMA_COLUMN_IDX = "SchemaName";
        public static final String TABLE_NAME_IDX = "TableName";
        public static final String COLUMN_NAME_IDX = "ColumnName";
        public static final String IS_KEY_IDX = "IsKey";
        public static final String IS_FOREIGN_KEY_COLUMN = "IsForeignKey";
        public static final String PRIMARY_KEY_NAME_COLUMN = "PrimaryKeyName";
        public static final String FOREIGN_KEY_NAME_COLUMN = "ForeignKeyName";
        public static final String REF_CATALOG_COLUMN = "ReferencedCatalogName";
        public static final String REF_SCHEMA_COLUMN = "ReferencedSchemaName";
        public static final String REF_TABLE_COLUMN = "ReferencedTableName";
        public static final String REF_COLUMN_COLUMN = "ReferencedColumnName";
        public static final String ID_COLUMN_KEYS = "ID";
        public static final String CATALOG_COLUMN_PROCS = "CatalogName";
        public static final String SCHEMA_COLUMN_PROCS = "SchemaName";
        public static final String PROCEDURE_NAME_COLUMN = "ProcedureName";
        public static final String DESCRIPTION_COLUMN_PROCS = "Description";
        public static final String PARAM_ID_COLUMN = "PARAM_ID";
        public static final String CATALOG_COLUMN_PARAMS = "CatalogName";
        public static final String SCHEMA_COLUMN_PARAMS = "SchemaName";
        public static final String PROCEDURE_NAME_PARAMS = "ProcedureName";
        public static final String COLUMN_NAME_PARAMS = "ColumnName";
        public static final String DIRECTION_COLUMN = "Direction";
        public static final String DATA_TYPE_PARAMS = "DataType";
        public static final String DATA_TYPE_NAME_PARAMS = "DataTypeName";
        public static final String NUMERIC_PRECISION_PARAMS = "NumericPrecision";
        public static final String LENGTH_PARAMS = "Length";
        public static final String NUMERIC_SCALE_PARAMS = "NumbericScale";
        public static final String IS_NULLABLE_PARAMS = "IsNullable";
        public static final String DESCRIPTION_PARAMS = "Description";
        public static final String ORDINAL_PARAMS = "Ordinal";
        public static final String NAME_COLUMN = "Name";
        public static final String SHORT_DESCRIPTION_COLUMN = "ShortDescription";
        public static final String TYPE_COLUMN = "Type";
        public static final String VALUES_COLUMN = "Values";
        public static final String DEFAULT_COLUMN = "Default";
        public static final String CATEGORY_COLUMN = "Category";
        public static final String REQUIRED_COLUMN = "Required";
        public static final String VALUE_COLUMN = "Value";
        public static final String IS_SESSION_PROPERTY_COLUMN = "IsSessionProperty";
        public static final String PROPERTY_NAME_COLUMN = "PropertyName";
        public static final String NAME_KEY = "NAME";
        public static final String VALUE_KEY = "VALUE";
        public static final String NAME_COLUMN_ALT = "Name";
        public static final String VALUE_COLUMN_ALT = "Value";
        public static final String ID_COLUMN_CONN = "Id";
        public static final String CONNECTION_ID_COLUMN = "ConnectionId";
        public static final String SQL_COLUMN = "Sql";
        public static final String IS_RUNNING_COLUMN = "IsRunning";
        public static final String START_TIME_COLUMN = "StartTime";
        public static final String AFFECTED_ROWS_COLUMN = "AffectedRows";
        public static final String TABLE_NAME_COLUMN_LOG = "TableName";
        public static final String LAST_MOD_TIME_COLUMN = "LastModTime";
        public static final String LAST_RUN_TIME_COLUMN = "LastRunTime";
        public static final String STATUS_COLUMN = "Status";
        public static final String INFO_COLUMN = "Info";
        public static final String AFFECTED_ROWS_COLUMN_LOG = "AffectedRows";
        public static final String ID_COLUMN_BATCH = "Id";
        public static final String BATCH_COLUMN = "Batch";
        public static final String OPERATION_COLUMN = "Operation";
        public static final String MESSAGE_COLUMN = "Message";
        public static final String CATALOG_COLUMN_IDXS = "CatalogName";
        public static final String SCHEMA_COLUMN_IDXS = "SchemaName";
        public static final String TABLE_NAME_IDXS = "TableName";
        public static final String INDEX_NAME_COLUMN = "IndexName";
        public static final String COLUMN_NAME_IDXS = "ColumnName";
        public static final String IS_UNIQUE_COLUMN = "IsUnique";
        public static final String IS_PRIMARY_COLUMN = "IsPrimary";
        public static final String TYPE_IDX = "Type";
        public static final String SORT_ORDER_COLUMN = "SortOrder";
        public static final String ORDINAL_POSITION_COLUMN = "OrdinalPosition";
        public static final String PRIMARY_KEY_MARKER = "_PRIMARYKEY";
        /**
         * It is public, static and not final, so editing this array changes what
         * parsePseudoColumns splits on. With the single ';', the option "A=x;B=y" yields two
         * pairs.
         */
        public static char[] SEPARATORS = new char[] { ';' };

        /**
         * Maps the object kind to the type text: ST_TABLE gives "TABLE", ST_VIEW gives "VIEW", and
         * every other kind, null included, gives "STORED_PROCEDURE".
         */
        public static TableInfo3 createTableInfo(String pCatalogName, String pSchemaName, String pTableName, SchemaObjectKind pObjKind, String pDescr, String pRsdResource, boolean pIsUpdateable)
                throws FunctionException
        {
                String objType = "";

                if (pObjKind == SchemaObjectKind.ST_TABLE)
                {
                        objType = "TABLE";
                }
                else
                {
                        if (pObjKind == SchemaObjectKind.ST_VIEW)
                        {
                                objType = "VIEW";
                        }
                        else
                        {
                                objType = "STORED_PROCEDURE";
                        }
                }

                return new TableInfo3(pCatalogName, pSchemaName, pTableName, objType, pDescr, pRsdResource, pIsUpdateable, null);
        }

        /**
         * This is the shortest form. It uses length "2000" and leaves nullability and read-only
         * null so both are derived from pIsPrimaryKey. Description, native type and precision are
         * empty, the auto, hidden and owned flags are false, and there is no internal name or
         * refs.
         */
        public static ColumnInfo2 createColumnDescriptor(String pCatalogName, String pSchemaName, String pTableName, String pColumnName, int pColumnPosition, String pColumnType, boolean pIsPrimaryKey,
                        boolean pIsUpdateable)
                throws FunctionException
        {
                return createColumnDescriptor(pCatalogName, pSchemaName, pTableName, pColumnName, "2000", pColumnPosition, pColumnType, pIsPrimaryKey, pIsUpdateable, null, "", "", "", false, null, false,
                                false, null, null);
        }

        /**
         * Same defaults as the overload above, except that the description comes from pColDescr.
         */
        public static ColumnInfo2 createColumnDescriptor(String pCatalogName, String pSchemaName, String pTableName, String pColumnName, int pColumnPosition, String pColumnType, boolean pIsPrimaryKey,
                        boolean pIsUpdateable, String pColDescr)
                throws FunctionException
        {
                return createColumnDescriptor(pCatalogName, pSchemaName, pTableName, pColumnName, "2000", pColumnPosition, pColumnType, pIsPrimaryKey, pIsUpdateable, null, pColDescr, "", "", false, null,
                                false, false, null, null);
        }

        /**
         * Passes every argument through and adds the last three defaults: not owned, no internal
         * name and no refs.
         */
        public static ColumnInfo2 createColumnDescriptor(String pCatalogName, String pSchemaName, String pTableName, String pColumnName, String pColumnLength, int pColumnPosition, String pColumnType,
                        boolean pIsPrimaryKey, boolean pIsUpdateable, String pIsNullable, String pColDescr, String pNativeType, String pNumericPrecision, boolean pIsAuto, String pReadOnly,
                        boolean pIsHidden)
                throws FunctionException
        {
                return createColumnDescriptor(pCatalogName, pSchemaName, pTableName, pColumnName, pColumnLength, pColumnPosition, pColumnType, pIsPrimaryKey, pIsUpdateable, pIsNullable, pColDescr, pNativeType,
                                pNumericPrecision, pIsAuto, pReadOnly, pIsHidden, false, null, null);
        }

        /**
         * Derives the type code, binary mode and sizes from the type text, then applies the
         * primary-key rules before building the ColumnInfo2. Its name has the form
         * "[table][column]", so table "Orders" and column "Id" give "[Orders][Id]".
         */
        public static ColumnInfo2 createColumnDescriptor(String pCatalogName, String pSchemaName, String pTableName, String pColumnName, String pColumnLength, int pColumnPosition, String pColumnType,
                        boolean pIsPrimaryKey, boolean pIsUpdateable, String pIsNullable, String pColDescr, String pNativeType, String pNumericPrecision, boolean pIsAuto, String pReadOnly, boolean pIsHidden,
                        boolean pOwned, String pInternalName, Hashtable pRefs)
                throws FunctionException
        {
                ItemView rowObj = new ItemView(new ODataAnnotations());
                rowObj.setWritable(true);

                // Both codes come from the same type text: "int" gives 4 with binary mode 0, while
                // "binary:raw" gives -2 with mode 2.
                int sqlType = getSqlTypeCode(pColumnType);
                int binaryMode = getBinaryMode(pColumnType);

                // ColumnSizer returns three values, read as index 0 the length, index 1 the
                // precision and index 2 the scale.
                int[] dimensions = ColumnSizer.getDimensions(sqlType, pColumnLength, pNumericPrecision);

                int colLength = dimensions[0];
                int colPrecision = dimensions[1];
                int colScale = dimensions[2];

                // Only key columns whose type text is "string", in any case, are capped here. For
                // example, length 2000 with the setting at 0 becomes 255, and a precision above
                // that is lowered to 255 too. Only the fallback branch clips the precision.
                if ((pIsPrimaryKey) && (StringUtil.equalsIgnoreCase("string", pColumnType)))
                {
                        // A setting of 0 or below counts as no configured cap, so the 255 fallback
                        // applies.
                        int pkMaxSize = ClassCache.config.getInt(ConfigKey.MaxPrimaryKeyColumnSize);

                        if (pkMaxSize > 0)
                        {
                                colLength = Math.min(pkMaxSize, colLength);
                        }
                        else
                        {
                                colLength = Math.min(255, colLength);

                                if (colPrecision > colLength)
                                {
                                        colPrecision = colLength;
                                }
                        }
                }

                // Key columns default to not nullable and others to nullable; a non-null
                // pIsNullable text replaces that default whatever pIsPrimaryKey says.
                boolean isNullable = (!pIsPrimaryKey);

                if (pIsNullable != null)
                {
                        isNullable = ValueParser.parseBoolean(pIsNullable);
                }

                // The read-only default is true only for a key column that is also updateable. A
                // non-null pReadOnly replaces it, with false given to StringUtil.toBoolean as its
                // default.
                boolean isReadOnly = (pIsPrimaryKey) && (pIsUpdateable);

                if (pReadOnly != null)
                {
                        isReadOnly = StringUtil.toBoolean(pReadOnly, false);
                }

                // The table name is passed twice and so is the column name. The type name comes
                // from ColumnSizer using the original type text.
                ColumnInfo2 colInfo = new ColumnInfo2(pColumnPosition, StringUtil.format("[{0}][{1}]", new String[] { pTableName, pColumnName }), pCatalogName, pSchemaName, pTableName, pTableName, pColumnName,
                                pColumnName, sqlType, binaryMode, colLength, colPrecision, colScale, ColumnSizer.getTypeName(sqlType, pColumnType), pIsAuto, isReadOnly, pIsHidden, isNullable, pIsUpdateable,
                                pIsPrimaryKey, pOwned, pColDescr, pInternalName, pRefs);

                return colInfo;
        }

        /**
         * Alternate names win when non-empty: catalog "main" with alt "", and schema "dbo" with
         * alt "sales", give "[main][sales]".
         */
        public static String buildQualifiedName(String pCatalogName, String pCatalogNameAlt, String pSchemaName, String pSchemaNameAlt)
        {
                String catalogName = StringUtil.isNullOrEmpty(pCatalogNameAlt) ? pCatalogName : pCatalogNameAlt;
                String schemaName = StringUtil.isNullOrEmpty(pSchemaNameAlt) ? pSchemaName : pSchemaNameAlt;

                return StringUtil.format("[{0}][{1}]", new String[] { catalogName, schemaName });
        }

        public static ProcedureInfo createProcedureInfo(String pCatalog, String pSchema, String pProcName, String pDescr, String pConn)
                throws FunctionException
        {
                SettingsStore2 dr = RecordFactory.create();

                dr.addProperty("CatalogName", pCatalog);
                dr.addProperty("SchemaName", pSchema);
                dr.addProperty("ProcedureName", pProcName);
                dr.addProperty("Description", pDescr);

                return new ProcedureInfo(pCatalog, pSchema, pProcName, pDescr, pConn, null);
        }

        /**
         * Direction text is matched ignoring case: "IN" or "INPUT" give 1, "INOUT" gives 2, and
         * "OUT" or "OUTPUT" give 4. Null or any other text leaves 0.
         */
        public static ProcedureParamInfo createProcedureParameter(String pCatalog, String pSchema, String pProc, String pParamName, String pDirection, String pType, String pPrecision, String pScale,
                        String pDescr, int pOrdinal, Hashtable pExtProps)
                throws FunctionException
        {
                int direction = 0;

                if (pDirection != null)
                {
                        if ((pDirection.equalsIgnoreCase("IN")) || (pDirection.equalsIgnoreCase("INPUT")))
                        {
                                direction = 1;
                        }
                        else if ((pDirection.equalsIgnoreCase("OUT")) || (pDirection.equalsIgnoreCase("OUTPUT")))
                        {
                                direction = 4;
                        }
                        else if (pDirection.equalsIgnoreCase("INOUT"))
                        {
                                direction = 2;
                        }
                }

                // An empty or null type is treated as "string", so the parameter gets code 12, the
                // same code getDefaultSqlType returns.
                if (StringUtil.isNullOrEmpty(pType))
                {
                        pType = "string";
                }

                int sqlType = getSqlTypeCode(pType);

                // pPrecision and pScale are the two size texts handed to ColumnSizer, and its
                // results are read as length, precision and scale.
                int[] dimensions = ColumnSizer.getDimensions(sqlType, pPrecision, pScale);

                int colLength = dimensions[0];
                int colPrecision = dimensions[1];
                int colScale = dimensions[2];

                // The full name brackets each part and puts '@' before the parameter: catalog "c",
                // schema "s", procedure "p" and parameter "x" give "[c][s][p][@x]".
                ProcedureParamInfo pi = new ProcedureParamInfo(pOrdinal, "[" + pCatalog + "][" + pSchema + "][" + pProc + "][@" + pParamName + "]", pCatalog, pSchema, pProc, pParamName, direction, sqlType,
                                colLength, colPrecision, colScale, true, ColumnSizer.getTypeName(sqlType, pType), pDescr, pExtProps);

                return pi;
        }

        /**
         * Returns 0 for non-binary names. pType must not be null because its length is read first.
         */
        public static int getBinaryMode(String pType)
        {
                int len = pType.length();

                // "binary" optionally followed by a separator and an encoding: RAW, STREAM or BASE64
                if ((len > 6) && (StringUtil.equalsIgnoreCase("binary", pType.substring(0, 6))))
                {
                        // Index 6 is skipped as the separator, so "binary:raw" reads "RAW" and
                        // gives 2, and "binary:stream" gives 3. "BASE64" or any other suffix gives
                        // 1, as does a one-character tail such as "binary:".
                        if (len > 7)
                        {
                                String typeId = pType.substring(7).toUpperCase();

                                if (typeId.equals("RAW"))
                                {
                                        return 2;
                                }
                                if (typeId.equals("STREAM"))
                                {
                                        return 3;
                                }
                                
                                if (typeId.equals("BASE64"))
                                {
                                        return 1;
                                }
                        }

                        return 1;
                }

                return 0;
        }

        /**
         * A null type returns 2000, which getTypeName does not list and so reads back as "string".
         */
        public static int getSqlTypeCode(String pType)
        {
                if (pType == null)
                {
                        return 2000;
                }

                // Only the lower-case "xs:" prefix is removed. So "xs:int" gives 4, while "XS:int"
                // matches nothing below and ends up as 12.
                if (pType.startsWith("xs:"))
                {
                        pType = pType.substring(3);
                }

                if (pType.equalsIgnoreCase("string"))
                {
                        return 12;
                }

                if ((pType.equalsIgnoreCase("int")) || (pType.equalsIgnoreCase("integer")) || (pType.equalsIgnoreCase("int32")))
                {
                        return 4;
                }

                if ((pType.equalsIgnoreCase("long")) || (pType.equalsIgnoreCase("int64")) || (pType.equalsIgnoreCase("bigint")))
                {
                        return -5;
                }

                if ((pType.equalsIgnoreCase("short")) || (pType.equalsIgnoreCase("int16")))
                {
                        return 5;
                }

                if ((pType.equalsIgnoreCase("bool")) || (pType.equalsIgnoreCase("boolean")))
                {
                        return 16;
                }

                if ((pType.equalsIgnoreCase("float")) || (pType.equalsIgnoreCase("real")))
                {
                        return 6;
                }

                if (pType.equalsIgnoreCase("double"))
                {
                        return 8;
                }

                if (pType.equalsIgnoreCase("decimal"))
                {
                        return 3;
                }

                if ((pType.equalsIgnoreCase("datetime")) || (pType.equalsIgnoreCase("timestamp")))
                {
                        return 93;
                }

                if (pType.equalsIgnoreCase("date"))
                {
                        return 91;
                }

                if ((pType.equalsIgnoreCase("time")) || (pType.equalsIgnoreCase("timespan")))
                {
                        return 92;
                }

                if (pType.equalsIgnoreCase("binary"))
                {
                        return -2;
                }

                // "uuid" gets 1111, which sqlTypeName turns into "UUID" only when the native type
                // text is also "uuid".
                if (pType.equalsIgnoreCase("uuid"))
                {
                        return 1111;
                }

                if (pType.equalsIgnoreCase("DATA_TYPE_NOT_SPECIFIED"))
                {
                        return -99;
                }

                // Names not listed above that start with "binary" plus a suffix, such as
                // "binary;base64", still get the binary code -2. Anything else defaults to 12, the
                // code for "string".
                if (getBinaryMode(pType) > 0)
                {
                        return -2;
                }

                return 12;
        }

        /**
         * Reverses getSqlTypeCode for the codes it produces, with both 2 and 3 giving "decimal".
         * 1111, -99, 2000 and any unlisted code fall back to "string", so "uuid" round-trips to
         * "string".
         */
        public static String getTypeName(int pSqlType)
        {
                switch (pSqlType)
                {
                case 12:
                        return "string";
                case 4:
                        return "int";
                case 5:
                        return "short";
                case -5:
                        return "long";
                case 16:
                        return "bool";
                case 6:
                        return "float";
                case 8:
                        return "double";
                case 3:
                case 2:
                        return "decimal";
                case 93:
                        return "datetime";
                case 91:
                        return "date";
                case 92:
                        return "time";
                case -2:
                        return "binary";
                }

                return "string";
        }

        /**
         * Only "decimal" and "double", in any case, get a scale of 6; every other name gets 0.
         */
        public static int getScaleForType(String pSqlType)
        {
                if ((StringUtil.equalsIgnoreCase("decimal", pSqlType)) || (StringUtil.equalsIgnoreCase("double", pSqlType)))
                {
                        return 6;
                }

                return 0;
        }

        /**
         * The same code that getSqlTypeCode gives for "string" and for unrecognised names.
         */
        public static int getDefaultSqlType()
        {
                return 12;
        }

        /**
         * Only 93 and 91, which getTypeName names "datetime" and "date", count; 92 ("time")
         * returns false.
         */
        public static boolean isDateTimeType(int pSqlType)
        {
                switch (pSqlType)
                {
                case 93:
                case 91:
                        return true;
                }

                return false;
        }

        /**
         * A name that TableNameSuffix already reports as a cache table is returned unchanged
         * instead of getting a second "#Cache".
         */
        public static String addCacheSuffix(String pName)
        {
                if (TableNameSuffix.isCacheTable(pName))
                {
                        return pName;
                }

                return pName + "#Cache";
        }

        /**
         * Same rule as addCacheSuffix, using "#Deleted" and the deleted-table check.
         */
        public static String addDeletedSuffix(String pName)
        {
                if (TableNameSuffix.isDeletedTable(pName))
                {
                        return pName;
                }

                return pName + "#Deleted";
        }

        /**
         * Suffixes are tested in the order cache, deleted, temp, and only the first one reported
         * is removed. For example, "Orders#Cache" reported as a cache table loses its last 6
         * characters and gives "Orders".
         */
        public static String stripTableSuffix(String pTable)
        {
                if (TableNameSuffix.isCacheTable(pTable))
                {
                        return pTable.substring(0, pTable.length() - "#Cache".length());
                }

                if (TableNameSuffix.isDeletedTable(pTable))
                {
                        return pTable.substring(0, pTable.length() - "#Deleted".length());
                }

                if (TableNameSuffix.isTempTable(pTable))
                {
                        return pTable.substring(0, pTable.length() - "#Temp".length());
                }

                // With no recognised suffix, a non-empty TableNameDelimiter setting cuts the name
                // at its first occurrence, so delimiter "_" turns "Orders_eu" into "Orders". An
                // empty setting, or a name without the delimiter, is returned unchanged.
                String delim = ClassCache.config.getString(ConfigKey.TableNameDelimiter, "");

                if (!delim.equals(""))
                {
                        int delimPos = pTable.indexOf(delim);

                        if (delimPos > -1)
                        {
                                return pTable.substring(0, delimPos);
                        }
                }

                return pTable;
        }

        /**
         * Keeps the parsed entries whose value (the left-hand side of a "name=cols" pair) equals
         * pColName ignoring case, plus those whose value is "*". For example,
         * "Orders=Id;Items=Sku" with "orders" keeps only the Id entry.
         */
        public static List<ParamInfo2> filterPseudoColumns(String pPseudoColumns, String pColName)
                throws FunctionException
        {
                List<ParamInfo2> inputCols = parsePseudoColumns(pPseudoColumns);

                List outputCols = new ArrayList();

                for (ParamInfo2 pc : inputCols)
                {
                        if ((StringUtil.equalsIgnoreCase(pColName, pc.value)) || (pc.value.equals("*")))
                        {
                                outputCols.add(pc);
                        }
                }

                return outputCols;
        }

        /**
         * An empty or null option gives an empty list. Otherwise the option is split on
         * SEPARATORS, and each part must be exactly one "name=cols" pair or an exception built
         * with "ConnectionStringException" is thrown.
         */
        public static List<ParamInfo2> parsePseudoColumns(String pPseudoColumns)
                throws FunctionException
        {
                List tableCols = new ArrayList();

                if (StringUtil.isNullOrEmpty(pPseudoColumns))
                {
                        return tableCols;
                }

                String[] tableAndCols = StringUtil.tokenize(pPseudoColumns, true, new String(SEPARATORS));

                for (String tblColStr : tableAndCols)
                {
                        // split("=") drops trailing empty strings, so "Orders=" has one part and
                        // "a=b=c" has three, and both are rejected.
                        String[] keyValue = tblColStr.split("=");

                        if (keyValue.length != 2)
                        {
                                throw Messages2.createException("ConnectionStringException", "Invalid value for Pseudo Columns connection option [{0}]. Expected 'name=value' pairs.", new Object[] { pPseudoColumns });
                        }

                        // A "*" name ends parsing at once. One STAR entry with key and value "*"
                        // is added after any entries already parsed, its right-hand side is
                        // ignored, and later pairs are never read.
                        if (keyValue[0].equals("*"))
                        {
                                ParamInfo2 ti = new ParamInfo2();

                                ti.key = "*";
                                ti.type = ParamType.STAR;
                                ti.value = "*";

                                tableCols.add(ti);

                                return tableCols;
                        }

                        // Each comma-separated column becomes one entry: "*" is STAR, text
                        // containing '-' is REMOVE with every '-' stripped from the key, and the
                        // rest are ADD. For example, "Orders=Id,-Notes" gives (Id, ADD) and
                        // (Notes, REMOVE), both with value "Orders".
                        String[] colNames = StringUtil.split(keyValue[1], ',');

                        for (String colName : colNames)
                        {
                                ParamType purpose;
                                if (colName.equals("*"))
                                {
                                        purpose = ParamType.STAR;
                                }
                                else
                                {
                                        if (colName.contains("-"))
                                        {
                                                purpose = ParamType.REMOVE;
                                        }
                                        else
                                        {
                                                purpose = ParamType.ADD;
                                        }
                                }

                                ParamInfo2 pc = new ParamInfo2();

                                pc.key = (colName.indexOf('-') > -1 ? colName.replace("-", "") : colName);
                                pc.type = purpose;
                                pc.value = keyValue[0];

                                tableCols.add(pc);
                        }
                }

                return tableCols;
        }

        /**
         * Returns true only when every name in pCols is among the table's columns and the two
         * counts are equal. With no table, or an empty table name, the table-side count stays 0,
         * so only an empty pCols matches.
         */
        public static boolean columnsMatchResultSet(ColumnInfo2[] pCols, RedisConnection2 pConnection, AbstractSelectQuery pQuery)
                throws Exception
        {
                int numColumns1 = pCols.length;
                int numColumns2 = 0;

                SqlIdentifier qualifiedName = pQuery.getTable();

                if ((qualifiedName != null) && (!StringUtil.isNullOrEmpty(qualifiedName.getName())))
                {
                        try
                        {
                                ColumnSet2 cols = pConnection.getColumns(qualifiedName.getCatalog(), qualifiedName.getSchema(), qualifiedName.getName());

                                for (int i = 0; i < numColumns1; i++)
                                {
                                        if (!cols.contains(pCols[i].getName()))
                                        {
                                                return false;
                                        }
                                }

                                numColumns2 = cols.size();
                        }
                        catch (Exception ex)
                        {
                                // Failures from getColumns or from the name checks are rethrown as
                                // FunctionException carrying the text from
                                // ServiceException.messageOf.
                                throw new FunctionException("CBaserResultSetMetadata", ServiceException.messageOf(ex));
                        }
                }

                return numColumns1 == numColumns2;
        }

        /**
         * Returns at the first wildcard, but only if it is the sole column. "SELECT *" gives true,
         * "SELECT *, Id" throws an error built with code 400, and a list without '*' gives false.
         */
        public static boolean hasStarColumn(AbstractSelectQuery pQuery)
                throws Exception
        {
                for (QualifiedObject item : pQuery.getColumns())
                {
                        if ((item instanceof WildcardName))
                        {
                                if (pQuery.getColumns().size() > 1)
                                {
                                        throw ErrorCodes2.createExceptionWithDetail(400, Messages2.getMessage("'*' must be the only column in the query when used."));
                                }

                                return true;
                        }
                }

                return false;
        }

        /**
         * Case-insensitive name match against each item; an empty collection gives false.
         */
        private static boolean containsColumn(String pColumnName, List<QualifiedObject> pColCollection)
        {
                for (QualifiedObject item : pColCollection)
                {
                        if (StringUtil.equalsIgnoreCase(item.getName(), pColumnName))
                        {
                                return true;
                        }
                }

                return false;
        }

        /**
         * Decides where column metadata comes from, in this order. A table reported as deleted
         * uses FROM_DATA. A per-table "<table>.rsd" script, on disk under pScriptName or in the
         * catalog, uses FROM_SCRIPTINFO. After that, sys_tablecolumns.rsd gives FROM_COLUMNS,
         * sys_data.rsd gives FROM_DATA, and anything else gives FROM_SCRIPTINFO.
         */
        public static SourceType resolveColumnSource(String pScriptName, ScriptCatalog pScriptCat, String pTableName)
                throws Exception
        {
                if ((pTableName != null) && (pTableName.length() > 0) && (TableNameSuffix.isDeletedTable(pTableName)))
                {
                        return SourceType.FROM_DATA;
                }

                String scriptFileName = "sys_tablecolumns.rsd";

                // The sys_tablecolumns.rsd path is built before any check, even when pScriptName
                // is empty.
                String scriptCode = StringUtil.combinePath(pScriptName, scriptFileName);

                if ((pTableName != null) && (pTableName.length() > 0))
                {
                        String tableScriptCode = "";

                        String tableScriptFileName = pTableName + "." + "rsd";
                        // If combinePath throws, the path stays empty and only the catalog is
                        // asked for the table script.
                        try
                        {
                                tableScriptCode = StringUtil.combinePath(pScriptName, tableScriptFileName);
                        }
                        catch (Exception ex)
                        {
                        }
                        if (((tableScriptCode.length() > 0) && (StringUtil.fileExists(tableScriptCode))) || (pScriptCat.hasScript(tableScriptFileName)))
                        {
                                return SourceType.FROM_SCRIPTINFO;
                        }
                }

                // The disk is checked for sys_tablecolumns.rsd only when pScriptName is non-empty.
                if (!StringUtil.isNullOrEmpty(pScriptName))
                {
                        if ((StringUtil.fileExists(scriptCode)) || (pScriptCat.hasScript(scriptFileName)))
                        {
                                return SourceType.FROM_COLUMNS;
                        }

                        if (hasDataTable(pScriptName, pScriptCat))
                        {
                                return SourceType.FROM_DATA;
                        }

                        return SourceType.FROM_SCRIPTINFO;
                }

                // Without a script name only the catalog is asked, and then hasDataTable, whose
                // file check is also skipped in that case.
                if (pScriptCat.hasScript(scriptFileName))
                {
                        return SourceType.FROM_COLUMNS;
                }

                if (hasDataTable(pScriptName, pScriptCat))
                {
                        return SourceType.FROM_DATA;
                }

                return SourceType.FROM_SCRIPTINFO;
        }

        /**
         * sys_data.rsd counts as present if it exists as a file under a non-empty pScriptName, or
         * failing that, if the catalog has it.
         */
        public static boolean hasDataTable(String pScriptName, ScriptCatalog pScriptCat)
                throws Exception
        {
                String scriptFileName = "sys_data.rsd";

                String scriptCode = StringUtil.combinePath(pScriptName, scriptFileName);

                if ((!StringUtil.isNullOrEmpty(pScriptName)) && (StringUtil.fileExists(scriptCode)))
                {
                        return true;
                }

                return pScriptCat.hasScript(scriptFileName);
        }

        /**
         * An entry naming the column decides first: a REMOVE entry excludes it, any other includes
         * it. Failing a name match, only a STAR entry makes every name match.
         */
        public static boolean hasPseudoColumn(List<ParamInfo2> pPseudoColumns, String pName)
                throws FunctionException
        {
                // Only the first entry whose key matches decides, so with "Notes" listed first as
                // ADD and later as REMOVE, the name is included.
                for (ParamInfo2 pc : pPseudoColumns)
                {
                        if (StringUtil.equalsIgnoreCase(pc.key, pName))
                        {
                                return pc.type != ParamType.REMOVE;
                        }
                }
                for (ParamInfo2 pc : pPseudoColumns)
                {
                        // ADD and REMOVE entries name other columns and are skipped
                        if (pc.type == ParamType.STAR)
                        {
                                return true;
                        }
                }

                return false;
        }

        /**
         * Matches the whole name, ignoring case, against the 25 sys_ table names declared as
         * constants above.
         */
        public static boolean isSystemTable(String pTableName)
        {
                if ((StringUtil.equalsIgnoreCase("sys_catalogs", pTableName)) || (StringUtil.equalsIgnoreCase("sys_schemas", pTableName)) || (StringUtil.equalsIgnoreCase("sys_tables", pTableName))
                                || (StringUtil.equalsIgnoreCase("sys_views", pTableName)) || (StringUtil.equalsIgnoreCase("sys_tablesviews", pTableName)) || (StringUtil.equalsIgnoreCase("sys_tablecolumns", pTableName))
                                || (StringUtil.equalsIgnoreCase("sys_viewcolumns", pTableName)) || (StringUtil.equalsIgnoreCase("sys_procedures", pTableName)) || (StringUtil.equalsIgnoreCase("sys_procedureparameters", pTableName))
                                || (StringUtil.equalsIgnoreCase("sys_keycolumns", pTableName)) || (StringUtil.equalsIgnoreCase("sys_connection_props", pTableName)) || (StringUtil.equalsIgnoreCase("sys_connection_properties", pTableName))
                                || (StringUtil.equalsIgnoreCase("sys_sqlinfo", pTableName)) || (StringUtil.equalsIgnoreCase("sys_querystats", pTableName)) || (StringUtil.equalsIgnoreCase("sys_syncstatus", pTableName))
                                || (StringUtil.equalsIgnoreCase("sys_options", pTableName)) || (StringUtil.equalsIgnoreCase("sys_identity", pTableName)) || (StringUtil.equalsIgnoreCase("sys_indexes", pTableName))
                                || (StringUtil.equalsIgnoreCase("sys_call", pTableName)) || (StringUtil.equalsIgnoreCase("sys_sps", pTableName)) || (StringUtil.equalsIgnoreCase("sys_spparams", pTableName)) || (StringUtil.equalsIgnoreCase("sys_data", pTableName))
                                || (StringUtil.equalsIgnoreCase("sys_transaction", pTableName)) || (StringUtil.equalsIgnoreCase("sys_connect", pTableName)) || (StringUtil.equalsIgnoreCase("sys_disconnect", pTableName)))
                {
                        return true;
                }

                return false;
        }

        /**
         * Maps a type code to a Java class name. -5 maps to BigInteger, code 6 (named "float" by
         * getTypeName) maps to Double while 7 maps to Float, and any unlisted code, 1111 included,
         * gives "java.lang.Object".
         */
        static String javaClassForType(int pSqlDataType)
        {
                switch (pSqlDataType)
                {
                case -4:
                case -3:
                case -2:
                case -1:
                case 1:
                case 12:
                        return "java.lang.String";
                case -5:
                        return "java.math.BigInteger";
                case -7:
                case 16:
                        return "java.lang.Boolean";
                case 3:
                case 2:
                        return "java.math.BigDecimal";
                case -6:
                case 5:
                case 4:
                        return "java.lang.Integer";
                case 6:
                case 8:
                        return "java.lang.Double";
                case 7:
                        return "java.lang.Float";
                case 91:
                        return "java.sql.Date";
                case 93:
                        return "java.sql.Timestamp";
                case 92:
                        return "java.sql.Time";
                }

                return "java.lang.Object";
        }

        /**
         * Passes an empty native type, so code 1111 always gives "UNKNOWN" through this overload.
         */
        static String sqlTypeName(int pSqlDataType)
                throws FunctionException
        {
                return sqlTypeName(pSqlDataType, "");
        }

        /**
         * Maps a code to an upper-case SQL type name. 6 and 7 give "REAL", 8 gives "FLOAT", 16
         * shares "BIT" with -7, and unlisted codes give "UNKNOWN".
         */
        static String sqlTypeName(int pSqlDataType, String pNativeDataType)
                throws FunctionException
        {
                switch (pSqlDataType)
                {
                case 0:
                        return "NULL";
                case -7:
                case 16:
                        return "BIT";
                case -6:
                        return "TINYINT";
                case 5:
                        return "SMALLINT";
                case 4:
                        return "INT";
                case -5:
                        return "BIGINT";
                case 7:
                case 6:
                        return "REAL";
                case 8:
                        return "FLOAT";
                case 3:
                        return "DECIMAL";
                case 1:
                        return "CHAR";
                case -4:
                case 12:
                        return "VARCHAR";
                case 91:
                        return "DATE";
                case 92:
                        return "TIME";
                case 93:
                        return "TIMESTAMP";
                case -2:
                        return "BINARY";
                case 1111:
                        // pNativeDataType is read only for 1111, where "uuid" in any case gives
                        // "UUID".
                        if (pNativeDataType.equalsIgnoreCase("uuid"))
                        {
                                return "UUID";
                        }

                        return "UNKNOWN";
                }

                return "UNKNOWN";
        }

        /**
         * Builds a new array of the same length holding clone() of each element. An empty array
         * gives an empty copy, and a null element makes the call throw NullPointerException.
         */
        static ProcedureParamInfo[] copyProcedureParams(ProcedureParamInfo[] pParms)
        {
                ProcedureParamInfo[] parms = new ProcedureParamInfo[pParms.length];

                for (int i = 0; i < pParms.length; i++)
                {
                        parms[i] = pParms[i].clone();
                }

                return parms;
        }

        /**
         * Same element-by-element clone() copy as copyProcedureParams, for columns.
         */
        static ColumnInfo2[] copyColumns(ColumnInfo2[] pCols)
        {
                ColumnInfo2[] cols = new ColumnInfo2[pCols.length];

                for (int i = 0; i < pCols.length; i++)
                {
                        cols[i] = pCols[i].clone();
                }

                return cols;
        }

        /**
         * Same element-by-element clone() copy, for index descriptors.
         */
        static IndexInfo[] copyIndexInfos(IndexInfo[] pIn)
        {
                IndexInfo[] out = new IndexInfo[pIn.length];

                for (int i = 0; i < pIn.length; i++)
                {
                        out[i] = pIn[i].clone();
                }

                return out;
        }

        /**
         * Same element-by-element clone() copy, for table descriptors.
         */
        static TableInfo[] copyTableInfos(TableInfo[] pIn)
        {
                TableInfo[] out = new TableInfo[pIn.length];

                for (int i = 0; i < pIn.length; i++)
                {
                        out[i] = pIn[i].clone();
                }

                return out;
        }

        /**
         * Null or empty names pass unchecked. Otherwise the name is stripped by stripQualifier and
         * accepted if the table's columns contain it, or if any statement column is "*", is a
         * '*'-ended prefix of it, or equals it ignoring case. Failing all of these, an exception
         * built with "QueryException" is thrown.
         */
        public static void validateColumnName(String pFullColName, ColumnSet2 pColTable, ColumnSet2 pColStmt, String pTableName)
                throws Exception
        {
                if ((pFullColName != null) && (pFullColName.length() > 0))
                {
                        String colName = stripQualifier(pFullColName);

                        if (pColTable.contains(colName))
                        {
                                return;
                        }

                        for (int i = 0; i < pColStmt.size(); i++)
                        {
                                String pattern = pColStmt.getName(i);

                                // Null names among the statement columns are skipped.
                                if (pattern != null)
                                {
                                        if ("*".equals(pattern))
                                        {
                                                return;
                                        }

                                        // A trailing '*' makes a prefix pattern, and both sides
                                        // are lower-cased first, so "Addr*" accepts
                                        // "address_line".
                                        if (pattern.endsWith("*"))
                                        {
                                                String startsWithPattern = pattern.toLowerCase().substring(0, pattern.length() - 1);

                                                if (colName.toLowerCase().startsWith(startsWithPattern))
                                                {
                                                        return;
                                                }
                                        }

                                        if (StringUtil.equalsIgnoreCase(colName, pattern))
                                        {
                                                return;
                                        }
                                }
                        }

                        throw Messages2.createException("QueryException", "Unrecognized column [{0}] in query for table [{1}].", new Object[] { colName, pTableName });
                }
        }

        // Drops a trailing "#..." part, otherwise keeps only the part after the last '.'
        private static String stripQualifier(String pColumnReference)
        {
                // '#' is checked first, so "t.Name#2" gives "t.Name" with the dot kept, while
                // "dbo.t.Name" gives "Name".
                int dottedPos = pColumnReference.lastIndexOf('#');

                if (dottedPos > -1)
                {
                        return pColumnReference.substring(0, dottedPos);
                }

                dottedPos = pColumnReference.lastIndexOf('.');

                if (dottedPos > -1)
                {
                        return pColumnReference.substring(dottedPos + 1);
                }

                return pColumnReference;
        }
}
