/*
 * Formatter that reports whether a path names an existing directory, returning caller-chosen
 * strings for each outcome.
 */
package LanneTro;

public class DirExistsFunction extends AttributeFormatter implements FunctionDescriptor {
  
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | direxists([ifexist][, ifnotexist])]' " +
           "desc='Returns true (or ifexist) if the directory exists, false (or ifnotexist) otherwise.'>" +
           "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" +
           "<input name='ifexist' desc='The optional value returned if the directory exists.' default= 'true' />" +
           "<input name='ifnotexist' desc='The optional value returned if the directory does not exist.' default= 'false' />" +
           "<output desc='The string true/false or ifexist/ifnotexist as described.'/>" +
           "</rsb:info>"; 
  }

  @Override
  public String format(String content, String[] metadata) throws FunctionException {
    
    // The first argument replaces "true" and the second replaces "false"; a missing argument keeps
    // its default.
    String ifexist = "true";
    String ifnotexist = "false";
    if (metadata != null && metadata.length > 0) {
      ifexist = metadata[0];
    }
    if (metadata != null && metadata.length > 1) {
      ifnotexist = metadata[1];
    }
    // An empty path, a missing path and an existing regular file all fall through to ifnotexist.
    if (!StringUtil.isNullOrEmpty(content)) {
      if (StringUtil.fileExists(content)) {
        if (StringUtil.isDirectory(content)) {
          return ifexist;
        }
      }
    }
    return ifnotexist;
  }
  
}
