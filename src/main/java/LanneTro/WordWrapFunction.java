/*
 * Wraps text into lines no wider than a given width, joined by a break string; describe returns
 * the formatter's metadata markup. format reads up to four optional arguments: width, break
 * string, cut flag and break regex. It then either splits at matches of the regex or, when the
 * regex is empty, cuts fixed-width chunks, and finally appends whatever remains.
 */
package LanneTro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordWrapFunction extends AttributeFormatter
    implements Function4 {

  @Override
  public String describe() {

    return "<rsb:info title='[rss:attr | wordwrap([integer_width][, break][, cut][, wrapexp])]' desc='Wraps a string to a given number of characters.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='width' desc='The optional number of characters at which the string will be wrapped.' default='75'/><input name='break' desc='The optional break parameter to be used to break the line.' default='\\n' /><input name='cut' desc='The optional boolean value that specifies whether to wrap the string at or before the specified width. Default is false.' default='false' values='true,false' /><input name='wrapexp' desc='The optional regex expression to be used as a breakable characters.  Default is space.' default=' '/><output desc='Wraps a string to a given number of characters using a string break character.'/></rsb:info>";
  }

  @Override
  public String format(String text, String[] args)
      throws
      FunctionException {

    int width = 75;
    String lineBreak = FunctionUtil.newLine;
    boolean cut = false;
    String wrapExpression = " ";
    if (args != null) {
      if (args.length > 0) {
        width = FunctionUtil.toInt(args[0], width);
      }
      if (args.length > 1) {
        lineBreak = args[1];
      }
      if (args.length > 2) {
        cut = FunctionUtil.toBoolean(args[2], cut);
      }
      if (args.length > 3) {
        wrapExpression = args[3];
      }
    }

    if (width < 1) {
      width = 1;
    }
    // Text no longer than the width is returned unchanged, and so is any text when the break
    // string is empty.
    if (width >= text.length()) {
      return text;
    }

    if (FunctionUtil.isEmpty(lineBreak)) {
      return text;
    }
    StringBuilder builder = new StringBuilder();
    if (!FunctionUtil.isEmpty(wrapExpression)) {
      Pattern pattern = Pattern.compile(wrapExpression);
      while (text.length() > width) {
        int lastBreak = -1;

        // Find the last breakable position within the allowed width
        Matcher matcher = pattern.matcher(text.substring(0, width));
        // The last match start within the first width characters wins. For example, "aaa bbb ccc"
        // at width 5 emits "aaa", then "bbb", and the remaining "ccc" is appended after the loop.
        while (matcher.find()) {
          lastBreak = matcher.start();
        }
        // A match only at position 0 drops that leading character and tries again, so leading
        // separators are discarded one per round.
        if (lastBreak == 0) {
          text = text.substring(1);
        }
        else if (lastBreak > 0) {
          if (builder.length() > 0) {
            builder.append(lineBreak);
          }
          builder.append(text.substring(0, lastBreak));
          // Only the one character at the match start is dropped, so a regex matching several
          // characters leaves the rest at the start of the next line.
          text = text.substring(lastBreak + 1);
        }
        else if (cut) {
          if (builder.length() > 0) {
            builder.append(lineBreak);
          }
          builder.append(text.substring(0, width));
          text = text.substring(width);
        }
        else {
          // No break within the width: break at the next breakable position instead
          Matcher nextMatcher = pattern.matcher(text);
          int nextBreak = nextMatcher.find() ? nextMatcher.start() : -1;

          // With no later match, the loop stops and the rest, longer than the width, is appended
          // whole as the last line.
          if (nextBreak <= 0) {
            break;
          }
          if (builder.length() > 0) {
            builder.append(lineBreak);
          }
          builder.append(text.substring(0, nextBreak));
          text = text.substring(nextBreak + 1);
        }
      }
    }
    else {
      while (text.length() > width) {
        if (builder.length() > 0) {
          builder.append(lineBreak);
        }
        builder.append(text.substring(0, width));
        text = text.substring(width);
      }
    }
    if (text.length() > 0) {
      if (builder.length() > 0) {
        builder.append(lineBreak);
      }
      builder.append(text);
    }
    return builder.toString();
  }
}
