/*
 * Exposes a fixed set of runtime facts as attributes of an item named by ABOUT_KEY. The
 * constructor fills the key list, listMatches hands that list out, and resolveAttribute computes
 * each value on demand from the license node id, the context options or the instance id. Writes
 * through setValue are ignored.
 */
package GardeZa;

import java.util.Vector;

class AboutDataProvider extends TempAttributeItem {
	
	private RequestContext	context		= null;
	
	public static final String ABOUT_KEY = "_about";
	public String pattern = "*";
	/**
	 * The vector itself is returned by listMatches, so a caller that changes it changes this
	 * instance's key list.
	 */
	Vector keys = new Vector();
	
	public AboutDataProvider(RequestContext context) {
		this.itemName = ABOUT_KEY;
		this.context = context;
		keys.add("nodeid");
		keys.add("ec2nodeid"); 
		keys.add("ec2instanceid");
		keys.add("sno");
		keys.add("approot");
		keys.add("appbin");
		keys.add("env");
	}
	
	@Override
	public RsbItem filter(String n, boolean deep) {
 		// The copy gets its own key list with the same contents, shares the context, and differs
 		// only in pattern.
 		AboutDataProvider p = new AboutDataProvider(this.context);
 		p.pattern = n;
		return p;
	}
	
	@Override
	public void setValue(String n, String vl)
	{
	}
	
    @Override
    public String resolveAttribute(String n, boolean hidden)
    {
    	// Names match case-insensitively, and a null option value becomes an empty string.
    	if (n.equalsIgnoreCase("nodeid")) {
    		return (LicenseUtil.LIC_GETNODEID() == null) ? "" : LicenseUtil.LIC_GETNODEID();
    	} else if (n.equalsIgnoreCase("sno")) {
    		return (context.options.snoValue == null) ? "" : context.options.snoValue;         
    	} else if (n.equalsIgnoreCase("approot")) {
    		return (context.options.appRoot == null) ? "" : context.options.appRoot;         
    	} else if (n.equalsIgnoreCase("appbin")) {
    		return (context.options.appBin == null) ? "" : context.options.appBin;         
    	} else if (n.equalsIgnoreCase("env")) {
    		return "jdbc";         
    	} else if (n.equalsIgnoreCase("ec2nodeid")) {
    		// With no instance id, no node id is derived and an empty string is returned.
    		String instanceid = CsvProvider.getInstanceId();
    		return (StringUtil3.isEmpty(instanceid)) ? "" : LicenseUtil.LIC_GETNODEID(instanceid);              
    	} else if (n.equalsIgnoreCase("ec2instanceid")) {
    		return CsvProvider.getInstanceId();              
    	} else {
    		return null;
    	}
    }
    
    @Override
    public Vector listMatches(String pat, boolean hidden) 
	{
		if (pat == null) pat = "*";
		
		return this.keys;
	}
}
