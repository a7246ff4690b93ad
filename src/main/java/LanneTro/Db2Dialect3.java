/*
 * Formats and parses SQL fragments for this dialect: ALTER TABLE actions, column definitions,
 * FROM-item aliases and single tokens. parseAction turns ADD, ALTER ... SET DATA TYPE, DROP and
 * RENAME input into operation objects. formatAction writes those operations back as text. Both
 * hand any other input to the parent class. Names are quoted through the static identifierQuoter,
 * and data types are parsed against typeKeywords.
 */
package LanneTro;

public class Db2Dialect3 extends ParentContext
{
    /**
     * Quotes every identifier this class writes; column names first pass through
     * StringWrapper.wrap with the same quoter, aliases do not.
     */
    private static final DbConnection identifierQuoter = DbConnection.DEFAULT;

    /**
     * Type names accepted by DialectUtilities.parseDataType, including multi-word forms such as
     * CHARACTER VARYING.
     */
    private static final String[] typeKeywords = new String[] 
    {
      "SMALLINT", "INTEGER", "INT", "BIGINT", 
      "DECIMAL", "DEC", "NUMERIC", "NUM", 
      "FLOAT", "REAL",
      "DOUBLE", "DECFLOAT", "CHARACTER", "CHAR", "VARCHAR", "CHARACTER VARYING", "CHAR VARYING", 
      "CLOB", "CHAR", "GRAPHIC", "VARGRAPHIC", "DBCLOB", 
      "NCHAR", "NATIONAL CHAR", "NATIONAL CHARACTER", "NVARCHAR", "NCHAR VARYING", "CHARACTER", 
      "NCLOB", 
      "BLOB", 
      "DATE", "TIME", "TIMESTAMP", "XML", 
      "DB2SECURITYLABEL", 
    };

    /**
     * Writes only the alias suffix of a FROM item: a space and the quoted alias when renamed,
     * otherwise an empty string.
     */
    @Override
    public String formatFromItem(SqlIdentifier fromItem) throws Exception
    {
        StringBuilder sb = new StringBuilder();

        if (fromItem.isRenamed())
        {
            sb.append(" ");
            sb.append(identifierQuoter.quote(fromItem.getAlias()));
        }

        return sb.toString();
    }

    /**
     * parseColumnDefinition relies on this to turn the column-name token into the stored name:
     * quoted text is kept as is, other text is escaped.
     */
    @Override
    public String formatToken(SqlToken token) throws Exception
    {
        if (token.quoted)
        {
            return token.text;
        }

        return StringUtil.escape(token.text);
    }

    /**
     * Each supported action needs exactly one column and otherwise throws FunctionException; other
     * operation types go to the parent class.
     */
    @Override
    public String formatAction(BaseOperation action) throws Exception
    {
        if (action instanceof BaseOperation)
        {
            BaseOperation op = action;
            ExpressionList columns = op.getColumns();

            AlterTableOperation operationType = op.getOperationType();

            if (operationType == AlterTableOperation.ADD_COLUMN)
            {
                if (columns.size() != 1)
                {
                    throw new FunctionException("DB2Dialect", "Add column action must have one column definition.");
                }

                StringBuffer sb = new StringBuffer();
                // formatColumn's text begins with its own space, so the result reads " ADD <name>
                // <type>" plus any constraints.
                sb.append(" ADD");
                sb.append(formatColumn((ColumnSpec)columns.get(0)));
                return sb.toString();
            }
            else if (operationType == AlterTableOperation.ALTER_COLUMN)
            {
                if (columns.size() != 1)
                {
                    throw new FunctionException("DB2Dialect", "Alter column action must have one column definition.");
                }

                StringBuffer sb = new StringBuffer();
                sb.append(" ALTER");
                ColumnSpec column = (ColumnSpec)columns.get(0);
                sb.append(" ").append(identifierQuoter.quote(StringWrapper.wrap(column.name, identifierQuoter)));
                // Only the new type is written; nullability and primary key are left out of an
                // ALTER.
                sb.append(" SET DATA TYPE ").append(DialectUtilities.formatType(column.typeName, column.size, column.scale));
                return sb.toString();
            }
            else if (operationType == AlterTableOperation.DROP_COLUMN)
            {
                StringBuffer sb = new StringBuffer();
                sb.append(" DROP");

                if (columns.size() != 1)
                {
                    throw new FunctionException("DB2Dialect", "Drop column action must have one column definition.");
                }

                // Only the column name is written; the spec's type and constraints are ignored
                // when dropping.
                ColumnSpec column = (ColumnSpec)columns.get(0);
                sb.append(" ").append(identifierQuoter.quote(StringWrapper.wrap(column.name, identifierQuoter)));

                return sb.toString();
            }
            // ALTER TABLE "TABLE_NAME" RENAME COLUMN "OLD" TO "NEW"
            else if (operationType == AlterTableOperation.RENAME_COLUMN)
            {
                RenameColumnOperation rename = (RenameColumnOperation)op;
                StringBuffer sb = new StringBuffer();

                sb.append(" RENAME COLUMN");
                sb.append(" ").append(identifierQuoter.quote(StringWrapper.wrap(rename.getFrom().getName(), identifierQuoter)));
                sb.append(" TO ").append(identifierQuoter.quote(StringWrapper.wrap(rename.getTo().getName(), identifierQuoter)));

                return sb.toString();
            }
        }

        return super.formatAction(action);
    }

    /**
     * Reads one ALTER TABLE action. In each branch, the keyword check is followed by a
     * getSecondResult call whose result is discarded. A first token other than ADD, ALTER, DROP or
     * RENAME goes to the parent class.
     */
    @Override
    public BaseOperation parseAction(KeyedHasher parser) throws Exception
    {
        SqlToken token = parser.getFirstResult();

        if (token.equals("ADD"))
        {
            ExpressionList columns = new ExpressionList();
            // parseColumnDefinition then takes the next token as the column name; the
            // StatementHelper gets the single-column list and two false flags.
            parser.getSecondResult();
            columns.add(parseColumnDefinition(parser));
            return new StatementHelper(columns, false, false);
        }
        else if (token.equals("ALTER"))
        {
            ExpressionList columns = new ExpressionList();
            // The first read's result is dropped, and the second is resolved as the column name.
            parser.getSecondResult();

            SqlToken token2 = parser.getSecondResult();

            ColumnSpec column = new ColumnSpec();
            column.name = DialectUtilities.resolveName(token2, this);

            // Only SET DATA TYPE <type> yields an AlterColumnAction; otherwise control reaches
            // super.parseAction after the reads made above.
            if (parser.getFirstResult().equals("SET"))
            {
                parser.getSecondResult();

                if (parser.getFirstResult().equals("DATA"))
                {
                    parser.getSecondResult();

                    // Requires the TYPE keyword here. The length and scale arguments are kept.
                    parser.updateText("TYPE");

                    FunctionCall typeDef = DialectUtilities.parseDataType(parser, typeKeywords);
                    column.typeName = typeDef.getName();

                    if (typeDef.getArguments().length >= 1)
                    {
                        column.size = typeDef.getArguments()[0];
                    }

                    if (typeDef.getArguments().length >= 2)
                    {
                        column.scale = typeDef.getArguments()[1];
                    }

                    columns.add(column);
                    return new AlterColumnAction(columns);
                }
            }
        }
        else if (token.equals("DROP"))
        {
            ExpressionList columns = new ExpressionList();
            parser.getSecondResult();

            SqlToken token2 = parser.getSecondResult();

            ColumnSpec column = new ColumnSpec();
            // Only the name is read; the operation gets a false flag and no further tokens are
            // checked.
            column.name = DialectUtilities.resolveName(token2, this);

            columns.add(column);
            return new DropColumnOperation(columns, false);
        }
        else if (token.equals("RENAME")) // ALTER TABLE test.person RENAME person TO new_name;
        {
            parser.getSecondResult();

            // COLUMN is optional, so RENAME c TO d and RENAME COLUMN c TO d both reach the name
            // list.
            if (parser.getFirstResult().equals("COLUMN"))
            {
                parser.getSecondResult();
            }

            String name1 = null, name2 = null, name3 = null;
            SqlIdentifier original = null;
            ColumnRef2 column1 = null, column2 = null;

            String[] nameList = MetadataBinder.parseNames(parser, this);

            // Names are right-aligned: the last is the column (name3) and earlier parts fill
            // name2, then name1. For example, [a, b, c] gives name1=a, name2=b, name3=c, and [b,
            // c] leaves name1 null. Zero or more than three parts throw.
            if (nameList.length == 3)
            {
                name1   = nameList[0];
                name2  = nameList[1];
                name3 = nameList[2];
            }
            else if (nameList.length == 2)
            {
                name2   = nameList[0];
                name3  = nameList[1];
            }
            else if (nameList.length == 1)
            {
                name3 = nameList[0];
            }
            else
            {
                throw new FunctionException("DB2Dialect", "Invalid column name : " + StringUtil.join(",", nameList));
            }

            parser.updateText("TO");

            // The token after TO is resolved as the new column name.
            String newColumnName = DialectUtilities.resolveName(parser.getSecondResult(), this);

            // name1 and name2 qualify the old column after a null first element; the new reference
            // carries only its name.
            original = new SqlIdentifier((String) null, name1, name2);

            column1 = new ColumnRef2(original, name3);
            column2 = new ColumnRef2(newColumnName);

            return new RenameColumnOperation(column1, column2);
        }

        return super.parseAction(parser);
    }

    /**
     * A primary-key column gets " PRIMARY KEY NOT NULL" even when marked nullable, because either
     * condition adds NOT NULL.
     */
    @Override
    public String formatColumn(ColumnSpec column) throws Exception
    {
        StringBuilder sb = new StringBuilder();

        sb.append(" ").append(identifierQuoter.quote(StringWrapper.wrap(column.name, identifierQuoter)));
        sb.append(" ").append(DialectUtilities.formatType(column.typeName, column.size, column.scale));

        if (column.primaryKey)
        {
            sb.append(" PRIMARY KEY");
        }

        if (!column.nullable || column.primaryKey)
        {
            sb.append(" NOT NULL");
        }

        return sb.toString();
    }

    /**
     * Reads, in fixed order, the name, the data type, an optional PRIMARY KEY and an optional NOT
     * NULL.
     */
    @Override
    public ColumnSpec parseColumnDefinition(KeyedHasher parser) throws Exception
    {
        SqlToken token = parser.getSecondResult();

        ColumnSpec spec = new ColumnSpec();
        spec.name = formatToken(token);

        FunctionCall typeDef = DialectUtilities.parseDataType(parser, typeKeywords);
        spec.typeName = typeDef.getName();

        // For a type written as DECIMAL(10,2), the first argument becomes size and the second
        // scale.
        if (typeDef.getArguments().length >= 1)
        {
            spec.size = typeDef.getArguments()[0];
        }

        if (typeDef.getArguments().length >= 2)
        {
            spec.scale = typeDef.getArguments()[1];
        }

        // PRIMARY KEY is recognized only before NOT NULL; placed after it, this method leaves it
        // unread.
        if (parser.getFirstResult().equals("PRIMARY"))
        {
            parser.getSecondResult();
            parser.updateText("KEY");
            spec.primaryKey = true;
        }

        if (parser.getFirstResult().equals("NOT"))
        {
            parser.getSecondResult();
            parser.updateText("NULL");
            spec.nullable = false;
        }

        return spec;
    }
}
