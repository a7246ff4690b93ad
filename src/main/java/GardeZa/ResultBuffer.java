/*
 * Declares a row buffer: add, remove, read, count and clear rows.
 */
package GardeZa;

interface ResultBuffer
{
  void addRow(NodeList2 row) throws Exception;
  
  void removeRow(NodeList2 row) throws Exception;

  NodeList2 getRow();
  
  int size3();
  
  void clear2();
}
