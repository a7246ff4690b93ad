/*
 * Adapts ALTER TABLE handling and column definitions for SQL Server quoting. visitSource parses
 * the ADD, ALTER COLUMN and DROP COLUMN forms into clause objects, and formatSource turns each
 * back into text. Each of these forms needs exactly one column; any other form goes to the base
 * translator.
 */
package GardeZa;

public class SqlServerDialect2 extends SqlTranslator {
   /**
    * Quoting style used for every identifier this class writes.
    */
   private static final IdentifierQuoting databaseType;

   static {
      databaseType = IdentifierQuoting.SQL_SERVER;
   }

   @Override
   public String formatSource(AbstractHandler source) throws Exception {
      if (source instanceof AlterSpec) {
         AlterSpec alterSource = (AlterSpec)source;
         CloneableList columns = alterSource.getColumns();
         StringBuffer buffer;
         // For example, adding one column gives " ADD " followed by formatColumnDef's text for it;
         // two columns throw.
         if (alterSource.getOption() == AlterTableOperation.ADD_COLUMN) {
            if (columns.size() != 1) {
               throw new ApiException2("SqlServerDialect", "Add column action must have one column definition.");
            } else {
               buffer = new StringBuffer();
               buffer.append(" ADD ");
               buffer.append(this.formatColumnDef((QueryNode)columns.get(0)));
               return buffer.toString();
            }
         } else if (alterSource.getOption() == AlterTableOperation.ALTER_COLUMN) {
            if (columns.size() != 1) {
               throw new ApiException2("SqlServerDialect", "Alter column action must have one column definition.");
            } else {
               buffer = new StringBuffer();
               // The output is " ALTER COLUMN", a space, the escaped and quoted name, then the
               // type text built from data type, length and scale.
               buffer.append(" ALTER COLUMN");
               QueryNode col = (QueryNode)columns.get(0);
               buffer.append(" ").append(SqlServerDialect2.databaseType.quote(IdentifierQuoter.escape(col.name, SqlServerDialect2.databaseType)));
               buffer.append(" ").append(ColumnSqlHelper.formatTypeCall(col.dataType, col.length, col.scale));
               return buffer.toString();
            }
         } else if (alterSource.getOption() == AlterTableOperation.DROP_COLUMN) {
            if (columns.size() != 1) {
               throw new ApiException2("SqlServerDialect", "Drop column action must have one column definition.");
            } else {
               buffer = new StringBuffer();
               buffer.append(" DROP COLUMN");
               QueryNode col = (QueryNode)columns.get(0);
               buffer.append(" ").append(SqlServerDialect2.databaseType.quote(IdentifierQuoter.escape(col.name, SqlServerDialect2.databaseType)));
               return buffer.toString();
            }
         } else {
            return super.formatSource(source);
         }
      } else {
         return super.formatSource(source);
      }
   }

   @Override
   public AbstractHandler visitSource(StatefulParser scanner) throws Exception {
      Token t = scanner.fetchNext();
      if (t.equals("ADD")) {
         // The token read here is put back, so the column definition parser sees ADD first.
         scanner.fetchPrevious();
         CloneableList columns = new CloneableList();
         QueryNode col = this.visitColumnDef(scanner);
         columns.add(col);
         return new ColumnClause(columns, false, false);
      } else if (t.equals("ALTER")) {
         CloneableList columns = new CloneableList();
         scanner.fetchPrevious();
         // After COLUMN, the next token taken is used as the column name.
         scanner.expect("COLUMN");
         t = scanner.fetchPrevious();
         QueryNode col = new QueryNode();
         col.name = ColumnSqlHelper.resolveName(t, this);
         TypeSpec result = ColumnSqlHelper.parseTypeSpec(scanner, null);
         col.dataType = result.getType();
         // The first type argument becomes the length and the second, when present, the scale.
         if (result.getArguments().length >= 1) {
            col.length = result.getArguments()[0];
         }

         if (result.getArguments().length >= 2) {
            col.scale = result.getArguments()[1];
         }

         columns.add(col);
         return new AlterColumnStatement(columns);
      } else if (t.equals("DROP")) {
         CloneableList columns = new CloneableList();
         scanner.fetchPrevious();
         scanner.expect("COLUMN");
         t = scanner.fetchPrevious();
         QueryNode col = new QueryNode();
         col.name = ColumnSqlHelper.resolveName(t, this);
         columns.add(col);
         return new DropColumnFunction(columns, false);
      } else {
         return super.visitSource(scanner);
      }
   }

   @Override
   public String formatColumnDef(QueryNode col) throws Exception {
      StringBuilder buffer = new StringBuilder();
      // Name, then type text, then " NOT NULL" for a non-nullable column and " UNIQUE" for a
      // unique one, in that order.
      buffer.append(ColumnSqlHelper.formatType(col.name, databaseType));
      buffer.append(" ").append(ColumnSqlHelper.formatTypeCall(col.dataType, col.length, col.scale));
      if (!col.nullable) {
         buffer.append(" NOT NULL");
      }

      if (col.unique) {
         buffer.append(" UNIQUE");
      }

      return buffer.toString();
   }

   @Override
   public QueryNode visitColumnDef(StatefulParser scanner) throws Exception {
      return ColumnSqlHelper.parseColumnDef(scanner, null, this);
   }

   @Override
   public String formatColumnDefs(CloneableList<QueryNode> columns) throws Exception {
      // Only primary key columns are gathered here. For example, with id and code marked as keys
      // and name not, the result is "PRIMARY KEY(" plus the formatted id, ", ", the formatted code
      // and ")". With no key columns the base class formats the list.
      StringBuilder primaryKeyColsBuffer = new StringBuilder();

      for (QueryNode col : columns) {
         if (col.primaryKey) {
            if (primaryKeyColsBuffer.length() > 0) {
               primaryKeyColsBuffer.append(", ");
            }

            primaryKeyColsBuffer.append(ColumnSqlHelper.formatType(col.name, databaseType));
         }
      }

      if (primaryKeyColsBuffer.length() > 0) {
         primaryKeyColsBuffer.insert(0, "PRIMARY KEY(");
         primaryKeyColsBuffer.append(")");
         return primaryKeyColsBuffer.toString();
      } else {
         return super.formatColumnDefs(columns);
      }
   }
}
