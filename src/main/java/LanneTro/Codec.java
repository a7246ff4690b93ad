package LanneTro;

/**
 * Settings handed to ProviderBase.applyCodec: the feed to register (name, type, version, path,
 * owner, group, size, limit; registered only when path is given) and the output options of the
 * current request (format, encoding, MIME type, charset, template, header, footer, separator).
 * A null string leaves the request's current value as it is.
 */
public class Codec
{
  // feed
  public String name;
  public String type;
  public String version;
  public String path;
  public String owner;
  public String group;
  public int size;
  public int limit;

  // output
  public String format;
  public String encoding;
  public String mimeType;
  public String charset;
  public String template;
  public String header;
  public String footer;
  public String separator;
}
