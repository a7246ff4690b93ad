/*
 * Declares callbacks an implementation receives for tags, text, attributes, values, rows, binary
 * data, schema entries, chunks and messages, plus start, end and flush signals. Every method
 * returns void, so anything an implementation collects stays in its own state.
 */
package LanneTro;

public interface EventSink4 {
  void onStart(int co);

  void onValue(int co, String val);

  void onTag(String name, int co, String att);

  void onText(int co, String txt);

  void onAttribute(int co, String name, String val, boolean first);

  void onName(int co, String name);

  void onRecord(String co, String se, String RowSe, String se1, boolean[] RowAtt);

  /**
   * A row arrives as ten positional values, the fifth an int and the rest strings.
   */
  void onRow(String ColumnA, String ColumnB, String ColumnC, String ColumnD, int ColumnE, String ColumnF, String ColumnG, String ColumnH, String ColumnI, String ColumnJ);

  void onData(int co, String val);

  void onIndexed(String key, String type, String att, int co, String val);

  void onEnd();

  void onBinary(byte[] Img, String type, String Cnt, String co, boolean[] attributes);

  void onMessage(String Data);

  void onSchema(int rncnt, String name, String type, String len, String type1, String[] Word, String Or, long Data,
      boolean[] CsNu);

  void onChunk(String Sm, String type, boolean[] Html);

  void onFlush();

  void onBlock(int Error, String Data, String type, long Event, int EndEvent, byte[] Columnname,
      boolean[] ColumnAttributes);
}
