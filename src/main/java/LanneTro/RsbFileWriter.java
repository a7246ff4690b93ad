/*
 * Writes the item described by the parameters to a file as UTF-8 text. execute validates the file
 * name and checks the overwrite flag against an existing file. It then builds a FeedReader from
 * the same parameters and streams its output through an OutputStreamWriter, closing both streams
 * in the finally block.
 */
package LanneTro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class RsbFileWriter implements OperationDefinition {

  @Override
  public String getDescription() {
    return "<rsb:info desc='Reads an rsb item from a file.'>" +
        "<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>" +
        "<input name=file desc='The path of the file to write the item to.' required='true'/>" +
        "<input name=overwrite desc='Determines whether to overwrite the file if exists.' def='true' />" +
        "<input name=format desc='The format of the file to output.' values='XML,JSON,RSS,ATOM,VCARD' def='XML'/>" +
        "<input name=prefix desc='The prefix used to filter the attributes.' def='*'/>" +
        "<input name=cardpropertyonly desc='Indicates whether to output vCard pre-defined properties only.' def='false'/>" +
        "<output name=file desc='The path of the file.'/>" +
        "</rsb:info>";
  }

  @Override
  public void execute(TokenStore ps) throws FunctionException {

    String file = ps.getStringValue("file");
    
    if (NameUtils.isNullOrEmpty(file))
      throw new FunctionException("rsb:read", "The file name cannot be null.");
    
    // A missing overwrite value counts as true; otherwise parseBoolean decides. With
    // overwrite=false and an existing file, execution stops before anything is opened.
    boolean overwrite = ps.getStringValue("overwrite") == null || ValueParser.parseBoolean(ps.getStringValue("overwrite"));
    
    if (new File(file).exists() && !overwrite)
      throw new FunctionException("rsb:write", "File exists and overwrite is set to false.");
    
    FeedReader reader = FeedReader.create(ps);
    
    FileOutputStream fi = null;
    OutputStreamWriter ow = null;
    try {
      // The false flag truncates an existing file instead of appending to it.
      fi = new FileOutputStream(file, false);
      ow = new OutputStreamWriter(fi, "UTF-8");
      
      reader.write(ow);

      ow.flush();
    } catch (Exception e) {
      throw new FunctionException("rsb:read", "Unable to open the file.");
    } finally {
      // Errors while closing are ignored. The writer is closed before the file stream it wraps.
      try {
        if (ow != null)
          ow.close();
				
        if (fi != null)
          fi.close();
      } catch (Exception e) { }
    }
  }
}
