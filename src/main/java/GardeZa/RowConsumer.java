/*
 * Callback that receives rows one at a time and may fail with ApiException2.
 */
package GardeZa;

public interface RowConsumer {
  void handle(ConnectionSettings4 row) throws ApiException2;
}
