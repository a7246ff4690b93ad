/*
 * Declares a named holder whose value can be read and set and whose size can be queried.
 */
package GardeZa;

public interface Holder2
{
  void setValue(Object value) throws ErrorUtil;
  Object getValue() throws ErrorUtil;
  String getName();
  int getSize();
}
