/*
 * Reads an item from the file named by the "file" input. The name is checked for presence and the
 * file for existence, then a UTF-8 reader over it goes to an ItemFormat built from the same
 * accessor. getName returns an info markup string that describes the accepted inputs and the
 * output.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class FileReadOperation implements ExpressionSource {

  public FileReadOperation() {
  }
  
  @Override
  public String getName() {
    return "<rsb:info desc='Reads an rsb item from a file.'>" +
           "<ns prefix='rsb' name='http://www.opsvendor.example/ns?RsbOps/v2/'/>" +
           "<input name=file desc='The path of the file from which to read the item.' " +
                  "required='true'/>" +
           "<input name=format desc='The format of the file.' " +
                  "values='XML,JSON,RSS,ATOM,VCARD' def='XML'/>" +
           "<input name=cardpropertyonly desc='Indicates whether to output vCard pre-defined properties only.' " +
                  "def='false'/>" +
           "<input name=params:* desc='Specifies parameters for a vCard properties. For example, " +
                  "params:tel@type=WORK.' />" +
           "<output name=* desc='The output varies depends on the file.'/>" +
           "</rsb:info>";
  }

  @Override
  public void apply(TableAccessor acc) throws ApiException2 {
    String file = acc.getValue("file");
    if (file == null || file.equals(""))
      throw new ApiException2("rsb:read", "The file name cannot be null.");
    // Existence is checked before ItemFormat.create runs, so a missing file fails before any
    // format is built.
    if (!new File(file).exists())
      throw new ApiException2("rsb:read", "Unable to find the file specified.");
    ItemFormat fmt = ItemFormat.create(acc);
    FileInputStream fis = null;
    InputStreamReader reader = null;
    try {
      fis = new FileInputStream(file);
      reader = new InputStreamReader(fis, "UTF-8");
      fmt.read(reader);
    } catch (Exception e) {
      // Any failure while opening or reading, including one thrown by fmt.read, surfaces as this
      // single message.
      throw new ApiException2("rsb:read", "Unable to open the file.");
    } finally {
      try {
        // The reader is closed before the underlying stream, and errors raised while closing are
        // swallowed.
        if (reader != null) reader.close();
        if (fis != null) fis.close();
      } catch (Exception e) {
        // Ignore
      }
    }
  }
}
