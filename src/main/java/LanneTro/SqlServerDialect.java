/*
 * Converts ALTER TABLE column actions to and from SQL Server syntax. parseAlterAction reads ADD,
 * ALTER COLUMN and DROP COLUMN into operation objects, each holding one ColumnSpec, and
 * formatAction turns those operations back into text. formatColumn and formatPrimaryKey render
 * column definitions and the primary-key clause, with names quoted for DbConnection.SQL_SERVER.
 * Any other action or keyword is handed to CommandFactoryBase.
 */
package LanneTro;

public class SqlServerDialect extends CommandFactoryBase {

	private static final DbConnection DEFAULT_TYPE = DbConnection.SQL_SERVER;

	@Override
	public String formatAction(BaseOperation action) throws Exception {
		// The instanceof check holds for any non-null action, so only a null action skips straight
		// to the base class.
		if (action instanceof BaseOperation) {
			BaseOperation command = action;
			ExpressionList columns = command.getColumns();
			if(command.getOperation() == AlterTableOperation.ADD_COLUMN) {
				// Each supported operation needs exactly one column; zero or several columns raise
				// a FunctionException naming this dialect.
				if(columns.size() != 1) {
					throw new FunctionException("SqlServerDialect", "Add column action must have one column definition.");
				}
				StringBuffer result = new StringBuffer();
				result.append(" ADD ");
				// ADD reuses formatColumn, so the output carries the quoted name, the type and any
				// NOT NULL or UNIQUE.
				result.append(formatColumn((ColumnSpec) columns.get(0)));
				return result.toString();
			} else if (command.getOperation() == AlterTableOperation.ALTER_COLUMN) {
				if(columns.size() != 1) {
					throw new FunctionException("SqlServerDialect", "Alter column action must have one column definition.");
				}
				StringBuffer result = new StringBuffer();
				result.append(" ALTER COLUMN");
				ColumnSpec col = (ColumnSpec) columns.get(0);
				// ALTER COLUMN escapes and quotes the name and appends only the type, so
				// nullability and uniqueness are not written.
				result.append(" ").append(DEFAULT_TYPE.quote(StringWrapper.escape(col.name, DEFAULT_TYPE)));
				result.append(" ").append(DialectUtilities.formatType(col.typeName, col.size, col.scale));
				return result.toString();
			} else if(command.getOperation() == AlterTableOperation.DROP_COLUMN) {
				if(columns.size() != 1) {
					throw new FunctionException("SqlServerDialect", "Drop column action must have one column definition.");
				}
				StringBuffer result = new StringBuffer();
				result.append(" DROP COLUMN");
				ColumnSpec col = (ColumnSpec) columns.get(0);
				// DROP COLUMN writes only the escaped, quoted name.
				result.append(" ").append(DEFAULT_TYPE.quote(StringWrapper.escape(col.name, DEFAULT_TYPE)));
				return result.toString();
			}
		}
		return super.formatAction(action);
	}

	@Override
	public BaseOperation parseAlterAction(KeyedHasher parser) throws Exception
    {
		SqlToken tok = parser.peek();
		// The token is only peeked at this point and is consumed once a branch matches, so the
		// base parser still sees it for other keywords.
		if(tok.equals("ADD")) {
			parser.next();
			ExpressionList actions = new ExpressionList();
			// ADD takes a single column definition directly, with no COLUMN keyword expected.
			actions.add(parseColumn(parser));
			return new StatementHelper(actions, false, false);
		} else if(tok.equals("ALTER")) {
			ExpressionList actions = new ExpressionList();
			parser.next();
			// After ALTER, the COLUMN keyword is required, followed by the column name and its
			// data type.
			parser.expect("COLUMN");
			SqlToken colName = parser.next();
			ColumnSpec col = new ColumnSpec();
			col.name = DialectUtilities.resolveName(colName, this);
			FunctionCall ref = DialectUtilities.parseDataType(parser, null);
			// For a type written as DECIMAL(10,2), size becomes 10 and scale 2; with no arguments,
			// both keep ColumnSpec's defaults.
			col.typeName = ref.getName();
			// The first type argument becomes the length and the second, when present, the scale.
			if(ref.getArguments().length >= 1) {
				col.size = ref.getArguments()[0];
			}

			if(ref.getArguments().length >= 2) {
				col.scale = ref.getArguments()[1];
			}
			actions.add(col);
			return new AlterColumnAction(actions);
		} else if(tok.equals("DROP")) {
			ExpressionList actions = new ExpressionList();
			parser.next();
			parser.expect("COLUMN");
			SqlToken colName = parser.next();
			ColumnSpec col = new ColumnSpec();
			// DROP keeps only the name; no data type is parsed.
			col.name = DialectUtilities.resolveName(colName, this);
			actions.add(col);
			return new DropColumnOperation(actions, false);
		}
		return super.parseAlterAction(parser);
    }

	@Override
	public String formatColumn(ColumnSpec column) throws Exception
     {
		 StringBuilder ret = new StringBuilder();
		 ret.append(DialectUtilities.quote(column.name, DEFAULT_TYPE));
		 ret.append(" ").append(DialectUtilities.formatType(column.typeName, column.size, column.scale));
		 if(!column.nullable) {
			 ret.append(" NOT NULL");
		 }
		 if(column.unique) {
			 ret.append(" UNIQUE");
		 }
		 return ret.toString();
     }

	@Override
	public ColumnSpec parseColumn(KeyedHasher parser) throws Exception {
		return DialectUtilities.parseColumn(parser, null, this);
	}

	@Override
	public String formatPrimaryKey(ExpressionList<ColumnSpec> columns) throws Exception
    {
    	StringBuilder b = new StringBuilder();
    	// Columns with primaryKey set are joined in list order with ", ", so Id and Code give
    	// PRIMARY KEY(Id, Code), each name quoted.
    	for(Object obj : columns) {
    		ColumnSpec column = (ColumnSpec)obj;
    		if(column.primaryKey) {
    			if(b.length() > 0) {
    				b.append(", ");
    			}
    			b.append(DialectUtilities.quote(column.name, DEFAULT_TYPE));
    		}
    	}
    	if(b.length() > 0) {
    		b.insert(0, "PRIMARY KEY(");
    		b.append(")");
    		return b.toString();
    	}
        // When no column is marked, the base class decides the clause.
        return super.formatPrimaryKey(columns);
    }

}
