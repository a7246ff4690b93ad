/*
 * Supplies column layouts for Redis tables to the Resolver base. buildColumns returns the same
 * five-column schema for any table. buildColumnsFromResult picks result columns from the select
 * list of the inherited statement, so that field must be set before it is called.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

// Class: RedisColumnMetadata
// Description: create ColumnInfo2 array based on ParseTree.
class RedisColumnMetadata extends Resolver
{
	public RedisColumnMetadata(RedisClient c)
	{
		super(c);
	}

	//Builds the fixed columns of a Redis table.
	//@param catalog the catalog.
	//@param schema the schema.
	//@param table the table name.
	@Override
	ColumnInfo2[] buildColumns(String catalog, String schema, String table) throws FunctionException
	{
		// Ordinals 0 to 4 match array positions; every column is VARCHAR except ValueScore, which
		// is DOUBLE, and all pass -1 in the length slot.
		ColumnInfo2[] fixedColumns = new ColumnInfo2[5];

		// Only RedisKey and ValueIndex pass true in the sixth boolean slot; the other three pass
		// false there.
		fixedColumns[0] = new ColumnInfo2(0, "RedisKey", catalog, schema, table, table, "RedisKey", "RedisKey", 12 /* Types.VARCHAR */,
							 -1, 0, 0, SchemaMetadata.getTypeName(12), false, false, false, false, false, true, false, "" , "",
							 null);

		fixedColumns[1] = new ColumnInfo2(1, "ValueIndex", catalog, schema, table, table, "ValueIndex", "ValueIndex", 12 /* Types.VARCHAR */,
				-1, 0, 0, SchemaMetadata.getTypeName(12), false, false, false, false, false, true, false, "" , "",
				null);

		fixedColumns[2] = new ColumnInfo2(2, "Value", catalog, schema, table, table, "Value", "Value", 12 /* Types.VARCHAR */,
							 -1, 0, 0, SchemaMetadata.getTypeName(12), false, false, false, false, false, false, false, "" , "",
							null);

		fixedColumns[3] = new ColumnInfo2(3, "RedisType", catalog, schema, table, table, "RedisType", "RedisType", 12 /* Types.VARCHAR */,
				-1, 0, 0, SchemaMetadata.getTypeName(12), false, false, false, false, false, false, false, "" , "",
				null);

		fixedColumns[4] = new ColumnInfo2(4, "ValueScore", catalog, schema, table, table, "ValueScore", "ValueScore", 8 /* Types.DOUBLE */,
				-1, 0, 0, SchemaMetadata.getTypeName(8), false, false, false, false, false, false, false, "" , "",
				null);

		return fixedColumns;
	}

	@Override
	ColumnInfo2[] buildColumnsFromResult(ColumnSet2 columnSet)
			throws FunctionException
	{
		// A statement that is not a select query yields an empty array.
		ColumnInfo2[] index = null;

		List columnList = new ArrayList();

		boolean wildcard = false;

		AbstractStatement tree = statement;

		if (tree instanceof AbstractSelectQuery)
		{
			AbstractSelectQuery select = (AbstractSelectQuery) tree;

			ExpressionList selectItems = select.getSelectList();

			for (int i = 0; i < selectItems.size(); i++)
			{
				// Each select item is cast to ColumnRef3, so any other item type throws
				// ClassCastException.
				ColumnRef3 item = (ColumnRef3) selectItems.get(i);

				// A wildcard replaces the whole list with the column set's own index, dropping
				// items already gathered.
				if (item instanceof WildcardName)
				{
					wildcard = true;
					break;
				}
				else if (item instanceof ColumnRef2)
				{
					String name = item.getName();

					// A name is checked against every column, so several matches add several
					// entries and no match adds none. Each ordinal is the current list size,
					// keeping positions contiguous from 0.
					for (int j = 0; j < columnSet.getColumnCount(); j++)
					{
						if (StringUtil.namesEqual(name, columnSet.getColumnName(j)))
							columnList.add(new ColumnInfo2(columnList.size(), columnSet.getColumn(j)));
					}
				}
				else
				{
					// Items that are neither wildcards nor plain column names take their column
					// info from their own expression info.
					columnList.add(new ColumnInfo2(columnList.size(), item.getInfo().getColumnInfo()));
				}
			}
		}

		if (wildcard)
			index = columnSet.buildIndex();
		else
			index = (ColumnInfo2[]) columnList.toArray(new ColumnInfo2[columnList.size()]);

		return index;
	}
}
