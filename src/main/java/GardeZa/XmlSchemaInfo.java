package GardeZa;

/**
 * The schema part of an XML type info: its id, the database, the owning schema, the schema
 * collection and the trailing text.
 */
public final class XmlSchemaInfo {
   public final int id;
   public final String dbName;
   public final String schema;
   public final String collection;
   public final String text;

   public XmlSchemaInfo(int id, String dbName, String schema, String collection, String text) {
      this.id = id;
      this.dbName = dbName;
      this.schema = schema;
      this.collection = collection;
      this.text = text;
   }
}
