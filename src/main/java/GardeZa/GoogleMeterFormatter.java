package GardeZa;

/**
 * Formats the value in a Google meter graph.
 */
public class GoogleMeterFormatter implements Formatter2
{
  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([label][, width][, height])]' " +
        "desc='Returns a Google-o-meter chart pointing to the specified attribute value.'>" +
        "<ns prefix=Google           name=http://www.vendor.example/formatters/google />" +
        "<input name='label' desc='The optional label of the chart. Default is the value followed by %.'/>" +
        "<input name='width' desc='The optional width of the chart.' default='225'/>" +
        "<input name='height' desc='The optional height of the chart.' default='125'/>" +
        "<output desc='An img tag of the chart.'/>" +
        "</rsb:info>";
  }

  @Override
  public String format(String[] attrs, String[] params) throws ApiException2
  {
    String ret = "";
    String label = "";
    String width = "225";
    String height = "125";

    if (params.length > 1) width = params[1];
    if (params.length > 2) height = params[2];

    // One img tag per attribute value.
    for (int i = 0; i < attrs.length; i++)
    {
      label = attrs[i] + "%";
      if (params.length > 0) label = params[0];

      ret += "<img src='";
      ret += "http://chart.apis.google.com/chart?chs=" + width + "x" + height + "&cht=gom&chd=t:" + StringUtil.urlEncode(attrs[i]) + "&chl=" + StringUtil.urlEncode(label);
      ret += "'>";
    }
    return ret;
  }
}
