/*
 * A counting rule built from command arguments and tagged with type FLUSHDB.
 */
package LanneTro;

class FlushDbCommand extends CountingRule {

  public FlushDbCommand(String[] args) {
    super(args);
    commandType = CommandType.FLUSHDB;
  }

}
