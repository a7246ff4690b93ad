package LanneTro;

import java.util.Vector;

/**
 * Column layouts of the schema rowsets the server answers (tables, columns, foreign keys, provider
 * types ...) in the column order SqlServerSchemaRowsets fills its rows, and the step that turns a
 * list of Column3 into the column rows a VectorResultSet reads.
 */
class RowsetSchemas
{
	private static final short NO_PRECISION = 0;

	/** sysname: nvarchar(128), 256 bytes on the wire. */
	private static final int NAME_SIZE = 256;

	/** Free text such as a description: nvarchar(4000). */
	private static final int TEXT_SIZE = 8000;

	/** sp_tables_rowset, sp_tables and sp_tables_rowset2 (the OLE DB TABLES rowset). */
	public static Column3[] TABLES_SCHEMA =
	{
		text("TABLE_CATALOG", NAME_SIZE),
		text("TABLE_SCHEMA", NAME_SIZE),
		text("TABLE_NAME", NAME_SIZE),
		text("TABLE_TYPE", NAME_SIZE),
		guid("TABLE_GUID"),
		text("DESCRIPTION", TEXT_SIZE),
		integer("TABLE_PROPID", 4),
		date("DATE_CREATED"),
		date("DATE_MODIFIED"),
	};

	/** sp_foreign_keys_rowset and its variants; the names follow the row comments of SqlServerSchemaRowsets. */
	public static Column3[] FOREIGN_KEYS_SCHEMA =
	{
		text("PKTABLE_CAT", NAME_SIZE),
		text("PKTABLE_SCHEM", NAME_SIZE),
		text("PKTABLE_NAME", NAME_SIZE),
		text("PKCOLUMN_NAME", NAME_SIZE),
		guid("PKCOLUMN_COLUMN_ID"),
		integer("PKCOLUMN_TYPE_ID", 4),
		text("FKTABLE_CAT", NAME_SIZE),
		text("FKTABLE_SCHEM", NAME_SIZE),
		text("FKTABLE_NAME", NAME_SIZE),
		text("FKCOLUMN_NAME", NAME_SIZE),
		guid("FKCOLUMN_COLUMN_ID"),
		integer("FKCOLUMN_TYPE_ID", 4),
		integer("KEY_SEQUENCE", 4),
		text("UPDATE_REFERENTIAL_ACTION", NAME_SIZE),
		text("DELETE_REFERENTIAL_ACTION", NAME_SIZE),
		text("PK_NAME", NAME_SIZE),
		text("FK_NAME", NAME_SIZE),
		integer("DEFERRABILITY", 2),
	};

	/** sp_tables_info_90_rowset and its _64 form (the OLE DB TABLES_INFO rowset). */
	public static Column3[] TABLE_LIST_SCHEMA =
	{
		text("TABLE_CATALOG", NAME_SIZE),
		text("TABLE_SCHEMA", NAME_SIZE),
		text("TABLE_NAME", NAME_SIZE),
		text("TABLE_TYPE", NAME_SIZE),
		guid("TABLE_GUID"),
		bit("BOOKMARKS"),
		integer("BOOKMARK_TYPE", 4),
		integer("BOOKMARK_DATATYPE", 2),
		integer("BOOKMARK_MAXIMUM_LENGTH", 4),
		integer("BOOKMARK_INFORMATION", 4),
		integer("TABLE_VERSION", 8),
		integer("CARDINALITY", 8),
		text("DESCRIPTION", TEXT_SIZE),
		integer("TABLE_PROPID", 4),
		integer("TABLE_FLAGS", 4),
	};

	/** sp_table_statistics2_rowset (the OLE DB TABLE_STATISTICS rowset), answered with no rows. */
	public static Column3[] DUMMY_SCHEMA =
	{
		text("TABLE_CATALOG", NAME_SIZE),
		text("TABLE_SCHEMA", NAME_SIZE),
		text("TABLE_NAME", NAME_SIZE),
		text("STATISTICS_CATALOG", NAME_SIZE),
		text("STATISTICS_SCHEMA", NAME_SIZE),
		text("STATISTICS_NAME", NAME_SIZE),
		integer("STATISTICS_TYPE", 2),
		text("COLUMN_NAME", NAME_SIZE),
		guid("COLUMN_GUID"),
		integer("COLUMN_PROPID", 4),
		integer("ORDINAL_POSITION", 4),
		integer("SAMPLE_PCT", 2),
		date("LAST_UPDATE_TIME"),
		integer("NO_OF_RANGES", 4),
		integer("COLUMN_CARDINALITY", 8),
		integer("TUPLE_CARDINALITY", 8),
		integer("TABLE_CARDINALITY", 8),
		integer("AVG_COLUMN_LENGTH", 4),
	};

	/** sp_columns_100_rowset and sp_columns_100_rowset2: 42 columns, as buildColumnRows fills them. */
	public static Column3[] COLUMNS_SCHEMA =
	{
		text("TABLE_CATALOG", NAME_SIZE),
		text("TABLE_SCHEMA", NAME_SIZE),
		text("TABLE_NAME", NAME_SIZE),
		text("COLUMN_NAME", NAME_SIZE),
		guid("COLUMN_GUID"),
		integer("COLUMN_PROPID", 4),
		integer("ORDINAL_POSITION", 4),
		bit("COLUMN_HASDEFAULT"),
		text("COLUMN_DEFAULT", TEXT_SIZE),
		integer("COLUMN_FLAGS", 4),
		bit("IS_NULLABLE"),
		integer("DATA_TYPE", 2),
		guid("TYPE_GUID"),
		integer("CHARACTER_MAXIMUM_LENGTH", 4),
		integer("CHARACTER_OCTET_LENGTH", 4),
		integer("NUMERIC_PRECISION", 2),
		integer("NUMERIC_SCALE", 2),
		integer("DATETIME_PRECISION", 4),
		text("CHARACTER_SET_CATALOG", NAME_SIZE),
		text("CHARACTER_SET_SCHEMA", NAME_SIZE),
		text("CHARACTER_SET_NAME", NAME_SIZE),
		text("COLLATION_CATALOG", NAME_SIZE),
		text("COLLATION_SCHEMA", NAME_SIZE),
		text("COLLATION_NAME", NAME_SIZE),
		text("DOMAIN_CATALOG", NAME_SIZE),
		text("DOMAIN_SCHEMA", NAME_SIZE),
		text("DOMAIN_NAME", NAME_SIZE),
		text("DESCRIPTION", TEXT_SIZE),
		integer("COLUMN_LCID", 4),
		integer("COLUMN_COMPFLAGS", 4),
		integer("COLUMN_SORTID", 4),
		integer("COLUMN_TDSCOLLATION", 8),
		bit("IS_COMPUTED"),
		text("SS_XML_SCHEMACOLLECTION_CATALOGNAME", NAME_SIZE),
		text("SS_XML_SCHEMACOLLECTION_SCHEMANAME", NAME_SIZE),
		text("SS_XML_SCHEMACOLLECTIONNAME", NAME_SIZE),
		text("SS_UDT_CATALOGNAME", NAME_SIZE),
		text("SS_UDT_SCHEMANAME", NAME_SIZE),
		text("SS_UDT_NAME", NAME_SIZE),
		text("SS_UDT_ASSEMBLY_TYPENAME", TEXT_SIZE),
		bit("SS_IS_SPARSE"),
		bit("SS_IS_COLUMN_SET"),
	};

	/** sp_indexes_100_rowset and sp_indexes_100_rowset2 (the OLE DB INDEXES rowset), answered with no rows. */
	public static Column3[] EMPTY_SCHEMA =
	{
		text("TABLE_CATALOG", NAME_SIZE),
		text("TABLE_SCHEMA", NAME_SIZE),
		text("TABLE_NAME", NAME_SIZE),
		text("INDEX_CATALOG", NAME_SIZE),
		text("INDEX_SCHEMA", NAME_SIZE),
		text("INDEX_NAME", NAME_SIZE),
		bit("PRIMARY_KEY"),
		bit("UNIQUE"),
		bit("CLUSTERED"),
		integer("TYPE", 2),
		integer("FILL_FACTOR", 4),
		integer("INITIAL_SIZE", 4),
		integer("NULLS", 4),
		bit("SORT_BOOKMARKS"),
		bit("AUTO_UPDATE"),
		integer("NULL_COLLATION", 4),
		integer("ORDINAL_POSITION", 4),
		text("COLUMN_NAME", NAME_SIZE),
		guid("COLUMN_GUID"),
		integer("COLUMN_PROPID", 4),
		integer("COLLATION", 2),
		integer("CARDINALITY", 8),
		integer("PAGES", 4),
		text("FILTER_CONDITION", TEXT_SIZE),
		bit("INTEGRATED"),
	};

	/** sp_oledb_ro_usrname: the read-only flag ("Y" or "N") and the user name. */
	public static Column3[] SCHEMA_OWNERS_SCHEMA =
	{
		text("READ_ONLY", 2),
		text("USER_NAME", NAME_SIZE),
	};

	/** sp_catalogs_rowset and sp_catalogs_rowset2 (the OLE DB CATALOGS rowset). */
	public static Column3[] TYPE_LIST_SCHEMA =
	{
		text("CATALOG_NAME", NAME_SIZE),
		text("DESCRIPTION", TEXT_SIZE),
	};

	/** sp_check_constbytable_rowset (the OLE DB CHECK_CONSTRAINTS_BY_TABLE rowset), answered with no rows. */
	public static Column3[] EMPTY_RESULT_SCHEMA =
	{
		text("TABLE_CATALOG", NAME_SIZE),
		text("TABLE_SCHEMA", NAME_SIZE),
		text("TABLE_NAME", NAME_SIZE),
		text("CONSTRAINT_CATALOG", NAME_SIZE),
		text("CONSTRAINT_SCHEMA", NAME_SIZE),
		text("CONSTRAINT_NAME", NAME_SIZE),
		text("CHECK_CLAUSE", TEXT_SIZE),
		text("DESCRIPTION", TEXT_SIZE),
	};

	/** sp_provider_types_100_rowset (the OLE DB PROVIDER_TYPES rowset): the 21 slots of ProviderTypeInfo.toVector. */
	public static Column3[] DATA_TYPES_SCHEMA =
	{
		text("TYPE_NAME", NAME_SIZE),
		integer("DATA_TYPE", 2),
		integer("COLUMN_SIZE", 8),
		text("LITERAL_PREFIX", NAME_SIZE),
		text("LITERAL_SUFFIX", NAME_SIZE),
		text("CREATE_PARAMS", NAME_SIZE),
		bit("IS_NULLABLE"),
		bit("CASE_SENSITIVE"),
		integer("SEARCHABLE", 4),
		bit("UNSIGNED_ATTRIBUTE"),
		bit("FIXED_PREC_SCALE"),
		bit("AUTO_UNIQUE_VALUE"),
		text("LOCAL_TYPE_NAME", NAME_SIZE),
		integer("MINIMUM_SCALE", 2),
		integer("MAXIMUM_SCALE", 2),
		guid("GUID"),
		text("TYPELIB", NAME_SIZE),
		text("VERSION", NAME_SIZE),
		bit("IS_LONG"),
		bit("BEST_MATCH"),
		bit("IS_FIXEDLENGTH"),
	};

	/** dbo.sysdatabases: the columns of the SQL Server compatibility view. */
	public static Column3[] DATABASES =
	{
		text("name", NAME_SIZE),
		integer("dbid", 2),
		createColumn("sid", DataType.VARBINARY.typeCode, 85, NO_PRECISION, NO_PRECISION, true, true, false),
		integer("mode", 2),
		integer("status", 4),
		integer("status2", 4),
		date("crdate"),
		date("reserved"),
		integer("category", 4),
		integer("cmptlevel", 1),
		text("filename", 520),
		integer("version", 2),
	};

	/**
	 * The column rows of a select list, each one the definition of the same name, compared without
	 * case; a * stands for every definition. A name with no definition fails with code 16.
	 */
	public static Vector describeColumns(Column3[] definitions, AbstractSelectQuery select) throws ProtocolException
	{
		Vector rows = new Vector();
		for (QualifiedObject item : select.getColumns())
		{
			if (item instanceof WildcardName)
			{
				for (int i = 0; i < definitions.length; i++)
				{
					rows.add(VectorResultSet.toMetadata(definitions[i]));
				}
				continue;
			}
			Column3 found = null;
			for (int i = 0; i < definitions.length && found == null; i++)
			{
				if (definitions[i].name.equalsIgnoreCase(item.getName()))
				{
					found = definitions[i];
				}
			}
			if (found == null)
			{
				throw new ProtocolException(16, Messages2.unknownColumn(item.getName()));
			}
			rows.add(VectorResultSet.toMetadata(found));
		}
		return rows;
	}

	/**
	 * One column description: its name, TDS type code, size in bytes, precision and scale, and the
	 * nullable, read-only and key flags.
	 */
	public static Column3 createColumn(String name, byte tdsType, int size, short precision, short scale, boolean nullable, boolean readOnly, boolean isKey)
	{
		Column3 column = new Column3();
		column.name = name;
		column.type = tdsType;
		column.length = size;
		column.precision = precision;
		column.scale = scale;
		column.nullable = nullable;
		column.readOnly = readOnly;
		column.key = isKey;
		return column;
	}

	/**
	 * The column rows, one VectorResultSet.toMetadata for each column, in order. The columns
	 * already carry the names the select list gives, so the query adds nothing to them.
	 */
	public static Vector createMetadata(Column3[] columns, AbstractSelectQuery query) throws ProtocolException
	{
		Vector rows = new Vector();
		for (int i = 0; i < columns.length; i++)
		{
			rows.add(VectorResultSet.toMetadata(columns[i]));
		}
		return rows;
	}

	private static Column3 text(String name, int size)
	{
		return createColumn(name, DataType.NVARCHAR.typeCode, size, NO_PRECISION, NO_PRECISION, true, true, false);
	}

	private static Column3 integer(String name, int size)
	{
		return createColumn(name, DataType.INTN.typeCode, size, NO_PRECISION, NO_PRECISION, true, true, false);
	}

	private static Column3 bit(String name)
	{
		return createColumn(name, DataType.BITN.typeCode, 1, NO_PRECISION, NO_PRECISION, true, true, false);
	}

	private static Column3 guid(String name)
	{
		return createColumn(name, DataType.GUID.typeCode, 16, NO_PRECISION, NO_PRECISION, true, true, false);
	}

	private static Column3 date(String name)
	{
		return createColumn(name, DataType.DATETIMEN.typeCode, 8, NO_PRECISION, NO_PRECISION, true, true, false);
	}
}
