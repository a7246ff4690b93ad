package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Answers selects from the sys_ tables: their column metadata and rows come from a lazily created
 * metadata engine over the connection.
 */
class SystemTableStatement extends DualTableAdapter
{
	private ConnectionProperties engine;

	@Override
	protected Hashtable<String, ColumnMetaDataList> buildDualTable(String catalog, String schema, String tablename, ArrayList<JoinRef> arrJoinInfo) throws Exception
	{
		Column columns[] = getEngine().getColumns(catalog, schema, tablename);
		Hashtable<String, ColumnMetaDataList> htColumnMetadata = new Hashtable<String, ColumnMetaDataList>();
		// The map has at most one entry, keyed by the lower-cased table name. It is empty when no
		// table name is given.
		if (!StringUtil.isNullOrEmpty(tablename))
			htColumnMetadata.put(tablename.toLowerCase(), new ColumnMetaDataList(columns));
		return htColumnMetadata;
	}

	@Override
	protected ResultCursor runQuery() throws Exception
	{
		Query query = new Query(query2, queryOptions);
		return getEngine().executeQuery(query, parameters, this.fetchSize);
	}

	private ConnectionProperties getEngine()
	{
		// Created on first use and reused for the lifetime of this statement.
		if (engine == null)
			engine = createEngine();
		return engine;
	}

	private ConnectionProperties createEngine()
	{
		ConnectionProperties engine1 = new DelegatingContext(new ExecModel(new SchemaMetadata()));
		engine1.setConnection(connection);
		try
		{
			// Errors from opening the wrapped engine are ignored; it is returned even when open
			// fails.
			engine1.open();
		}
		catch (Exception exception) { }
		engine1.attach(this);
		return engine1;
	}
}
