package GardeZa;

/**
 * Checks on the text of a statement.
 */
public class RecordInput {

  /**
   * Only a query has rows to cache; text that does not parse throws.
   */
  public static boolean canCache(String statement) throws Exception {
    return ParsedStatement.parse(statement).isQuery();
  }
}
