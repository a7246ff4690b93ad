/*
 * Formats the creation time of the file at a given path as a calendar date string in the "s"
 * pattern, and describes the formatter through an info markup string.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

public class FileCreationTime extends BaseFormatter implements Formatter2 {
  /** @see Formatter2#getInfo */
  @Override
  public String getInfo()
  {
    return "<rsb:info "
      + "title='[rss:attr | " + StringUtil.nameOf(this) + "()]' "
      + "desc='Returns the creation time of the file represented by the attribute value.'>"
      + "<ns prefix='Path'           name='http://www.formatters.example/formatters/path' />"
      + "<output desc='The creation time of a file.'/>"
      + "</rsb:info>";
  }


  /** @see Formatter2#format */
  @Override
  public String format(String path, String[] params)
      throws ApiException2
  {
    // An empty path returns an empty string before any file system access.
    if (StringUtil.isEmpty(path)) {
      return "";
    }

    File file = new File(path);
    long created;
    // The catch covers both read failures and path strings that toPath cannot convert, so neither
    // reaches the caller.
    try {
      // Creation time is read in milliseconds since the epoch, the unit Date expects.
      created = Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
    } catch (IOException | InvalidPathException e) {
      created = 0L;
    }
    // A missing or unreadable file yields 0, which formats as the
    // epoch instead of raising an error.
    return new CalendarDate(new Date(created)).format("s");
  }
}
