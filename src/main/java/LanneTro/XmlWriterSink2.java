/*
 * Declares the operations an XML output sink provides: starting elements, writing attributes,
 * elements, typed text, raw, escaped and byte output, and controlling indentation, newlines and
 * flushing.
 */
package LanneTro;

import java.io.IOException;

public interface XmlWriterSink2
{
  void writeAttribute(String name, String value);

  void writeElement(String name, String value);

  void flush();

  void writeText(int type, String text);

  boolean isClosed();

  void setIndent(int indent);

  int getLevel();

  void startElement(String name);

  /**
   * Only the raw, escaped and byte writes declare IOException.
   */
  void writeRaw(String text) 
    throws IOException;

  void writeEscaped(String text) 
    throws IOException;

  void writeBytes(byte data[], int offset, int length) 
    throws IOException;

  void setIndentEnabled(boolean enabled);

  String getNewline();
}
