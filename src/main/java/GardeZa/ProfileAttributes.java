/*
 * Lists profile attributes together with the connectors and operations that reference them. apply
 * loads every profile attribute into the profiles map. It then runs the operation listing with
 * this object as the row receiver, so handle attaches each operation's connector and short name to
 * the names in its rsb:source. Names not in the profile go into pendingProfiles. Both maps are
 * instance state shared by the two methods, and handle depends on profiles being loaded first.
 */
package GardeZa;

public class ProfileAttributes implements RowConsumer, CollectorContext
{
  class ProfileEntry
  {
    public java.util.ArrayList connectors = new java.util.ArrayList();
    public java.util.ArrayList operations = new java.util.ArrayList();
    public String value = "";
    public String name = "";
  }

  /**
   * Both maps are TreeMaps keyed by attribute name, so rows come out in name order.
   */
  java.util.SortedMap profiles       = new java.util.TreeMap();
  java.util.SortedMap pendingProfiles = new java.util.TreeMap();

/**
* The public constructor.
*/
  public ProfileAttributes()
  {
 
  }

/**
* Returns information describing this function.
* @return     The description of what the function does.
*/
  @Override
  public String getName()
  {
 return "<rsb:info desc='Shows the attributes held in the profile.'>"  + "<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>" + 
 "<input name=mask desc='The pattern to use to filter profile attributes.' default='*'/>" + 
 "<input name=source desc='The profile to be listed.' values='set, missing' default='set'/>" + 
 "<output name=name desc='The name of the profile attribute.'/>" + 
 "<output name=value desc='The current value of the profile attribute.'/>" + 
 "<output name=connector# desc='The connectors that use this profile entry.'/>" + 
 "<output name=operation# desc='The operations that use this profile entry.'/>" +
 "</rsb:info>";
  }


/**
* Lists the profile attributes using the supplied parameters.
* @param      params  A TableAccessor providing access to parameters.
*/
  @Override
  public void apply(TableAccessor params) throws ApiException2
  {
    RequestContext context = ((DataSessionImpl)params).getSession();
    String mask = params.getParameter("mask");
    String source = params.getParameter("source");

    RsbItem profile = context.getItem("_profile");
    java.util.Vector items = profile.findItems("*");

    //load the attribute set
    for (int i = 0; i < items.size(); i++)
    {
      ProfileEntry pe = new ProfileEntry();
      String name = (String)items.get(i);
      pe.name = name;
      pe.value = profile.getAttribute(name);
      profiles.put(name, pe);
    }

    //collect the profile entries used by operations
    params.execute("rsbListOperations?listsource=true", null, this, null);

    //filter by source
    if (source.equals("missing"))
      profiles = new java.util.TreeMap(pendingProfiles);


    //output the results
    java.util.Iterator it = profiles.values().iterator();

    // When source is "missing", profiles has already been replaced by a copy of pendingProfiles.
    // Only names that operations reference but the profile lacks are listed, each with an empty
    // value.
    while(it.hasNext())
    {
      ProfileEntry pe = (ProfileEntry)it.next();
      if (StringUtil3.matches(pe.name, mask))
      {
        params.setOutput("name", pe.name);
        params.setOutput("value", pe.value);

        // connector# and operation# are written once per recorded use, so an entry referenced by
        // three operations emits three of each before nextRow ends its row.
        for (int i = 0; i < pe.connectors.size(); i++)
        {
          params.setOutput("connector#", (String)pe.connectors.get(i));
        }

        for (int i = 0; i < pe.operations.size(); i++)
        {
          params.setOutput("operation#", (String)pe.operations.get(i));
        }

        params.nextRow();
      }
    }
  }

/**
* Handles rows received by this CollectorContext.
* @param     record  The ConnectionSettings for the row.
*/
  @Override
  public void handle(ConnectionSettings4 record) throws ApiException2
  {
    String source = record.getValue("rsb:source");
    if (source != null)
    {
      java.util.Vector sources = StringUtil3.splitList(source, null);

      for (int i = 0; i < sources.size(); i++)
      {
        ProfileEntry pe;
        // A name is looked up in profiles first and then in pendingProfiles, so each name has a
        // single entry across both maps.
        pe = (ProfileEntry)profiles.get((String)sources.get(i));

        if (pe == null)
          pe = (ProfileEntry)pendingProfiles.get((String)sources.get(i));

        if (pe == null)
        {
          pe = new ProfileEntry();
          pendingProfiles.put((String)sources.get(i), pe);
        }

        pe.name = (String)sources.get(i);
        // A connector and an operation are appended together, so the same position in both lists
        // describes one referencing row.
        pe.connectors.add(record.getValue("rsb:connector"));
        pe.operations.add(record.getValue("rsb:shortname"));
      }
    }
  }
}
