package LanneTro;

/**
  <p>Formats the value in a Google meter graph. </p>
*/
public class GoogleMeterFormatter implements FunctionDescriptor
{
  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | googlemeter([label][, integer_width][, integer_height])]' desc='" +
        "Returns a Google-o-meter chart pointing to the specified attribute value.'>" +
        "<ns prefix='Graphic'    name='http://www.markup.example/formatters/graphics' /><input name='label'  desc='The optional chart label.' default='' /><input name='width'  desc='The optional width of the chart. Default is 400.' default='400' /><input name='height' desc='The optional height of the chart. Default is 600.' default='600' /><output desc='Google-o-meter chart pointing to the specified attr value.'/></rsb:info>";
  }

  @Override
  public String evaluate4(String[] attrs, String[] params) throws FunctionException
  {
    String ret = "";
    String label = "";
    String width = "225";
    String height = "125";
    
    if (params.length > 1) width = params[1];
    if (params.length > 2) height = params[2];
      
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
