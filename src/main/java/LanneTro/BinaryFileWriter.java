/*
 * Serializes a PropertyList's current node tree to a file: a two-byte header, then the node and
 * all its descendants depth-first. Every string is written as an int length from
 * StringUtil5.intToBytes followed by its bytes, and null and empty strings are both written as
 * length 0, so a reader can't tell them apart. Any failure, including failing to open the file,
 * surfaces as a DriverException, and the stream is closed in every case.
 */
package LanneTro;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class BinaryFileWriter {
  
  public void save(PropertyList parser, String fileName) throws DriverException {
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(new File(fileName)));
      writeHeader(os);
      writeBody(os, parser.currentNode);
      os.flush();
    }
    catch (Exception e) {
      throw new DriverException(e);
    }
    finally {
      if (os != null) {
        try {
          // Errors on close are dropped so they don't replace an earlier exception or undo a
          // completed save.
          os.close();
        }
        catch (IOException ioe) {
        }
      }
    }
  }
  
  private void writeHeader(OutputStream os) throws IOException {
    byte[] header = {7, 2};
    os.write(header, 0, header.length);
  }
  
  /**
   * Writes the node depth-first in the order UrlLoader reads it back: name, namespace, text,
   * attribute count and attributes, child count, then each child in sibling order.
   */
  private void writeBody(OutputStream os, XPathNode node) throws IOException {
    writeString(os, node.getName());
    writeString(os, node.getLabel());
    writeString(os, node.getText());

    writeInt(os, node.attributes.size());
    for (int i = 0; i < node.attributes.size(); i++) {
      writeEntry(os, (XmlAttribute) node.attributes.get(i));
    }
    writeInt(os, node.getChildCount());

    XPathNode child = node.getFirstChild();
    while (child != null) {
      writeBody(os, child);
      child = child.getNextSibling();
    }
  }

  private void writeEntry(OutputStream os, XmlAttribute entry) throws IOException {
    String prefix = entry.getPrefix();
    // A prefixed attribute is stored as one qualified name, e.g. prefix x and name id give "x:id";
    // a null or empty prefix writes the bare name.
    if (prefix != null && prefix.length() > 0) {
      writeString(os, prefix + ':' + entry.getName());
    }
    else {
      writeString(os, entry.getName());
    }
    writeString(os, entry.getNamespace());
    writeString(os, entry.getValue());
  }
  
  private void writeString(OutputStream os, String s) throws IOException {
    if (s == null || s.length() == 0) {
      writeInt(os, 0);
      return;
    }
    else {
      writeInt(os, s.length());
      
      byte[] buffer = StringUtil5.getBytes(s);
      os.write(buffer, 0, buffer.length);
    }
  }
  
  private void writeInt(OutputStream os, int value) throws IOException {
    byte[] b = StringUtil5.intToBytes(value);
    os.write(b, 0, b.length);
  }
  
}
