/*
 * Formatter that returns the root directory of its input path through StringUtil.getPathRoot.
 * describe returns its title, description, Path namespace and output as an info markup string.
 * Null or empty input gives an empty string, and args are ignored.
 */
package LanneTro;

public class PathRootFunction extends FormatterBase implements FunctionDescriptor {

  @Override
  public String describe() {
    StringBuilder rb = new StringBuilder();
    rb.append("<rsb:info title='[rss:attr | ").append(StringUtil.getFormatterName(this)).append("()]' desc='Returns the root directory for the specified path string.'>");
    rb.append("<ns prefix='Path'           name='http://www.formatters.example/formatters/path' />");
    rb.append("<output desc='The root directory path.'/>");
    rb.append("</rsb:info>");
    return rb.toString();
  }
  
  @Override
  public String format(String data, String[] args) throws FunctionException {
    if (StringUtil.isNullOrEmpty(data))
      return "";
    
    return StringUtil.getPathRoot(data);
  }

}
