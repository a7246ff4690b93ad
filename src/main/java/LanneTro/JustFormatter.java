package LanneTro;

/**
 * The just formatter: justifies the attribute value in a string of the given width, on the right
 * for a positive width and on the left for a negative one, as rjust does.
 */
public class JustFormatter extends RjustFormatter {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | just(integer_width[, character])]' desc='Returns the attribute value justified in a string of the length specified by the first parameter: right-justified for a positive width, left-justified for a negative one.'>" +
      "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
      "<input name='width'     desc='The total width of the output string; negative to justify on the left.' required='true'/>" +
      "<input name='character' desc='The optional character used for padding, if not specified this defaults to a space.' default=' ' />" +
      "<output desc='The justified string. The original string is returned if the requested width is less than length of the attribute.'/>" +
      "</rsb:info>";
  }
}
