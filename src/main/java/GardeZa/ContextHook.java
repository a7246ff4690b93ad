package GardeZa;

/**
 * Takes each row that a script run hands on (see RowCollector).
 */
public interface ContextHook
{
  void accept(ConnectionSettings4 row);
}
