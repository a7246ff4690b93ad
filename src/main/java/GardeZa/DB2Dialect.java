/*
 * Reads and writes the DB2 form of ALTER TABLE column actions and column definitions, on top of
 * the generic SqlTranslator. visitSource peeks at the action keyword and builds a node for ADD,
 * ALTER ... SET DATA TYPE, DROP or RENAME, and hands anything else to the base parser.
 * formatSource turns AlterSpec nodes back into text for the same four actions. visitColumnDef and
 * formatColumnDef are the matching pair for a single column definition. Both directions share the
 * static DB2 identifier quoter and the type-name list.
 */
package GardeZa;

public class DB2Dialect extends SqlTranslator
{
	@Override
	public String formatName(TableRef tableName) throws Exception
	{
		// Only the alias is written, with a leading space, so an unaliased table yields an empty
		// string; the table name itself is never written here.
		StringBuilder strBuilder = new StringBuilder();

		if (tableName.isAliased())
		{
			strBuilder.append(" ");
			strBuilder.append(identifierQuoter.quoteIdentifier(tableName.getAlias()));
		}

		return strBuilder.toString();
	}

	@Override
	public String formatType(Token typeName) throws Exception
	{
		// Quoted tokens keep their exact text and unquoted ones go through
		// StringUtil.normalizeCase; visitColumnDef also relies on this for column names.
		if (typeName.quoted)
			return typeName.text;
		else
			return StringUtil.normalizeCase(typeName.text);
	}

	@Override
	public String formatSource(AbstractHandler source) throws Exception
	{
		// Any other node type, and any AlterSpec whose action is none of the four handled here,
		// falls through to the base formatter at the end.
		if (source instanceof AlterSpec)
		{
			AlterSpec columnOperation = (AlterSpec)source;
			CloneableList columns = columnOperation.getColumns();
			AlterTableOperation operationType = columnOperation.getOption();

			if (operationType == AlterTableOperation.ADD_COLUMN)
			{
				// The add form takes exactly one column. The text from formatColumnDef already
				// begins with a space, which gives, for example, " ADD <name> <type> NOT NULL".
				if (columns.size() != 1)
					throw new ApiException2("DB2Dialect", "Add column action must have one column definition.");

				StringBuffer strBuilder = new StringBuffer();
				strBuilder.append(" ADD");

				strBuilder.append(formatColumnDef((QueryNode)columns.get(0)));
				return strBuilder.toString();
			}
			else
				if (operationType == AlterTableOperation.ALTER_COLUMN)
				{
					if (columns.size() != 1)
						throw new ApiException2("DB2Dialect", "Alter column action must have one column definition.");

					StringBuffer strBuilder = new StringBuffer();

					strBuilder.append(" ALTER");

					QueryNode columnDef = (QueryNode)columns.get(0);
					// Only the name and type are written; the nullable and primary-key flags of
					// the definition are not part of the text " ALTER <name> SET DATA TYPE
					// <type>".
					strBuilder.append(" ").append(identifierQuoter.quoteIdentifier(
						IdentifierQuoter.escape(columnDef.name, identifierQuoter)));
					strBuilder.append(" SET DATA TYPE ").
						append(ColumnSqlHelper.formatTypeCall(columnDef.typeName, columnDef.length, columnDef.scale));

					return strBuilder.toString();
				}
				else
					if (operationType == AlterTableOperation.DROP_COLUMN)
					{
						StringBuffer strBuilder = new StringBuffer();
						strBuilder.append(" DROP");

						if (columns.size() != 1)
							throw new ApiException2("DB2Dialect", 
								"Drop column action must have one column definition.");

						QueryNode columnDef = (QueryNode)columns.get(0);
						strBuilder.append(" ").append(identifierQuoter.quoteIdentifier(
							IdentifierQuoter.escape(columnDef.name, identifierQuoter)));
						return strBuilder.toString();
					}
					else
						if (operationType == AlterTableOperation.RENAME_COLUMN)
						{
							// The cast needs the node to be a RenameColumnOperation, which is what
							// visitSource builds for RENAME; any other AlterSpec carrying this
							// action throws ClassCastException.
							RenameColumnOperation renameOperation = (RenameColumnOperation)columnOperation;
							StringBuffer strBuilder = new StringBuffer();
							strBuilder.append(" RENAME COLUMN");

							strBuilder.append(" ").append(identifierQuoter.quoteIdentifier(IdentifierQuoter.escape(
								renameOperation.getOldColumn().getColumnName(), identifierQuoter)));
							strBuilder.append(" TO ").append(identifierQuoter.quoteIdentifier(IdentifierQuoter.escape(
								renameOperation.getNewColumn().getColumnName(), identifierQuoter)));
							return strBuilder.toString();
						}
		}

		return super.formatSource(source);
	}

	@Override
	public AbstractHandler visitSource(StatefulParser parser) throws Exception
	{
		// peek does not consume the keyword, so each branch calls next to skip it. A keyword that
		// matches no branch is still unread when the base parser takes over.
		Token operation = parser.peek();

		if (operation.equals("ADD"))
		{
			CloneableList columns = new CloneableList();
			parser.next();
			// ADD reuses visitColumnDef, so the new column may carry PRIMARY KEY and NOT NULL just
			// as in a table definition.
			QueryNode columnDef = visitColumnDef(parser);
			columns.add(columnDef);
			return new ColumnClause(columns, false, false);
		}
		else
			if (operation.equals("ALTER"))
			{
				CloneableList columns = new CloneableList();
				parser.next();
				Token columnName = parser.next();
				QueryNode columnDef = new QueryNode();
				columnDef.name = ColumnSqlHelper.resolveName(columnName, this);

				// Only the SET DATA TYPE form returns a node here. The first type argument is
				// stored as length and the second as scale, as in visitColumnDef.
				if (parser.peek().equals("SET"))
				{
					parser.next();

					if (parser.peek().equals("DATA"))
					{
						parser.next();
						parser.expect("TYPE");
						TypeSpec typeInfo = ColumnSqlHelper.parseTypeSpec(
							parser, typeNames);
						columnDef.typeName = typeInfo.getTypeName();
						// The first type argument is kept as length and the second as scale.
						if (typeInfo.getArguments().length >= 1)
							columnDef.length = typeInfo.getArguments()[0];
						if (typeInfo.getArguments().length >= 2)
							columnDef.scale = typeInfo.getArguments()[1];
						columns.add(columnDef);
						return new AlterColumnStatement(columns);
					}
				}
			}
			else
				if (operation.equals("DROP"))
				{
					CloneableList columns = new CloneableList();
					parser.next();
					Token columnName = parser.next();
					QueryNode columnDef = new QueryNode();
					// Only a column name follows DROP, and it is resolved the same way as in
					// ALTER.
					columnDef.name = ColumnSqlHelper.resolveName(columnName, this);
					columns.add(columnDef);
					return new DropColumnFunction(columns, false);
				}
				else
					if (operation.equals("RENAME"))
					{
						parser.next();

						// COLUMN after RENAME is optional, so "RENAME a TO b" and "RENAME COLUMN a
						// TO b" parse alike.
						if (parser.peek().equals("COLUMN"))
							parser.next();

						String server = null;
						String owner = null;
						String table = null;
						String oldColumnName = null;
						String newColumnName = null;

						String[] columnParts = SourceUtil.readQualifiedName(parser, this);

						// The dotted name is split by part count: "s.t.c" gives owner s, table t
						// and column c; "t.c" gives table t; "c" gives only the column. server
						// stays null, and zero parts or more than three parts throw.
						if (columnParts.length == 3)
						{
							owner = columnParts[0];
							table = columnParts[1];
							oldColumnName = columnParts[2];
						}
						else
							if (columnParts.length == 2)
							{
								table = columnParts[0];
								oldColumnName = columnParts[1];
							}
							else
								if (columnParts.length == 1)
									oldColumnName = columnParts[0];
								else
									throw new ApiException2("DB2Dialect", "Invalid column name : " + 
										StringUtil.join(",", columnParts));

						parser.expect("TO");
						Token newColumnToken = parser.next();
						newColumnName = ColumnSqlHelper.resolveName(newColumnToken, this);
						// Only the old column keeps the table reference; the new column is a bare
						// resolved name.
						TypedFunctionItem oldColumnInfo = new TypedFunctionItem(new TableRef(server, owner, table), oldColumnName);
						TypedFunctionItem newColumnInfo = new TypedFunctionItem(newColumnName);
						return new RenameColumnOperation(oldColumnInfo, newColumnInfo);
					}

		return super.visitSource(parser);
	}

	@Override
	public QueryNode visitColumnDef(StatefulParser parser) throws Exception
	{
		Token columnName = parser.next();
		QueryNode columnDef = new QueryNode();
		// The column name goes through formatType, so an unquoted name is case-normalized while a
		// quoted one is kept as written.
		columnDef.name = formatType(columnName);

		TypeSpec typeInfo = ColumnSqlHelper.parseTypeSpec(parser, typeNames);
		columnDef.typeName = typeInfo.getTypeName();

		if (typeInfo.getArguments().length >= 1)
			columnDef.length = typeInfo.getArguments()[0];

		if (typeInfo.getArguments().length >= 2)
			columnDef.scale = typeInfo.getArguments()[1];

		// The optional clauses are checked in a fixed order, PRIMARY KEY before NOT NULL. With
		// "NOT NULL PRIMARY KEY", the PRIMARY KEY tokens are left unread for the caller.
		if (parser.peek().equals("PRIMARY"))
		{
			parser.next();
			parser.expect("KEY");
			columnDef.primaryKey = true;
		}

		if (parser.peek().equals("NOT"))
		{
			parser.next();
			parser.expect("NULL");
			columnDef.nullable = false;
		}

		return columnDef;
	}

	@Override
	public String formatColumnDef(QueryNode columnDef) throws Exception
	{
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(" ").append(identifierQuoter.quoteIdentifier(
			IdentifierQuoter.escape(columnDef.name, identifierQuoter)));
		strBuilder.append(" ").append(ColumnSqlHelper.formatTypeCall(columnDef.typeName, columnDef.length, columnDef.scale));

		if (columnDef.primaryKey)
			strBuilder.append(" PRIMARY KEY");

		// A primary key is always written with NOT NULL, even when nullable is true. For example,
		// name id, primaryKey true, nullable true gives " <quoted id> <type> PRIMARY KEY NOT
		// NULL".
		if (!columnDef.nullable || columnDef.primaryKey)
			strBuilder.append(" NOT NULL");

		return strBuilder.toString();
	}

	/**
	 * These are the type names that ColumnSqlHelper.parseTypeSpec accepts when reading ADD and
	 * ALTER definitions. They include multi-word names such as CHARACTER VARYING.
	 */
	private static final String[] typeNames = {
		"SMALLINT", "INTEGER", "INT", "BIGINT", "DECIMAL", "DEC", "NUMERIC", "NUM", "FLOAT", "REAL", "DOUBLE", 
		"DECFLOAT", "CHARACTER", "CHAR", "VARCHAR", "CHARACTER VARYING", "CHAR VARYING", "CLOB", "CHAR", 
		"GRAPHIC", "VARGRAPHIC", "DBCLOB", "NCHAR", "NATIONAL CHAR", "NATIONAL CHARACTER", "NVARCHAR", 
		"NCHAR VARYING", "CHARACTER", "NCLOB", "BLOB", "DATE", "TIME", "TIMESTAMP", "XML", "DB2SECURITYLABEL"
	};

	/**
	 * Shared by every formatting path. It is also passed to IdentifierQuoter.escape, so escaping
	 * and quoting use the same quoter.
	 */
	private static final IdentifierQuoting identifierQuoter = IdentifierQuoting.DB2;
}
