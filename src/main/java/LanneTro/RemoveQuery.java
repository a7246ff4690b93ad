/*
 * Configures the inherited BatchReader to run CommandType.SREM over the given keys.
 */
package LanneTro;

class RemoveQuery
  extends BatchReader
{
  public RemoveQuery(String[] keys) {
    super(keys);
    this.commandType = CommandType.SREM;
  }
}
