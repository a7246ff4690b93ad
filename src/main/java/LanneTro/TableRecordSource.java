/*
 * Query provider that reads column metadata and runs queries through an engine built on first use
 * and then reused. By default the engine is a MetadataTables wrapped in a DelegatingExecModel and
 * a DelegatingStatement and then opened, with open failures ignored; with false it is a bare
 * MetadataTables that is not opened.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;

class TableRecordSource extends QueryProvider
{
	private Connection3 engine;
	private boolean wrapEngine;

	public TableRecordSource(boolean flag)
	{
		wrapEngine = flag;
	}

	public TableRecordSource()
	{
		this(true);
	}

	@Override
	protected Hashtable<String,ColumnSet2> buildProviderMap(String s, String s1, String s2, ArrayList<Constraint> arraylist)
		throws Exception
	{
		ColumnInfo2 aColumnMetaData[] = getNormalizationOptions().getColumns(s, s1, s2);
		Hashtable hashtable = new Hashtable();
		// The map has one entry, keyed by the lower-cased table name s2, or none when s2 is empty.
		if(!StringUtil.isNullOrEmpty(s2))
			hashtable.put(s2.toLowerCase(), new Column2(aColumnMetaData));
		return hashtable;
	}

	@Override
	protected QueryResult executeStatement()
		throws Exception
	{
		PreparedHandle preparedstatement = new PreparedHandle(query, flags);
		return getNormalizationOptions().executeQuery(preparedstatement, parameters, timeoutSeconds);
	}

	private Connection3 getNormalizationOptions()
	{
		if(engine == null)
			engine = createEngine();
		return engine;
	}

	private Connection3 createEngine()
	{
		Connection3 engine1;
		if(wrapEngine)
		{
			DelegatingExecModel mds = new DelegatingExecModel(new MetadataTables());
			engine1 = new DelegatingStatement(mds);
			engine1.setConnection(connection);
			try
			{
				engine1.open();
			}
			catch(Exception exception) { }
		}
		else
		{
			engine1 = new MetadataTables();
			engine1.setConnection(connection);
		}
		// Either kind of engine is bound to the provider's connection and attached to this
		// provider before it is cached.
		engine1.attach(this);
		return engine1;
	}
}
