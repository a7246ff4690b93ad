/*
 * Builds a table that maps column or parameter names to string values for a SQL command.
 * buildParameters stores the command and resets the counter and result table. For parsed insert,
 * upsert, update, delete or get-deleted statements, it then walks the column list and WHERE
 * condition. For command type 4 and procedure calls, it pairs the supplied parameters with the
 * procedure's input parameters by position. Values come from bound parameters, literals or value
 * lists and are converted by the column's SQL type code. putParam stores them, applying the
 * internal-name and mapped-input rules and merging repeated column-list values into lists.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ParamTableBuilder
{
	/**
	 * Supplies column and procedure metadata, converter settings and configuration properties; set
	 * only by the constructor.
	 */
	private RedisConnection2 metadataProvider;
	/**
	 * Set by each buildParameters call and read by addColumnValue and buildDefaultParams, so those
	 * only work inside a build.
	 */
	private SqlStatement command;
	/**
	 * Suffix for the next mapped name in putParam; reset to 1 at the start of each build.
	 */
	private int paramIndex;
	private Hashtable results = new Hashtable();
	/**
	 * Column metadata keyed by table name, reloaded at the start of a build; if loading fails, the
	 * previous contents remain.
	 */
	private Hashtable<String,ColumnSet2> columnMetadata = new Hashtable<String,ColumnSet2>();




	public ParamTableBuilder(RedisConnection2 metadataProvider)
	{
		this.metadataProvider = metadataProvider;
	}

	public Hashtable buildParameters(SqlStatement command, int commandType, ParameterList params)
			throws Exception
	{
		this.command = command;
		paramIndex = 1;
		results = new Hashtable();

		// Statement kinds: 1 insert/upsert, 2 update, 3 delete, 4 get deleted.
		int statementType = 0;
		// The commandType argument 4 is separate from statementType 4 below; it and procedure
		// calls skip statement parsing and go to buildDefaultParams.
		if (commandType != 4 && !this.command.isProcedureCall())
		{
			if (this.command.getParsed() != null)
			{
				try
				{
					// A failure is ignored; when no entry matches, addColumnValue falls back to
					// its default column info.
					this.columnMetadata = metadataProvider.getColumnMetadata(this.command.getParsed());
				}
				catch (Exception _ex)
				{
				}
			}

			// Unparsed statements are rejected after the metadata attempt and before any
			// parameters are collected.
			if (this.command.getType() == CommandType.UNPARSED)
				throw Messages2.create("ConnectionException", "Invalid statement for the command type specified.", new Object[0]);

			// Any other statement kind leaves statementType at 0, so collectStatementParams skips
			// the column list and only walks the condition.
			if (this.command.getType() == CommandType.UPDATE)
				statementType = 2;
			else if (this.command.getType() == CommandType.INSERT || this.command.getType() == CommandType.UPSERT)
				statementType = 1;
			else if (this.command.getType() == CommandType.DELETE)
				statementType = 3;
			else if (this.command.getType() == CommandType.GETDELETED)
				statementType = 4;

			if (this.command.getParsed() != null)
				collectStatementParams(results, this.command.getParsed(), params, statementType);
		}
		else
		{
			results = buildDefaultParams(params);
		}
		return results;
	}

	private void collectStatementParams(Hashtable hashtable, AbstractStatement statement, ParameterList params, int statementType) throws Exception
	{
		boolean insertFromSelect = (statement instanceof InsertStatement2) && (((InsertStatement2) statement).getSelect() != null);
		boolean updateFromSelect = (statement instanceof UpdateStatement) && (((UpdateStatement) statement).getSelectSource() != null);
		boolean deleteExists = (statement instanceof DeleteStatement) && (((DeleteStatement) statement).getExistsClause() != null);

		// The return also skips the WHERE condition, so these statements yield an empty table.
		if ((insertFromSelect) || (updateFromSelect) || (deleteExists))
        {
            // Statements fed by a subquery contribute no parameters here.
            return;
        } else if ((statement.getColumns() != null) && (statementType != 0))
        {
            ColumnSet2 columns = null;

            for (QualifiedObject item : statement.getColumns())
            {
                // For updates, unless FlexibleSchema is on, each listed column must exist and be
                // writable; the table's column set is fetched once, for the first column.
                if ((statementType == 2) && (!ClassCache.current.getBoolean(ConfigKey.FlexibleSchema, false)))
                {
                    if (columns == null)
                    {
                        SqlIdentifier table = statement.getTable();
                        columns = metadataProvider.getColumnsFiltered(table
                                .getCatalog(), table.getSchema(), table.getTable(), false, true);
                    }

                    validateColumn(metadataProvider, item, columns);
                }

                // Listed columns take their value from getParent() and are stored with multi set,
                // which lets putParam merge repeats into a list.
                if ((item instanceof ColumnRef2))
                {
                    addColumnValue(hashtable, (ColumnRef2)item, null, params, true);
                }
            }
        }

		// The condition is walked for every statement kind, including those with statementType 0.
		if (statement.getCondition() != null)
		{
			collectExpressionParams(hashtable, statement.getCondition(), params);
		}
	}

	private void collectExpressionParams(Hashtable hashtable, AbstractValue expression, ParameterList params)
			throws Exception
	{
		if (expression instanceof NegatedExpression)
		{
			collectExpressionParams(hashtable, ((NegatedExpression) expression).getOperand(), params);
		}
		else if ((expression instanceof BinaryExpression2))
		{
			// Only comparisons with a column on the left contribute, with the right operand as the
			// value and multi off, so a later match for the same key overwrites. WHERE a = 1 AND
			// NOT b = ? yields entries for a and b; other expression kinds add nothing.
			boolean lvalueIsColumn = ((BinaryExpression2) expression).getLeftOperand() instanceof ColumnRef2;
			if (lvalueIsColumn)
			{
				addColumnValue(hashtable, (ColumnRef2) ((BinaryExpression2) expression).getLeftOperand(), ((BinaryExpression2) expression).getRightOperand(), params, false);
			}
		}
		else if ((expression instanceof LogicalExpression2))
		{
			collectExpressionParams(hashtable, ((LogicalExpression2) expression).getLeft(), params);
			collectExpressionParams(hashtable, ((LogicalExpression2) expression).getRight(), params);
		}
	}

	private void addColumnValue(Hashtable hashtable, ColumnRef2 column, AbstractValue value, ParameterList params, boolean isInsert)
			throws Exception
	{
		// The lower-cased statement table is the metadata key when the column has no table
		// qualifier.
		String tabName = this.command.getParsed().getTableName().toLowerCase();
		String colName = column.getName();

		if (value == null)
		{
			// With no explicit value, the column's parent node supplies it, as for column lists.
			value = column.getParent();
		}

		String key = colName;
		// With UseInternalName, the key becomes the matching column's internalcolumnname property,
		// or stays colName when that is missing or empty.
		if (ClassCache.current.isEnabled(ConfigKey.UseInternalName))
		{
			ColumnSet2 columns = metadataProvider.getColumnsFiltered(null, null, tabName, false, true);
			String internalName = toInternalColumnName(colName);
			if (columns.hasColumn(internalName))
			{
				key = columns.getProperty(internalName, ("internalcolumnname"));
			}
			if ((key == null) || (key.length() <= 0))
			{
				key = colName;
			}
		}

		TypeConverter writerOptions = this.metadataProvider.getWriterSettings();
		TypeConverter readerOptions = this.metadataProvider.getReaderSettings();
		Object paramValue = null;

		ColumnSet2 tableColumns = null;
		if (column.getTable() != null)
			tableColumns = this.columnMetadata.get(column.getTable().getName());
		else
		{
			tableColumns = this.columnMetadata.get(tabName);
		}

		// Default column info when the metadata has no entry: type code 12 and size 2000.
		ColumnInfo2 columnInfo = new ColumnInfo2(column.getName(), 12, 2000);

		if ((tableColumns != null) && (tableColumns.hasColumn(column.getName())))
		{
			columnInfo = tableColumns.getColumnInfo(column.getName());
		}
		// Parameters are tested first and cast to ResourceBinding, so the later ResourceBinding
		// branch only sees bindings that are not parameters.
		if (MetadataBinder.isParameter(value))
		{
			ParamValue param = lookupParam(params, ((ResourceBinding) value).getPrefix());

			// A missing parameter, a null value, or an existing entry under colName adds nothing.
			if ((param != null) && (param.getValue() != null) && (!hashtable.containsKey(colName)))
			{
				Object val = param.getValue();
				String convertedString = null;
				if ((val instanceof String))
				{
					// Only string values for codes 3, 8, 6, 93 and 91 are parsed by readerOptions
					// and re-formatted by writerOptions; other strings pass unchanged, and
					// non-strings are formatted directly.
					if ((3 == columnInfo.getSqlType()) || (8 == columnInfo.getSqlType()) || (6 == columnInfo.getSqlType()) || (93 == columnInfo.getSqlType()) || (91 == columnInfo.getSqlType()))
					{
						convertedString = (String) val;
						convertedString = writerOptions.format(readerOptions.convert(convertedString, columnInfo.getSqlType(), columnInfo.getColumnSize()));
					}
					else
					{
						convertedString = (String) val;
					}
				}
				else
				{
					convertedString = writerOptions.format(param.getValue());
				}
				putParam(hashtable, key, convertedString, isInsert);
			}
		}
		else if ((value instanceof ValueListExpression))
		{
			// Builds a parenthesised, comma-separated list. String and datetime items are quoted
			// with inner quotes doubled, so items it's and 5 give ('it''s',5).
			StringBuilder builder = new StringBuilder();
			for (AbstractValue listValue : ((ValueListExpression) value).getItems())
			{
				if (builder.length() > 0)
				{
					builder.append(",");
				}
				DataType2 jsonDataType = DataType2.UNKNOWN;
				String strValue = "";

				if (MetadataBinder.isParameter(listValue))
				{
					ParamValue param = lookupParam(params, ((ResourceBinding) listValue).getPrefix());

					if ((param != null) && (param.getValue() != null) && (!hashtable.containsKey(colName)))
					{
						// A parameter item takes its type from the column's SQL type code, so
						// quoting follows the column rather than the value.
						jsonDataType = TypeResolver.toDataType((columnInfo.getSqlType()));
						Object val = param.getValue();
						if ((val instanceof String))
						{
							if ((3 == columnInfo.getSqlType()) || (8 == columnInfo.getSqlType()) || (6 == columnInfo.getSqlType()) || (93 == columnInfo.getSqlType()) || (91 == columnInfo.getSqlType()))
							{
								strValue = (String) val;
								strValue = writerOptions.format(readerOptions.convert(strValue, columnInfo.getSqlType(), columnInfo.getColumnSize()));
							}
							else
							{
								strValue = (String) val;
							}
						}
						else
						{
							strValue = writerOptions.format(val);
						}
					}
				}
				else
				{
					// Literal items carry their own type; numbers are converted to the column's
					// type with the default converter before formatting.
					ColumnValue jsonValue = listValue.getType();
					jsonDataType = jsonValue.getType();
					strValue = jsonValue.getString("");
					if (DataType2.NUMBER == jsonDataType)
					{
						strValue = writerOptions.format(TypeConverter.defaultInstance.convert(strValue, columnInfo.getSqlType(), columnInfo.getColumnSize()));
					}
				}

				if ((jsonDataType == DataType2.STRING) || (jsonDataType == DataType2.DATETIME))
				{
					builder.append("'").append(strValue.replace("'", "''")).append("'");
				}
				else
				{
					builder.append(strValue);
				}
			}

			putParam(hashtable, key, "(" + builder.toString() + ")", isInsert);
		}
		else if ((value instanceof ResourceBinding))
		{
			ColumnValue jsonValue = value == null ? null : value.getType();
			// NULL-typed literals add no entry.
			if ((jsonValue != null) && (jsonValue.getType() != DataType2.NULL))
			{
				String strValue = null;

				// Codes 3, 8 and 6 convert numbers with the default converter and other values
				// with readerOptions. Codes 93 and 91 use readerOptions for any value, and any
				// other code stores the raw string.
				if ((3 == columnInfo.getSqlType()) || (8 == columnInfo.getSqlType()) || (6 == columnInfo.getSqlType()))
				{
					if (jsonValue.getType() == DataType2.NUMBER)
					{
						strValue = writerOptions.format(TypeConverter.defaultInstance.convert(jsonValue.getString(null), columnInfo.getSqlType(), columnInfo.getColumnSize()));
					}
					else
					{
						strValue = writerOptions.format(readerOptions.convert(jsonValue.getString(null), columnInfo.getSqlType(), columnInfo.getColumnSize()));
					}
				}
				else if ((93 == columnInfo.getSqlType()) || (91 == columnInfo.getSqlType()))
				{
					strValue = writerOptions.format(readerOptions.convert(jsonValue.getString(null), columnInfo.getSqlType(), columnInfo.getColumnSize()));
				}
				else
				{
					strValue = jsonValue.getString(null);

				}
				putParam(hashtable, key, strValue, isInsert);
			}
		}
	}

	private static void validateColumn(RedisConnection2 metadataProvider, QualifiedObject qo, ColumnSet2 columns)
			throws Exception
	{
		// Existence is checked before the read-only rule, so an unknown column reports
		// ColumnDoesNotExistException.
		if (!columns.hasColumn(qo.getName()))
		{
			throw Messages2.create("ColumnDoesNotExistException", "The column [{0}] does not exist", new Object[]{qo.getName()});
		}
		// Unless allowreadonlycolumnsinupdate is set, read-only columns are refused.
		if ((!metadataProvider.getBooleanProperty("allowreadonlycolumnsinupdate", false)) && (columns.isReadOnly(qo.getName())))
		{
			throw Messages2.create("ReadOnlyException", "Column [{0}] could not be updated. This column is read-only.", new Object[]{qo.getName()});
		}
	}

	private static ParamValue lookupParam(ParameterList params, String prefixOrIndex)
	{
		return TypeResolver.findParam(params, prefixOrIndex);
	}

	private static String toInternalColumnName(String originalName)
	{
		// Cuts at the first '#': "price#usd" becomes "price", or, when isInvalidName rejects that
		// prefix, the whole name with '#' replaced by '_' through StringUtil.replace.
		if (originalName.contains("#"))
		{
			String name = originalName.substring(0, originalName.indexOf('#'));
			if (StringUtil.isInvalidName(name))
			{
				name = StringUtil.replace(originalName, "#", "_");
			}
			return name;
		}

		return originalName;
	}

	private Hashtable buildDefaultParams(ParameterList params)
	{
		Hashtable hashtable = new Hashtable();
		TypeConverter formatter = metadataProvider.getWriterSettings();
		TypeConverter readerOptions = metadataProvider.getReaderSettings();
		// Stored-procedure commands name the procedure in their SQL text; other commands use the
		// parsed statement's table.
		SqlIdentifier procedure = this.command.getType() == CommandType.SP ? new SqlIdentifier(this.command.getSql()) : this.command.getParsed().getTable();

		ProcedureParamInfo[] procParams = new ProcedureParamInfo[0];
		ArrayList inputParams = new ArrayList();

		try
		{
			// A metadata failure leaves the array empty, so every parameter uses the defaults
			// below.
			procParams = this.metadataProvider.getProcedureParameters(procedure.getCatalog(), procedure.getSchema(), procedure.getTable());
		}
		catch (Exception _ex)
		{
		}

		for (ProcedureParamInfo param : procParams)
		{
			// Only directions 1 and 2 are kept, in order, so the n-th supplied parameter pairs
			// with the n-th such procedure parameter.
			if ((1 == param.getDirection()) || (2 == param.getDirection()))
			{
				inputParams.add(param);
			}
		}
		int count = 0;
		for (; (params != null) && (count < params.size()); count++)
		{
			ParamValue param = params.get(count);
			int type = 12;
			// Type 12 and size 255 apply to parameters beyond the procedure's input list.
			int profSize = 255;

			if (count < inputParams.size())
			{
				type = ((ProcedureParamInfo) inputParams.get(count)).getSqlType();
				profSize = ((ProcedureParamInfo) inputParams.get(count)).getSize();
			}
			// Parameters without a name or value add nothing but still take up a position.
			if ((param.getName() != null) && (param.getValue() != null))
			{
				String convertedString = null;
				Object val = param.getValue();

				convertedString = val.toString();
				if ((val instanceof String))
				{
					// Here codes 3, 8, 6 and 93 are converted; if conversion fails, the raw string
					// is kept.
					if ((3 == type) || (8 == type) || (6 == type) || (93 == type))
					{
						try
						{
							convertedString = (String) val;
							convertedString = formatter.format(readerOptions.convert(convertedString, type, profSize));
						}
						catch (Exception _ex)
						{
						}
					}
					else
					{
						convertedString = (String) val;
					}
				}
				else
				{
					convertedString = formatter.format(param.getValue());
				}
				// Entries are keyed by the parameter name as given, without putParam's renaming or
				// list merging.
				hashtable.put(param.getName(), convertedString);
			}
		}

		return hashtable;
	}

	private void putParam(Hashtable hashtable, String key, String value, boolean multi)
	{
		// FlexibleSchema keeps the key as given; otherwise the '#' rule of toInternalColumnName
		// applies.
		String internalName = ClassCache.current.isEnabled(ConfigKey.FlexibleSchema) ? key : toInternalColumnName(key);
		if (ClassCache.current.isEnabled(ConfigKey.UseMappedInput))
		{
			// With paramIndex 1 and key City, this stores map:mappedname1=City and then the value
			// under mappedname1, and the next call uses 2. Each key is unique within a build, so
			// no list merging happens.
			hashtable.put("map:" + ("mappedname") + this.paramIndex, internalName);
			internalName = "mappedname" + this.paramIndex++;
		}
		// With multi set, a repeated key becomes a list: values a then b give [a, b], and a third
		// value is appended. Without multi, the new value overwrites.
		if ((hashtable.containsKey(internalName)) && multi)
		{
			Object val = hashtable.get(internalName);
			if ((val instanceof List))
			{
				((List) val).add(value);
			}
			else
			{
				String valStr = (String) val;
				hashtable.remove(internalName);

				List newList = new ArrayList();
				newList.add(valStr);
				newList.add(value);
				hashtable.put(internalName, newList);
			}
		}
		else
		{
			hashtable.put(internalName, value);
		}
	}
}
