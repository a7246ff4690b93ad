package GardeZa;

public class TableUriResolver extends FileDataReader implements CollectorContext 
{
	@Override
	public String getName()	 
	{  
		// Always an empty name.
		String profileName = ""; 
	    
		return profileName; 
	} 

    
	@Override
	public void apply(TableAccessor config) throws ApiException2 
	{ 
	    initialize(config);
	        
	    String[] names = expandUris();
	        
	    for (int i=0; i<names.length; i++)
	    {
	        // Empty entries are skipped.
	        if (!names[i].equals(""))
	        {
	            String groupId = null;
	            
	            // names that cannot be resolved are skipped
	            try
	            {
	                // Resolution errors are swallowed, so a bad name simply produces no record.
	                groupId = resolveFileName(names[i]);
	            }
	            catch (Exception e) { }
	            
	            if (groupId != null)
	            {
	                // A .csv file is the table of its name without the extension, the name the
	                // describer gives its columns and the writer adds ".csv" to.
	                if (StringUtil.getExtension(groupId).equalsIgnoreCase(".csv"))
	                    groupId = groupId.substring(0, groupId.length() - 4);

	                // Both values are set before addRecord, which stores one row per resolved
	                // name.
	                context.setValue("tablename", groupId);
	                context.setValue("other:uri", names[i]);
	                
	                context.addRecord();
	            }
	        }
	    }
	} 
}
