/*
 * Runs a table query with method GET through FileDataReader's iterator machinery. apply either
 * continues an active cached iterator by fetching its next page, or builds a fresh config and runs
 * executeIterator with this object as consumer. The fresh config holds the uri, each column's
 * name, data type and xPath, and the table name. Iterators are kept under an iterator id, so later
 * calls can resume; write actions remove theirs.
 */
package GardeZa;

public class PagedQueryHandler extends FileDataReader implements RowConsumer, ExpressionSource {
   @Override
   public String getName() {
      return "";
   }

   @Override
   public void apply(TableAccessor accessor) throws ApiException2 {
      // The uri the call was given (a schema file passes its table's file), read before initialize
      // fills in the connection's data source under the same name.
      String configuredUri = accessor.getProperty("uri");
      this.initialize(accessor);
      this.config.set("method", "GET");
      String iteratorId = TypeCodes.getIteratorId(accessor, this.config);
      this.config.set("iteratorid", iteratorId);
      this.isStreaming = StringUtil.toBoolean(this.config.get("enablepaging"), false);
      this.iterator = this.iterators.get(iteratorId);
      // A cached iterator is reused only when paging is off. An inactive one is closed and
      // dropped, and that call returns without querying.
      if (this.iterator != null && !this.isStreaming) {
         if (this.iterator.isActive()) {
            this.fetchPage(this.config);
         } else {
            this.iterator.close();
            this.iterator = null;
         }
      } else {
         // pushrowsnext is FALSE when paging is enabled and TRUE otherwise.
         if (this.isStreaming) {
            this.config.set("pushrowsnext", "FALSE");
         } else {
            this.config.set("pushrowsnext", "TRUE");
         }

         TableRef table = this.query.getSource().getTable();
         // The column lookup key is the table name with dots removed, lower-cased; e.g.
         // "Sales.Orders" becomes "salesorders".
         String tableKey = table.getName().replace(".", "").toLowerCase();
         Column[] columns = this.connection.getColumnList(null, null, tableKey).toArray();
         // The uri given to the call overrides the first column's other:uri attribute; zero
         // columns would fail here.
         String uri = configuredUri != null ? configuredUri : columns[0].getAttribute("other:uri");
         this.config.set("uri", uri);

         for(int i = 0; i < columns.length; ++i) {
            String columnName = columns[i].getColumnName();
            String xPath = columns[i].getAttribute("other:xPath");
            // A column without an other:xPath attribute uses its own name as the xPath.
            if (xPath == null) {
               xPath = columnName;
            }

            this.config.set("colname#", columnName);
            this.config.set("datatype#", columns[i].getDataTypeName());
            this.config.set("xPath#", xPath);
         }

         this.config.set("query:table", table.getName());
         executeIterator(this.context, this.config, this);
         // Insert, update, upsert and delete drop their iterator at once, so only reads can be
         // resumed.
         if (this.query.getAction() == DialectKind.INSERT || this.query.getAction() == DialectKind.UPDATE || this.query.getAction() == DialectKind.UPSERT || this.query.getAction() == DialectKind.DELETE) {
            this.iterators.remove(iteratorId);
         }

      }
   }

   @Override
   public void handle(ConnectionSettings4 settings) throws ApiException2 {
      // Completes the context; the settings are not read.
      this.context.complete();
   }
}
