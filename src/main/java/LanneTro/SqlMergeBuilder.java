/*
 * Groups a ModList's changes into consecutive runs of the same kind on the same table, and renders
 * each run as one bulk statement that reads from "<table>#Temp". group walks the mods in order and
 * opens a new builder whenever the current one does not match. absorb records the mode, the table,
 * each mod's statement text and parameters, and the distinct normalized WHERE and SET column names
 * that toSql later lists.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class SqlMergeBuilder
{
	private static int MODE_INSERT = 1;
	private static int MODE_UPDATE = 2;
	private static int MODE_UPSERT = 3;
	private static int MODE_DELETE = 4;

	public String table = "";
	public List<String> texts = new ArrayList<String>();
	public List<List<NameValuePair>> paramLists = new ArrayList<List<NameValuePair>>();
	public List<String> beforeColumns = new ArrayList<String>();
	public List<String> afterColumns = new ArrayList<String>();
	/**
	 * 0 marks a builder that has absorbed nothing; after absorbing, it holds one of the MODE_
	 * constants.
	 */
	private int mode = 0;

	public String toSql()
	{
		StringBuilder b = new StringBuilder();

		// A delete has no SET columns, so it lists the WHERE columns. Table T with WHERE column id
		// gives "DELETE FROM T WHERE EXISTS (SELECT [id] FROM T#Temp)".
		List<String> columns = (afterColumns.size() == 0) ? beforeColumns : afterColumns;

		StringBuilder sb = new StringBuilder();
		for (String s: columns)
		{
			if (sb.length() > 0) sb.append(",");
			sb.append("[").append(StatementBuilder.unquote(s)).append("]");
		}

		if (mode == MODE_DELETE)
		{
			b.append("DELETE FROM ").append(table).append(" WHERE EXISTS (SELECT ");
			b.append(sb.toString()).append(" FROM ").append(table).append("#Temp)");
			return b.toString();
		}

		if (mode == MODE_INSERT || mode == MODE_UPSERT)
		{
			b.append((mode == MODE_UPSERT) ? "UPSERT" : "INSERT").append(" INTO ").append(table).append(" (").append(sb.toString()).append(" ) SELECT ");
			b.append(sb.toString()).append(" FROM ").append(table).append("#Temp");
		}
		else
		{
			b.append("UPDATE ");
			b.append(table).append(" (").append(sb.toString()).append(" ) SELECT ");
			b.append(sb.toString()).append(" FROM ").append(table).append("#Temp");
		}
		return b.toString();
	}

	public static List<SqlMergeBuilder> group(ModList modList) throws Exception
	{
		List<SqlMergeBuilder> groups = new ArrayList<SqlMergeBuilder>();

		SqlMergeBuilder builder = null;
		for (int i = 0; i < modList.size(); i++)
		{
			StatementBuilder mod = modList.getMod(i);
			// For the first mod, a throwaway builder only checks that the mod has SET or WHERE
			// values, because an empty builder matches any mode. For example, insert T, insert T,
			// update T, insert T form three groups.
			if (builder == null ? new SqlMergeBuilder().matches(mod) : !builder.matches(mod))
			{
				builder = new SqlMergeBuilder();
				groups.add(builder);
			}
			builder.absorb(mod);
		}

		return groups;
	}

	private boolean matches(StatementBuilder mod) throws Exception
	{
		if (mod.setParams.size() == 0 && mod.whereParams.size() == 0)
		{
			throw new Exception("Unable to execute the command. Either 'after' or 'before' element must be presented.");
		}

		int modeOfMod = this.modeOf(mod);
		if (this.mode != 0 && this.mode != modeOfMod)
		{
			return false;
		}

		// Table names are compared only when the modes agree, since differing modes have already
		// returned false.
		if (this.mode == modeOfMod && !StringUtil.equalsNullSafe(this.table, mod.tableName))
		{
			return false;
		}

		return true;
	}

	private void absorb(StatementBuilder mod) throws Exception
	{
		this.mode = this.modeOf(mod);
		this.table = mod.tableName;

		for (int i = 0; i < mod.whereParams.size(); i++)
		{
			// Names are normalized and then kept once each, in first-seen order.
			String col = StringUtil.normalizeName(mod.whereParams.get(i).name);
			if (!this.beforeColumns.contains(col))
			{
				this.beforeColumns.add(col);
			}
		}

		for (int i = 0; i < mod.setParams.size(); i++)
		{
			String col = StringUtil.normalizeName(mod.setParams.get(i).name);
			if (!this.afterColumns.contains(col))
			{
				this.afterColumns.add(col);
			}
		}

		// texts and paramLists gain one entry per mod, so their indexes line up.
		this.texts.add(mod.buildStatement(true));
		this.paramLists.add(mod.sqlParams);
	}

	private int modeOf(StatementBuilder mod)
	{
		// The checks run in this order. So a mod with no SET values is a delete even when flagged
		// upsert, and one with SET values but no WHERE values is an insert.
		if (mod.setParams.size() == 0)
		{
			return MODE_DELETE;
		}
		if (mod.upsert)
		{
			return MODE_UPSERT;
		}
		if (mod.whereParams.size() == 0)
		{
			return MODE_INSERT;
		}
		return MODE_UPDATE;
	}

}
