/*
 * Writes an XML response in three stages: the header before the call, one formatted fragment per
 * item, and the footer after it. Each non-empty piece is appended to the buffer and written at
 * once to the context's output, so text does not pile up between callbacks. Errors passed to
 * onError are rethrown unchanged.
 */
package GardeZa;

public class XmlResponseWriter implements RequestHandler
{
	private static final String CONTENT_TYPE = "application/xml"; 

	private Formatter producer = null;
	
	private StringBuffer buffer = new StringBuffer();
	
	public XmlResponseWriter(Formatter producer)
	{
		this.producer = producer;
	}
	
	
	@Override
	public void process(RequestContext c, RsbItem item) throws ApiException2
	{	
		BusItemAdapter credential = new BusItemAdapter(item);
		// setUseDefaults(false) is applied only to item adapters; the header adapter keeps its
		// default setting.
		credential.setUseDefaults(false); 
		String xml = producer.formatItem(credential);
		
		if ((xml != null) && (!xml.equals("")))
		{
			buffer.append(xml);
			flushBuffer(c);
		}
	}

	
	
	@Override
	public void beforeCall(RequestContext c) throws ApiException2
	{
		// The start text is the header, written with the current item as CallKeyword does.
		String xml = producer.formatHeader(new BusItemAdapter(c.getItem()), null);

		if ((xml != null) && (!xml.equals("")))
		{
			buffer.append(xml);
			flushBuffer(c);
		}
	}
	
	
	
	
	private void flushBuffer(RequestContext c) throws ApiException2
	{
        try
        {
        	byte[] xml = ByteUtil.encodeText(buffer.toString());
        	if (c.output != null)
			{
        		c.output.write(xml);
				c.output.flush();
			}
        	// The buffer is replaced only after a successful write, and also when output is null.
        	// After a failure the text stays buffered and goes out ahead of the next piece.
        	buffer = new StringBuffer();
	    }
        catch(Exception e)
        {
           throw  new ApiException2("rsb:repsonse", "Unable to write to the response." //$NON-NLS-1$ //$NON-NLS-2$
        		   + "The write failed because of the following error." + ErrorUtil.describe(e));  //$NON-NLS-1$  
	    }
	}
	
	
	
	
	@Override
	public void onError(RequestContext c, ApiException2 e) throws ApiException2
	{
		throw e;
	}
	
		
	
	
	@Override
	public void afterCall(RequestContext c) throws ApiException2
	{
		String xml = producer.formatFooter();
		
		if ((xml != null) && (!xml.equals("")))
		{
			buffer.append(xml);
			flushBuffer(c);
		}
	}
	
	
	
	
	
	
	

	
	
	
	
	
	
	
	

	
}
