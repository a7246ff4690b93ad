package GardeZa;

import java.util.Vector;

/**
 * Column layouts of the schema rowsets the server answers (tables, columns, foreign keys, provider
 * types ...) in the column order SqlSchemaRowsets fills its rows, and the step that turns a list of
 * ColumnBinding into the column rows a ResultSetMetaAdapter reads.
 */
class ColumnBinder
{
	private static final short NO_PRECISION = 0;

	/** sysname: nvarchar(128), 256 bytes on the wire. */
	private static final int NAME_SIZE = 256;

	/** Free text such as a description: nvarchar(4000). */
	private static final int TEXT_SIZE = 8000;

	/** sp_tables_rowset, sp_tables and sp_tables_rowset2 (the OLE DB TABLES rowset). */
	public static ColumnBinding[] TABLES_SCHEMA =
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

	/** sp_foreign_keys_rowset and its variants; the names follow the row comments of SqlSchemaRowsets. */
	public static ColumnBinding[] FOREIGN_KEYS_SCHEMA =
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
	public static ColumnBinding[] TABLE_LIST_SCHEMA =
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
	public static ColumnBinding[] DUMMY_SCHEMA =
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
	public static ColumnBinding[] COLUMNS_SCHEMA =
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
	public static ColumnBinding[] EMPTY_SCHEMA =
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
	public static ColumnBinding[] SCHEMA_OWNERS_SCHEMA =
	{
		text("READ_ONLY", 2),
		text("USER_NAME", NAME_SIZE),
	};

	/** sp_catalogs_rowset and sp_catalogs_rowset2 (the OLE DB CATALOGS rowset). */
	public static ColumnBinding[] TYPE_LIST_SCHEMA =
	{
		text("CATALOG_NAME", NAME_SIZE),
		text("DESCRIPTION", TEXT_SIZE),
	};

	/** sp_check_constbytable_rowset (the OLE DB CHECK_CONSTRAINTS_BY_TABLE rowset), answered with no rows. */
	public static ColumnBinding[] EMPTY_RESULT_SCHEMA =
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

	/** sp_provider_types_100_rowset (the OLE DB PROVIDER_TYPES rowset): the 21 slots of ByteSink4.toVector. */
	public static ColumnBinding[] DATA_TYPES_SCHEMA =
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
	public static ColumnBinding[] columnDefinitions =
	{
		text("name", NAME_SIZE),
		integer("dbid", 2),
		create("sid", TdsProtocol.TYPE_BIGVARBINARY, 85, NO_PRECISION, NO_PRECISION, true, true, false),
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
	public static Vector describe(ColumnBinding[] definitions, AbstractRowSource select) throws CodecException
	{
		Vector rows = new Vector();
		for (NamedEntity item : select.getFieldList())
		{
			if (item instanceof StarColumn)
			{
				for (int i = 0; i < definitions.length; i++)
				{
					rows.add(ResultSetMetaAdapter.toMetaRow(definitions[i]));
				}
				continue;
			}
			ColumnBinding found = null;
			for (int i = 0; i < definitions.length && found == null; i++)
			{
				if (definitions[i].name.equalsIgnoreCase(item.getPrimaryName()))
				{
					found = definitions[i];
				}
			}
			if (found == null)
			{
				throw new CodecException(16, MessageFormatter2.unsupportedColumn(item.getPrimaryName()));
			}
			rows.add(ResultSetMetaAdapter.toMetaRow(found));
		}
		return rows;
	}

	/**
	 * One column description: its name, TDS type code, size in bytes, precision and scale, and the
	 * nullable, read-only and key flags.
	 */
	public static ColumnBinding create(String name, byte tdsType, int size, short precision, short scale, boolean nullable, boolean readOnly, boolean isKey)
	{
		ColumnBinding binding = new ColumnBinding();
		binding.name = name;
		binding.tdsType = tdsType;
		binding.size = size;
		binding.length = size;
		binding.precision = precision;
		binding.scale = scale;
		binding.nullable = nullable;
		binding.readOnly = readOnly;
		binding.isKey = isKey;
		return binding;
	}

	public static ColumnBinding createBinding(String name, byte tdsType, int size, short precision, short scale, boolean nullable, boolean readOnly, boolean isKey)
	{
		return create(name, tdsType, size, precision, scale, nullable, readOnly, isKey);
	}

	/**
	 * The column rows, one ResultSetMetaAdapter.toMetaRow for each binding, in order. The bindings
	 * already carry the names the select list gives, so the query adds nothing to them.
	 */
	public static Vector bind(ColumnBinding[] columns, SelectQuery query) throws CodecException
	{
		Vector rows = new Vector();
		for (int i = 0; i < columns.length; i++)
		{
			rows.add(ResultSetMetaAdapter.toMetaRow(columns[i]));
		}
		return rows;
	}

	public static Vector bindAll(ColumnBinding[] columns, SelectQuery query) throws CodecException
	{
		return bind(columns, query);
	}

	public static Vector toColumns(ColumnBinding[] columns, SelectQuery query) throws CodecException
	{
		return bind(columns, query);
	}

	private static ColumnBinding text(String name, int size)
	{
		return create(name, TdsProtocol.TYPE_NVARCHAR, size, NO_PRECISION, NO_PRECISION, true, true, false);
	}

	private static ColumnBinding integer(String name, int size)
	{
		return create(name, TdsProtocol.TYPE_INTN, size, NO_PRECISION, NO_PRECISION, true, true, false);
	}

	private static ColumnBinding bit(String name)
	{
		return create(name, TdsProtocol.TYPE_BITN, 1, NO_PRECISION, NO_PRECISION, true, true, false);
	}

	private static ColumnBinding guid(String name)
	{
		return create(name, TdsProtocol.TYPE_GUID, 16, NO_PRECISION, NO_PRECISION, true, true, false);
	}

	private static ColumnBinding date(String name)
	{
		return create(name, TdsProtocol.TYPE_DATETIMEN, 8, NO_PRECISION, NO_PRECISION, true, true, false);
	}
}
