package GardeZa;

/**
 * What a connector library says of itself: its maker, product and version, the platforms it runs
 * on, and the jar it comes in.
 */
public class ConnectorInfo {
  public String company;
  public String configuration;
  public String copyright;
  public String description;
  public String product;
  public String title;
  public String version;
  public String platforms;
  public String jar;
  public String keywords;
  public String url;
}
