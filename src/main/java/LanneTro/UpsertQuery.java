/*
 * Builds the same statement as its insert parent through either parent constructor, changing only
 * the keyword to UPSERT.
 */
package LanneTro;

public class UpsertQuery
 extends InsertStatement
{
 public UpsertQuery(ParentContext context)
 {
  super(context);
  this.keyword = "UPSERT";
 }
 public UpsertQuery(
    KeyedHasher p, ParentContext context)
 throws Exception
 {
  super(p, context);
  this.keyword = "UPSERT";
 }
}
