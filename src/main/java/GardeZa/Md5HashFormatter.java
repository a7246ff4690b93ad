package GardeZa;

import java.security.MessageDigest;

public class Md5HashFormatter extends BaseFormatter implements Formatter2 {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
        + "([base64])]' desc='Returns the MD5 hash of the attribute value (its UTF-8 bytes).'>"
        + "<ns prefix='Crypto'         name=http://www.vendor.example/formatters/crypto />"
        + "<input name='base64' desc='Whether the hash is Base64 encoded; otherwise it is hex.' default='true'/>"
        + "<output desc='The MD5 hash.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] params) throws ApiException2 {
    try {
      MessageDigest d = MessageDigest.getInstance("MD5");
      byte[] digest = d.digest(value.getBytes("utf-8"));
      boolean encodeToBase64 = true;
      if (params.length > 0)
        encodeToBase64 = StringUtil.parseBoolean(params[0], true);
      if (encodeToBase64)
        return StringUtil.encodeBase64(digest);
      return StringUtil.toHex(digest);
    } catch (Exception ee) {
      throw new ApiException2(StringUtil.nameOf(this), ee.getMessage());
    }
  }
}
