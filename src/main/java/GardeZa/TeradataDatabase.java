/*
 * Database provider tied to the Teradata JDBC driver class name: it quotes identifiers in double
 * quotes, lists tables through JDBC metadata, and builds SQL by optionally stripping fields from
 * the parsed statement before handing it to the generator for dialectName.
 */
package GardeZa;

import java.sql.DatabaseMetaData;

public class TeradataDatabase extends GenericDataAccessProvider
{
   private static final String DRIVER_CLASS_NAME = "com.teradata.jdbc.TeraDriver";

   public TeradataDatabase(String url)
   {
      super(url);
   }
   
   public static boolean acceptsUrl(String url)
   {
      return !StringUtil.isEmpty(url) && StringUtil.matches(url, DRIVER_CLASS_NAME);
   }
   
   @Override
   protected IdentifierQuoting getDatabaseType() throws Exception
   {
      // Cloned so the settings below do not change the base object; the "%s" format turns orders
      // into "orders".
      IdentifierQuoting val = super.getDatabaseType().clone();
      val.setIdentifierFormat("\"%s\"");
      val.setParameterMarker("?");
      return val;
   }
   
   @Override
   protected TableInfo[] listTables(String catalog, String schema, boolean includeColumns) throws Exception {
      DatabaseMetaData normalizedMetaData = connection.getMetaData();
      
	  // Null types ask JDBC for tables of every type in the given catalog and schema.
	  ResultSetReader resultSetReader = new ResultSetReader( 
			  normalizedMetaData.getTables( catalog, schema, null, null ) );
	  
	  return readTables(resultSetReader, catalog, schema, includeColumns);
   }
   
   @Override
   public TableInfo[] listColumns(String parentId, String parentSchemaRsd, String tableName) throws Exception
   {
      // Always null; callers get no column list from this provider.
      return null;
   }
   
   @Override
   public String buildSql(AbstractFieldNode script) throws Exception {
      ParsedStatement select = new ParsedStatement(script);
      FieldStripper stripper = getFieldStripper();
      // Without a stripper the parsed statement is used as is.
      if (stripper != null) {
         stripper.strip(select);
      }
      // The generator of the dialect name is given the statement; its output is returned.
      DialectFactory generator = DialectFactory.forName(dialectName);
      generator.setStatement(select.getBuffer());
      return generator.getSql();
   }
  
}
