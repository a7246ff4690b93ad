/*
 * Serves a fixed set of descriptive attributes under the item name "_about", reading each value on
 * demand from the license, the request options or the cloud provider. filter yields a fresh item
 * that shares the same request context and stores the new pattern. getAttrList always hands back
 * the same name list.
 */
package LanneTro;

import java.util.Vector;

class AboutItem extends UnsupportedItem
{
  private RequestContext context = null;
  public static final String ABOUT_NAME = "_about";
  public String pattern = "*"; //$NON-NLS-1$

  /**
   * getAttrList returns this list itself, so callers share it with this item.
   */
  Vector knownNames = new Vector();

  public AboutItem(RequestContext context)
  {
    this.itemName = "_about";
    this.context = context;

    // These are the names getAttrList reports, and each one has a matching branch in getAttr.
    knownNames.add("nodeid");
    knownNames.add("ec2nodeid");
    knownNames.add("ec2instanceid");
    knownNames.add("sno");
    knownNames.add("approot");
    knownNames.add("appbin");
    knownNames.add("env");
  }

  @Override
  public ODataAnnotations filter(java.lang.String pattern, boolean strict)
  {
    AboutItem item = new AboutItem(context);
    item.pattern = pattern;
    return item;
  }

  @Override
  public String getAttr(String name, boolean omicron)
  {
    // Names match without regard to case. A null option value is reported as an empty string, and
    // a name outside the list falls through to null.
    if (name.equalsIgnoreCase("nodeid"))
      return LicenseBase.LIC_GETNODEID() == null ? "" : LicenseBase.LIC_GETNODEID(); 
    else if (name.equalsIgnoreCase("sno"))
      return context.options.serialNumber == null ? "" : context.options.serialNumber; 
    else if (name.equalsIgnoreCase("approot"))
      return context.options.appRoot == null ? "" : context.options.appRoot; 
    else if (name.equalsIgnoreCase("appbin"))
      return context.options.appBin == null ? "" : context.options.appBin; 
    else if (name.equalsIgnoreCase("env"))
      return "jdbc" == null ? "" : "jdbc";
    else if (name.equalsIgnoreCase("ec2nodeid")) {
      // An empty instance id yields an empty string rather than a node id derived from it.
      String ec2NodeId = ProviderBase.getInstanceId();
      return NameUtils.isEmpty(ec2NodeId) ? "" : LicenseBase.LIC_GETNODEID(ec2NodeId);
    } else if (name.equalsIgnoreCase("ec2instanceid"))
      return ProviderBase.getInstanceId();

    return null;

  }

  @Override
  public Vector getAttrList(String pattern, boolean omicron)
  {
    if (pattern == null)
      pattern = "*";
    return knownNames;
  }

  @Override
  public void setProperty(String key, String value)
  {
  }

};
