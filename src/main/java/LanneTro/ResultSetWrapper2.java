/*
 * Holds a table identifier, a connection and two QueryResult handles for one statement. Rows come
 * only from the pending result, and only when it is a CacheInitResult; the other result is held so
 * it can be closed. close releases both and ignores failures.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

public class ResultSetWrapper2 {

	private QueryResult pendingCommand;
	private QueryResult command;
	private RedisConnection2 config;
	private SqlStatement context;
	private SqlIdentifier table;

	public ResultSetWrapper2(RedisConnection2 config, SqlIdentifier table, SqlStatement context) {
	this.config = config;
	this.table = table;
	this.context  =context;
	}

	public String getSchema() {
	
		return  table == null ? null: table.getSchema();
	}

	public String getName() {
		return table == null? null: table.getTable();
	}

	/**
	 * Returns the identifier's column part.
	 */
	public String getCatalog() {
		return table == null ? null : table.getColumn();
	}

	public SqlIdentifier getTable(){
		return table;
	}

	public SqlIdentifier getLocation() { return getTable(); }

	public String getTableName() { return getName(); }

	public void setPendingCommand(QueryResult value) {
		pendingCommand = value;
	}

	public void setCommand(QueryResult value) {
		this.command = value;
	}

	/**
	 * Returns null when no pending result is set or it is of another type.
	 */
	public List<MetadataRow> getRecords() {

		if (pendingCommand instanceof CacheInitResult) {
			CacheInitResult c = (CacheInitResult) pendingCommand;
			return c.getItems();
		}
		else
			return null;
	}

	// Raw lists: the callers read the rows as SettingsStore2.
	public List getAllRows() { return getRecords(); }

	/**
	 * Returns the full row list unchanged for a non-empty id, or a new empty list when id is empty
	 * or there are no rows. At Verbosity 5 or above with a log file set, the last row's properties
	 * are logged as name : value pairs joined by ' ; '; a FunctionException while reading them is
	 * dropped so the rows are still returned.
	 */
	public List<MetadataRow> filterRecords(String id) {


		List<MetadataRow> items = getRecords();

		if (FunctionUtil.isEmpty(id) || items == null || !(items.size() > 0))
			return new ArrayList<MetadataRow>();

		if (!(id == null || id.equals("") ||  id.equalsIgnoreCase(id))) {
			return new ArrayList<MetadataRow>();
		}
		
		int verb = config.getIntProperty("Verbosity", 1);
		String logFile = config.getLogFile();
		
		if (verb >= 5 && !FunctionUtil.isEmpty(logFile)) {
			
			try {
				String results = "";
				MetadataRow r = items.get(items.size() -1);
				
				String[] values = r.getPropertyNames();
				for (int i = 0; i < values.length; i++) {
					if (results.length() > 0)
						results += " ; ";
					
					results += values[i] + " : " + r.getPropertyIndexed(values[i], 0);
				}
				
				config.log("[LastResults] " + results + "\r\n", 5);
			}
			catch (FunctionException e) {
				
			}
		}
		
		return items;
	}

	public List getRows(String id) { return filterRecords(id); }

	public void closeCommands() {
		if (command != null)
			try {
				command.close();
			} catch (Exception certEx) {
			}
			// Not nested in the first if, so the pending result is closed even when command is
			// null.
			if (pendingCommand != null)
				try {
					pendingCommand.close();
				} catch (Exception certEx) {
				}

	}

	public void close() { closeCommands(); }


	}
