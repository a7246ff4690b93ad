/*
 * Builds Redis read commands for a select over keys: processEntry collects constant values
 * compared with key columns into seenKeys, listKeys resolves the statement's name to a single full
 * key string, and scanInto walks SCAN pages for that key, queues one TYPE lookup per key found,
 * then hands each result to applyValue. applyValue limits output to the collected keys when any
 * were collected. applyTypedValue turns each type code into a GET, hash, LRANGE, SMEMBERS or
 * ZRANGE command appended to the caller's group. When a select query is present, hash reads are
 * narrowed to its selected fields.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import LanneTro.CommandType;

class CachedSelectHandler extends RedisStatementHandler {

	/**
	 * Used as a set, so only the keys matter and every value is an empty string; while it is
	 * empty, no key restriction applies.
	 */
	private Hashtable<String, String> seenKeys;
	private AbstractSelectQuery filter;
	/**
	 * Maximum number of keys scanInto gathers; zero or negative means no limit, which is what the
	 * second constructor leaves it at.
	 */
	private int limit;

	public CachedSelectHandler(RedisClient con, String fromAlias, int limit) {
		super(con, null);
		this.limit = limit;
		seenKeys = new Hashtable<String, String>();
	}

	public CachedSelectHandler(AbstractSelectQuery stmt, RedisClient con, ColumnSet2 metaData) {
		super(con, metaData);
		filter = stmt;
		seenKeys = new Hashtable<String, String>();
	}

	@Override
	protected void applyValue(String key, String type, RedisCommandGroup group) throws FunctionException {
		// With collected keys, any key outside them is dropped; with none, every scanned key is
		// read.
		if ( seenKeys.size() > 0 ) {
			if ( seenKeys.containsKey(key) ) {
				applyTypedValue(typeCodeOf(type), key, group);
			}
		} else {
			applyTypedValue(typeCodeOf(type), key, group);
		}
	}

	@Override
	protected void processEntry(BinaryExpression2 expr) throws FunctionException {
		if ( !(expr.getLeft() instanceof ColumnRef2) )
			return;
		ColumnRef2 column = (ColumnRef2) expr.getLeft();
		String val;
		try {
			// Any conversion failure is rethrown as a FunctionException carrying the cause's
			// message.
			val = expr.getRight().getConstant().getString((String) null);
		} catch ( Exception ex ) {
			throw new FunctionException("", ServiceException.messageOf(ex));
		}

		if ( val == null )
			return;
		if ( KeyUtil.isKeyColumn(column.getName()) ) {
			seenKeys.put(val, "");
		}
	}

	@Override
	protected List<String> listKeys(AbstractStatement clause) throws FunctionException {
		List<String> cols = new ArrayList<String>();
		String fullKey = null;
		// Upper-casing makes the lookup case-insensitive, and defined tables are checked before
		// pattern tables.
		String key = clause.getName().toUpperCase();

		if ( reader.definedTables.containsKey(key) ) {
			fullKey = reader.definedTables.get(key).value;
		} else if ( reader.patternTables.containsKey(key) ) {
			fullKey = reader.patternTables.get(key).value;
		}

		if ( StringUtil.isEmpty(fullKey) )
			throw new FunctionException("CoreException", StringUtil.format("The Key '{0}' does not exist.", new String[] { key }));

		cols.add(fullKey);
		return cols;
	}

	@Override
	protected void scanInto(String key, RedisCommandGroup group) throws FunctionException {
		RedisCommandGroup typeGroup;
		ScanCommand cmd;
		RedisCommandGroup exec;
		ChunkedReceiver container;
		int fetchCount = 0;
		String cursor = "0";

		cmd = new ScanCommand(key, cursor);
		typeGroup = new RedisCommandGroup(session);

		do {
			// reset the scan command and set the current cursor
			cmd.reset();
			cmd.setCursor(cursor);
			exec = new RedisCommandGroup(session);
			exec.add(cmd);
			container = exec.execute();

			// start working on getting the types
			while ( exec.processAll(container) ) {
				typeGroup.append(CommandType.TYPE, new String[] { exec.getKeys(container)[0] });
				// The limit only counts when it is positive; for example, with limit 3 and a first
				// page of 5 keys, TYPE is queued for 3 keys, the loop breaks, and the outer loop
				// then ends.
				if ( ++fetchCount >= limit && limit > 0 ) {
					break;
				}
			}

			// update cursor and get out if we fill in the limit already
			cursor = cmd.getNextCursor();
			// Each page's receiver is closed before the next SCAN, and a returned cursor of "0"
			// ends the walk.
			container.close();
		} while ( (fetchCount < limit || limit <= 0) && !cursor.equals("0") );

		// apply types to gathered keys
		if ( fetchCount > 0 ) {
			// Runs only when some key was found, so an empty group is never executed.
			container = typeGroup.execute();
			while ( typeGroup.processAll(container) ) {
				applyValue(typeGroup.getValue(), typeGroup.getKeys(container)[0], group);
			}
			container.close();
		}
	}

	@Override
	protected void applyTypedValue(int type, String key, RedisCommandGroup group) throws FunctionException {
		// Codes outside 1 to 5 append nothing, so such keys produce no output; the range 0 to -1
		// asks for the whole list or sorted set.
		if ( type == 1 ) {
			group.append(CommandType.GET, new String[] { key });
		} else if ( type == 2 ) {
			// ask only for the selected fields when possible,
			// rather than ask all
			fetchHash(key, group);
		} else if ( type == 3 ) {
			group.append(CommandType.LRANGE, new String[] { key, "0", "-1" });
		} else if ( type == 4 ) {
			group.append(CommandType.SMEMBERS, new String[] { key });
		} else if ( type == 5 ) {
			group.append(CommandType.ZRANGE, new String[] { key, "0", "-1", "WITHSCORES" });
		}
	}

	private void fetchHash(String key, RedisCommandGroup group) throws FunctionException {
		// With no select query, which is the case for the first constructor, the whole hash is
		// read.
		if ( filter == null ) {
			group.append(CommandType.HGETALL, new String[] { key });
			return;
		}
		boolean fetchAll = false;
		List<String> fields = new ArrayList<String>();
		// The key goes first so the array forms HMGET's arguments; for example, selecting a and b
		// gives HMGET key a b, while a wildcard anywhere falls back to HGETALL.
		fields.add(key);

		ExpressionList list = filter.getColumns();
		for ( int i = 0; i < list.size(); i++ ) {
			QualifiedObject item = (QualifiedObject) list.get(i);
			if ( item instanceof WildcardName ) {
				fetchAll = true;
				break;
			} else {
				fields.add(item.getName());
			}
		}

		if ( fetchAll ) {
			group.append(CommandType.HGETALL, new String[] { key });
		} else {
			group.append(CommandType.HMGET, fields.toArray(new String[fields.size()]));
		}
	}

}
