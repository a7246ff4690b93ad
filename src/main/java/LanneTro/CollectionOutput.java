package LanneTro;

public class CollectionOutput extends ODataFeedWriter
{
	/**
	 * Handles the response and rebuilds the column metadata.
	 * @param context the context containing the response.
	 */
	@Override
	public void handleResponse(RequestContext context) throws FunctionException
	{
		super.handleResponse(context);

		this.formatAsEntry = false; 
		this.title2 = "Collection(" + this.containerName + "." + this.title2 + "Output)";
		
		if (this.currentEntitySet != null)
		{
			// rebuild the column metadata from the column set
			columnMeta.clear();
			for (int i = 0; i < currentEntitySet.outputs.size(); i++)
			{
				ColumnInfo4 col = (ColumnInfo4)this.currentEntitySet.outputs.get(i);
				String name = col.name;
				String title = col.alias;
				if (StringUtil.isEmpty(title))
					title = col.name;
				String type = col.dataType;
				this.columnMeta.put(name.toLowerCase(), new PropertyInfo(title, type));
			}
		}
	}
	
    /**
     * Handles the request; when there are no columns and no rows, only sets status code 204.
     * @param context the context associated with the statement.
     */
    @Override
    public void handleRequest(RequestContext context) throws FunctionException
    {
    	if (headerWritten == false && currentEntitySet != null && (currentEntitySet.outputs == null || currentEntitySet.outputs.size() == 0) && this.rowNumber <= 0) {
    		ODataAnnotations response = context.getItem("_response");
    		if (response != null)
    			response.setAttribute("statuscode", "204");
    	}
    	else
    		super.handleRequest(context);
    }
    
    @Override
    protected void applyStatusCode(RequestContext context, boolean forError) throws FunctionException
    {
		ODataAnnotations response = context.getItem("_response");
    	if (response != null)
    	{
    		if (forError)
    			response.setAttribute("statuscode", "400");
    		else
    			response.setAttribute("statuscode", "200");
    	}
    }
}
