/*
 * Pairs one schema record with its column list; the list is stored as passed.
 */
package LanneTro;

import java.util.List;

public final class SchemaQueryResult
{
   public final FlaggedRecord schema;
   public final List<TypedRecord> columns;

   public SchemaQueryResult(FlaggedRecord schema, List<TypedRecord> columns)
   {
      this.schema = schema;
      this.columns = columns;
   }
}
